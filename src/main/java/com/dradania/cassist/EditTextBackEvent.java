package com.dradania.cassist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that reports the Back key pressed while its soft keyboard is up, which a plain
 * EditText keeps to itself to close the keyboard.
 */
public class EditTextBackEvent extends EditText {

	public interface EditTextImeBackListener {
		public void onImeBack(EditTextBackEvent ctrl, String text);
	}

	private EditTextImeBackListener mOnImeBack;

	public EditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		mOnImeBack = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null) {
			mOnImeBack.onImeBack(this, getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
