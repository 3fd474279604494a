/*
 * Drives an on-screen side keypad that forwards button taps to a MOPReceiver as
 * KeyboardDown/KeyboardUp code pairs, and switches among three layouts: the main keys, an
 * arrow-key panel and an F1–F12 panel. The constructor registers this object as the click listener
 * of every button, and onClick finds the tapped button by comparing it against each stored field.
 * Alt, Ctrl and Shift act as sticky toggles whose held state lives in the hover flags;
 * releaseAllKey clears those flags and sends the matching key-up events. Showing and hiding go
 * through KeyPadHandler as queued messages, so the visibility changes run on that handler's looper
 * thread.
 */
package com.dradania.sidepadreceiver;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.telverel.receiverutil.MOPReceiver;
import com.telverel.rhid.KeyboardKeyCode;

import jp.co.casio.cassist.R;

public class SidePadReceiverKeyPad implements View.OnClickListener {
	/**
	 * Log tag, used only by the warning in drawKeyboardButton.
	 */
	String TAG = "receiver";

	private EditText mDummyEditText = null;
	private ImageButton ibUp = null;
	private ImageButton ibDown = null;
	private ImageButton ibLeft = null;
	private ImageButton ibRight = null;
	private ImageButton ibDel = null;
	private ImageButton ibEnter = null;
	private ImageButton ibEsc = null;
	private ImageButton ibTab = null;
	private ImageButton ibShift = null;
	private ImageButton ibCtrl = null;
	private ImageButton ibAlt = null;

	private ImageButton ibF112 = null;
	private ImageButton ibArrowBack = null;
	private ImageButton ibF112Back = null;
	private ImageButton ibF1 = null;
	private ImageButton ibF2 = null;
	private ImageButton ibF3 = null;
	private ImageButton ibF4 = null;
	private ImageButton ibF5 = null;
	private ImageButton ibF6 = null;
	private ImageButton ibF7 = null;
	private ImageButton ibF8 = null;
	private ImageButton ibF9 = null;
	private ImageButton ibF10 = null;
	private ImageButton ibF11 = null;
	private ImageButton ibF12 = null;
	
	private ImageButton ibHide = null;
	private ImageButton ibArrow = null;


	/**
	 * True while that modifier has been sent down to the receiver and not yet up; onClick flips
	 * each flag together with its key event, and drawKeyboardButton picks the hover image from it.
	 */
	private boolean mAltHoverFlag = false;
	private boolean mShiftHoverFlag = false;
	private boolean mCtrlHoverFlag = false;
	/**
	 * Select the panel that drawKeyLayout shows: the F1–F12 flag wins if both are true, and the
	 * main layout is shown when both are false.
	 */
	private boolean mShowF112Flag = false;
	private boolean showArrowFlag = false;
	
	private LinearLayout mKeyboardLayout = null;
	private LinearLayout mArrowLayout = null;
	private LinearLayout mF1F12Layout = null;
	
	Context mContext = null;
	View mView = null;

	private InputMethodManager imm = null;
	private MOPReceiver mReceiver = null;

	/**
	 * Values of Message.what handled by KeyPadHandler.
	 */
	private static final int MSG_SHOWKEYBOAD = 0;
	private static final int MSG_HIDEYBOAD = 1;

	/**
	 * Every id looked up here must exist in view, or the setVisibility or setOnClickListener calls
	 * below throw. All three layouts start hidden.
	 */
	public SidePadReceiverKeyPad(Context context, View view, MOPReceiver receiver) {
		mContext = context;
		mView = view;
		mReceiver = receiver;

		// The soft-keyboard helpers skip their call when this is null.
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		mKeyboardLayout = (LinearLayout)mView.findViewById(R.id.keyLayout);
		mArrowLayout = (LinearLayout)mView.findViewById(R.id.ArrowKeyLayout);
		mF1F12Layout = (LinearLayout)mView.findViewById(R.id.F112Layout);
		mKeyboardLayout.setVisibility(View.GONE);
		mArrowLayout.setVisibility(View.GONE);
		mF1F12Layout.setVisibility(View.GONE);
		
		// The edit text is made unfocusable, and its window token is what hideAndroidSoftKeyboard
		// passes to the input method manager.
		mDummyEditText = (EditText) mView.findViewById(R.id.dummyEditText);
		mDummyEditText.clearFocus();
		mDummyEditText.setFocusable(false);
		mDummyEditText.setFocusableInTouchMode(false);
		

		ibUp = (ImageButton) mView.findViewById(R.id.up);
		ibDown = (ImageButton) mView.findViewById(R.id.down);
		ibLeft = (ImageButton) mView.findViewById(R.id.left);
		ibRight = (ImageButton) mView.findViewById(R.id.right);
		
		ibArrow = (ImageButton) mView.findViewById(R.id.arrowkey);
		ibDel = (ImageButton) mView.findViewById(R.id.del);
		ibEnter = (ImageButton) mView.findViewById(R.id.enter);
		ibEsc= (ImageButton)mView.findViewById(R.id.esc);
		ibTab= (ImageButton)mView.findViewById(R.id.tab);

		ibShift = (ImageButton) mView.findViewById(R.id.shift);
		ibCtrl = (ImageButton) mView.findViewById(R.id.ctrl);
		ibAlt = (ImageButton) mView.findViewById(R.id.alt);
		
		ibF112 = (ImageButton) mView.findViewById(R.id.f112);
		ibArrowBack = (ImageButton) mView.findViewById(R.id.arrowback);
		ibF112Back = (ImageButton) mView.findViewById(R.id.f1123back);
		ibF1 = (ImageButton) mView.findViewById(R.id.f1);
		ibF2 = (ImageButton) mView.findViewById(R.id.f2);
		ibF3 = (ImageButton) mView.findViewById(R.id.f3);
		ibF4 = (ImageButton) mView.findViewById(R.id.f4);
		ibF5 = (ImageButton) mView.findViewById(R.id.f5);
		ibF6 = (ImageButton) mView.findViewById(R.id.f6);
		ibF7 = (ImageButton) mView.findViewById(R.id.f7);
		ibF8 = (ImageButton) mView.findViewById(R.id.f8);
		ibF9 = (ImageButton) mView.findViewById(R.id.f9);
		ibF10 = (ImageButton) mView.findViewById(R.id.f10);
		ibF11 = (ImageButton) mView.findViewById(R.id.f11);
		ibF12 = (ImageButton) mView.findViewById(R.id.f12);

		ibHide = (ImageButton) mView.findViewById(R.id.hidefunctionkey);

		ibUp.setOnClickListener(this);
		ibDown.setOnClickListener(this);
		ibLeft.setOnClickListener(this);
		ibRight.setOnClickListener(this);
		ibDel.setOnClickListener(this);
		ibEnter.setOnClickListener(this);

		ibEsc.setOnClickListener(this);
		ibTab.setOnClickListener(this);

		ibShift.setOnClickListener(this);
		ibCtrl.setOnClickListener(this);
		ibAlt.setOnClickListener(this);

		ibF112.setOnClickListener(this);
		ibArrowBack.setOnClickListener(this);
		ibF112Back.setOnClickListener(this);
		ibF1.setOnClickListener(this);
		ibF2.setOnClickListener(this);
		ibF3.setOnClickListener(this);
		ibF4.setOnClickListener(this);
		ibF5.setOnClickListener(this);
		ibF6.setOnClickListener(this);
		ibF7.setOnClickListener(this);
		ibF8.setOnClickListener(this);
		ibF9.setOnClickListener(this);
		ibF10.setOnClickListener(this);
		ibF11.setOnClickListener(this);
		ibF12.setOnClickListener(this);
		
		ibArrow.setOnClickListener(this);
		ibHide.setOnClickListener(this);

	}
	
	/**
	 * Reads current visibility directly, so until the handler processes a queued show or hide
	 * message this still reports the old state.
	 */
	public boolean isShown() {
		if ((mKeyboardLayout.getVisibility() == View.VISIBLE) ||
				(mArrowLayout.getVisibility() == View.VISIBLE) ||
				(mF1F12Layout.getVisibility() == View.VISIBLE)) {
			return true;
		}
		return false;
	}


	/**
	 * Only queues the request; the handler always opens the main layout and forces the system soft
	 * keyboard, whatever panel flags are set.
	 */
	public void showKeyPad() {
        Message msg = KeyPadHandler.obtainMessage(MSG_SHOWKEYBOAD);
        msg.sendToTarget();
	}

	/**
	 * Modifiers are released at once on the calling thread; the handler runs releaseAllKey again
	 * after hiding the layouts.
	 */
	public void hideKeyPad() {
		releaseAllKey();
		Message msg = KeyPadHandler.obtainMessage(MSG_HIDEYBOAD);
		msg.sendToTarget();
	}

	private void hideAndroidSoftKeyboard() {
		if (imm != null)
			imm.hideSoftInputFromWindow(mDummyEditText.getWindowToken(), 0);
	}

	/**
	 * toggleSoftInput flips the keyboard's state rather than setting it, so the outcome depends on
	 * whether it is already showing; it needs no focused view.
	 */
	private void showAndroidSoftKeyboard() {
		if (imm != null)
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Built without a Looper argument, so it is tied to the looper of the thread that constructs
	 * this object, and handleMessage runs on that thread.
	 */
	private Handler KeyPadHandler = new Handler() {
		@Override
		public String getMessageName(Message message) {
			return super.getMessageName(message);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOWKEYBOAD:
				mKeyboardLayout.setVisibility(View.VISIBLE);
				mArrowLayout.setVisibility(View.GONE);
				mF1F12Layout.setVisibility(View.GONE);
				showAndroidSoftKeyboard();
				break;
			// All three layouts are hidden regardless of the panel flags, then releaseAllKey
			// clears modifiers and panel flags.
			case MSG_HIDEYBOAD:
				mKeyboardLayout.setVisibility(View.GONE);
				mArrowLayout.setVisibility(View.GONE);
				mF1F12Layout.setVisibility(View.GONE);
				hideAndroidSoftKeyboard();
				releaseAllKey();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * True while any modifier toggle is held down at the receiver.
	 */
	public boolean isSpecialKeyHover() {
		return mCtrlHoverFlag || mShiftHoverFlag || mAltHoverFlag;
	}

	/**
	 * Resets all five flags and, whether or not the keys were down, sends key-up for 56, 126, 54
	 * and 29 (the Alt, Shift and Ctrl codes onClick uses, plus 126, which no button here presses),
	 * then TouchEnd. With a null receiver it skips those calls but still redraws the modifier
	 * buttons in their normal images.
	 */
	private void releaseAllKey() {
		mAltHoverFlag = false;
		mShiftHoverFlag = false;
		mCtrlHoverFlag = false;
		mShowF112Flag = false;
		showArrowFlag = false;
		if (mReceiver != null) {
			mReceiver.KeyboardUp((short) 56);
			mReceiver.KeyboardUp((short) 126);
			mReceiver.KeyboardUp((short) 54);
			mReceiver.KeyboardUp((short) 29);
			mReceiver.TouchEnd();
		}
		drawKeyboardButton();
	}
	
	/**
	 * Makes exactly one layout visible by flag priority. Example: after the arrow button,
	 * showArrowFlag is true and mShowF112Flag false, so only mArrowLayout is visible.
	 */
	private void drawKeyLayout() {
		if (mShowF112Flag) {
			mKeyboardLayout.setVisibility(View.GONE);
			mArrowLayout.setVisibility(View.GONE);
			mF1F12Layout.setVisibility(View.VISIBLE);
		} else if (showArrowFlag) {
			mKeyboardLayout.setVisibility(View.GONE);
			mArrowLayout.setVisibility(View.VISIBLE);
			mF1F12Layout.setVisibility(View.GONE);
		} else {
			mKeyboardLayout.setVisibility(View.VISIBLE);
			mArrowLayout.setVisibility(View.GONE);
			mF1F12Layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps each modifier button's image in step with its flag; any exception here is logged and
	 * swallowed so a drawing failure does not interrupt key handling.
	 */
	private void drawKeyboardButton() {
		try {
			if (mCtrlHoverFlag) {
				ibCtrl.setImageResource(R.drawable.btn_ctrl_hover);
			} else {
				ibCtrl.setImageResource(R.drawable.btn_ctrl);
			}
			if (mShiftHoverFlag) {
				ibShift.setImageResource(R.drawable.btn_shift_hover);
			} else {
				ibShift.setImageResource(R.drawable.btn_shift);
			}
			if (mAltHoverFlag) {
				ibAlt.setImageResource(R.drawable.btn_alt_hover);
			} else {
				ibAlt.setImageResource(R.drawable.btn_alt);
			}
		} catch (Exception e) {
			Log.w(TAG, "don't worry about drawKeyboardButton " + e);
		}
	}

	/**
	 * A view that matches no stored button does nothing. Plain keys send a down immediately
	 * followed by an up, one tap each; modifiers send only the half that flips their state.
	 * mReceiver must be non-null for any key button.
	 */
	public void onClick(View v) {
		if (v.equals(this.ibUp)) {
			mReceiver.KeyboardDown((short) 103);
			mReceiver.KeyboardUp((short) 103);
		} else if (v.equals(this.ibDown)) {
			mReceiver.KeyboardDown((short) 108);
			mReceiver.KeyboardUp((short) 108);
		} else if (v.equals(this.ibLeft)) {
			mReceiver.KeyboardDown((short) 105);
			mReceiver.KeyboardUp((short) 105);
		} else if (v.equals(this.ibRight)) {
			mReceiver.KeyboardDown((short) 106);
			mReceiver.KeyboardUp((short) 106);
		} else if (v.equals(this.ibDel)) {
			mReceiver.KeyboardDown((short) 111);
			mReceiver.KeyboardUp((short) 111);
		} else if (v.equals(this.ibTab)) {
			mReceiver.KeyboardDown((short) 15);
			mReceiver.KeyboardUp((short) 15);
		} else if (v.equals(this.ibEnter)) {
			// Enter alone is translated through KeyboardKeyCode.VirtualKeyMap, indexed by the
			// Android KEYCODE_ENTER, instead of using a literal code.
			int androidEnterKey = KeyboardKeyCode.VirtualKeyMap[KeyEvent.KEYCODE_ENTER];
			mReceiver.KeyboardDown((short) androidEnterKey);
			mReceiver.KeyboardUp((short) androidEnterKey);
		} else if (v.equals(this.ibAlt)) {
			// Sends the opposite of the current state, then flips the flag. Example: the first tap
			// sends down 56 and sets the flag; the second sends up 56 and clears it.
			if (mAltHoverFlag) {
				mReceiver.KeyboardUp((short) 56);
			} else {
				mReceiver.KeyboardDown((short) 56);
			}
			mAltHoverFlag = mAltHoverFlag ? false : true;
			drawKeyboardButton();
		} else if (v.equals(this.ibCtrl)) {
			if (mCtrlHoverFlag) {
				mReceiver.KeyboardUp((short) 29);
			} else {
				mReceiver.KeyboardDown((short) 29);
			}
			mCtrlHoverFlag = mCtrlHoverFlag ? false : true;
			drawKeyboardButton();
		} else if (v.equals(this.ibShift)) {
			if (mShiftHoverFlag) {
				mReceiver.KeyboardUp((short) 54);
			} else {
				mReceiver.KeyboardDown((short) 54);
			}
			mShiftHoverFlag = mShiftHoverFlag ? false : true;
			drawKeyboardButton();
		} else if (v.equals(this.ibEsc)) {
			mReceiver.KeyboardDown((short) 1);
			mReceiver.KeyboardUp((short) 1);
		} else if (v.equals(this.ibF112)) {
			// Panel switches change only flags and visibility; nothing goes to the receiver and
			// held modifiers stay held.
			mShowF112Flag = true;
			showArrowFlag = false;
			drawKeyLayout();
		} else if (v.equals(this.ibArrowBack)) {
			mShowF112Flag = false;
			showArrowFlag = false;
			drawKeyLayout();
		} else if (v.equals(this.ibF112Back)) {
			mShowF112Flag = false;
			showArrowFlag = false;
			drawKeyLayout();
		} else if (v.equals(this.ibArrow)) {
			showArrowFlag = true;
			mShowF112Flag = false;
			drawKeyLayout();
		} else if (v.equals(this.ibHide)) {
			// hideKeyPad also releases any held modifiers.
			hideKeyPad();
		} else if (v.equals(this.ibF1)) {
			// F1–F10 send consecutive codes 59–68, while F11 and F12 jump to 87 and 88.
			mReceiver.KeyboardDown((short) 59);
			mReceiver.KeyboardUp((short) 59);
		} else if (v.equals(this.ibF2)) {
			mReceiver.KeyboardDown((short) 60);
			mReceiver.KeyboardUp((short) 60);
		} else if (v.equals(this.ibF3)) {
			mReceiver.KeyboardDown((short) 61);
			mReceiver.KeyboardUp((short) 61);
		} else if (v.equals(this.ibF4)) {
			mReceiver.KeyboardDown((short) 62);
			mReceiver.KeyboardUp((short) 62);
		} else if (v.equals(this.ibF5)) {
			mReceiver.KeyboardDown((short) 63);
			mReceiver.KeyboardUp((short) 63);
		} else if (v.equals(this.ibF6)) {
			mReceiver.KeyboardDown((short) 64);
			mReceiver.KeyboardUp((short) 64);
		} else if (v.equals(this.ibF7)) {
			mReceiver.KeyboardDown((short) 65);
			mReceiver.KeyboardUp((short) 65);
		} else if (v.equals(this.ibF8)) {
			mReceiver.KeyboardDown((short) 66);
			mReceiver.KeyboardUp((short) 66);
		} else if (v.equals(this.ibF9)) {
			mReceiver.KeyboardDown((short) 67);
			mReceiver.KeyboardUp((short) 67);
		} else if (v.equals(this.ibF10)) {
			mReceiver.KeyboardDown((short) 68);
			mReceiver.KeyboardUp((short) 68);
		} else if (v.equals(this.ibF11)) {
			mReceiver.KeyboardDown((short) 87);
			mReceiver.KeyboardUp((short) 87);
		} else if (v.equals(this.ibF12)) {
			mReceiver.KeyboardDown((short) 88);
			mReceiver.KeyboardUp((short) 88);
		}

	}
}
