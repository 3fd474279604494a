/*
 * Shows the current page address in a read-only preference row, using the same editor layout as
 * the name row but with the field disabled.
 */
package com.dradania.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.dradania.browser.NavigationBarBase;

import jp.co.casio.cassist.R;

public class BookMarkEditorUrlPreference extends Preference {
    private String mUrl;

    public BookMarkEditorUrlPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.pref_favorite_editor);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        init(view);
    }

    private void init(View view) {
        EditText editText = (EditText) view.findViewById(R.id.internet_bookmark_editor);
        // The field is filled on every bind from the navigation bar, so it follows the current
        // page.
        editText.setText(getBookMarkUrl());
        editText.setEnabled(false);
    }

    /**
     * Retrieves the URL from the DisplayUrl.
     * @return the String containing URL, or null if there is none.
     */
    private String getBookMarkUrl() {
        // getDisplayUrl is read twice. When it is non-null, its string form is also cached in
        // mUrl. On null the field gets null text and mUrl keeps its earlier value.
        return NavigationBarBase.getInstance().getDisplayUrl() == null
            ? null : 
            (mUrl = NavigationBarBase.getInstance().getDisplayUrl().toString());
    }
}
