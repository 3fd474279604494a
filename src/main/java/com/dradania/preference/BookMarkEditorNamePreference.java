/*
 * Shows an editable bookmark name in a preference row and writes every edit into the shared
 * settings as the title. When the row is bound, the field is filled with the last typed name or,
 * before any typing, with the title reported by the navigation bar. Each text change then records
 * the new name and stores it through SettingsPreference. The remembered name lives in this object,
 * so it survives later rebinds of the row.
 */
package com.dradania.preference;

import android.content.Context;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.dradania.browser.NavigationBarBase;

import jp.co.casio.cassist.R;

public class BookMarkEditorNamePreference extends Preference implements View.OnClickListener, TextWatcher {


    private static final String LOG_TAG = "BookMarkEditorNamePreference";

    /**
     * Null until the first text change, which tells init to fall back to the page title.
     */
    private String mName;

    public BookMarkEditorNamePreference(Context context, AttributeSet attrs) {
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
        editText.addTextChangedListener(this);
        editText.setOnClickListener(this);
        // The watcher is attached before this call, so filling the field fires afterTextChanged
        // and stores the shown name as the settings title even if the user never types.
        editText.setText(mName != null ? mName : getBookMarkName());
    }

    /**
     * Retrieves the bookmark name from the WebViewTitle.
     * @return the String containing the page title.
     */
    private String getBookMarkName() {
        return NavigationBarBase.getInstance().getWebViewTitle();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    
    @Override
    public void afterTextChanged(Editable s) {
        // Kept here so a rebind restores what was typed instead of the page title.
        mName = s.toString();
        SettingsPreference.getInstance(getContext()).setTitle(mName);
    }
}
