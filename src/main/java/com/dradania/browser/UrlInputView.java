package com.dradania.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The browser's address field: suggests addresses as they are typed, and selects the whole
 * address when tapped so a new one can be typed over it.
 */
public class UrlInputView extends AutoCompleteTextView {

    public UrlInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelectAllOnFocus(true);
    }
}
