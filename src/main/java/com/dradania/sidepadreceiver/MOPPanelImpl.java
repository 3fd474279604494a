/*
 * A MOPPanel view that draws a standby guide image with the device's local IP, and that presents
 * itself to the soft keyboard as a text editor. onCreateInputConnection hands the IME a
 * MyInputConnection. Its commitText forwards typed text to the MOPReceiver singleton in one of two
 * ways. When the keypad reports a special-key hover, it sends one letter as a key press and
 * release; otherwise it sends the whole string as UTF-16LE. setKeyPad must be called before any
 * text is committed, because commitText reads mKeyPad without a null check.
 */
package com.dradania.sidepadreceiver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.telverel.receiverutil.CommonUtilityJniWrapper;
import com.telverel.receiverutil.Define;
import com.telverel.receiverutil.Global;
import com.telverel.receiverutil.MOPReceiver;
import com.telverel.receiverview.MOPPanel;
import com.telverel.rhid.KeyboardKeyCode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jp.co.casio.cassist.R;

public class MOPPanelImpl extends MOPPanel {

	/**
	 * Decoded on the first draw and reused for every later draw.
	 */
	Bitmap bmBack = null;
	Paint  paint  = null;

	private InputMethodManager imm = null;
	SidePadReceiverKeyPad mKeyPad = null;

	public MOPPanelImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setAntiAlias( true );
		paint.setColor( Color.WHITE );
		paint.setTextSize(20);
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

	}

	public void setKeyPad(SidePadReceiverKeyPad keyPad) {
		mKeyPad = keyPad;
	}

	@Override
	public void displayServiceStandbyScreen(Canvas canvas) {
		try {
			if ( bmBack == null ) {
				bmBack = BitmapFactory.decodeResource(getResources(), R.drawable.pc_remote_guide);
			}
			Matrix mat = new Matrix();
			// X and y are scaled separately so the image fills the view without keeping its aspect
			// ratio; a 500x250 image on a 1000x1000 view is scaled by 2 and 4.
			mat.postScale( (float)getWidth() / bmBack.getWidth(), (float)getHeight() / bmBack.getHeight() );

			canvas.drawBitmap(bmBack, mat, null);

			String ip = CommonUtilityJniWrapper.getLocalIpAddress();
			if ( ip != null ) {
				// Integer division sets the text size from the view width: 900 px gives 30, 899 px
				// gives 29.
				paint.setTextSize( getWidth() / 30 );
				paint.setColor( Color.BLACK );
				paint.measureText( ip );
				// The IP is drawn at a fixed x of 10 with its baseline at y 40, whatever the view
				// size.
				canvas.drawText(ip, 10,40,paint);
			}
		} catch (Exception e) {
			// Any failure, including a failed decode, ends the draw and is only logged.
			e.printStackTrace();
			Log.w(Global.szLog, "MOPPanelImpl::displayServiceStandbyScreen() " + e);
		}
	}

	@Override
	public boolean onCheckIsTextEditor() {
		// テキスト入力可能なViewとして扱わせる
		Log.v(Global.szLog, "MOPPanelImpl::onCheckIsTextEditor()");
		// Returning true lets the IME treat this view as a text target, so the soft keyboard can
		// attach to it.
		return true;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

		Log.i(Define.szLog, "onCreateInputConnection::return this");

		// Stops the IME from switching to its full-screen extract editor, for example in
		// landscape.
		outAttrs.imeOptions|=EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		outAttrs.actionLabel=null;
		outAttrs.hintText="Insert the test text";
		outAttrs.initialCapsMode=0;
		// A selection of -1 tells the IME there is no known selection.
		outAttrs.initialSelStart=-1;
		outAttrs.initialSelEnd=-1;
		outAttrs.label="Test text";

		// Passing true makes the base class use getEditable below as its text buffer.
		return new MyInputConnection(this,true);
	}
	
	class MyInputConnection extends BaseInputConnection {
		
		String inputString = "";
		SpannableStringBuilder mEditable = null;
		

		public MyInputConnection(View targetView, boolean fullEditor) {
			/*
			* 第2引数に true を渡すと getEditable() は編集可能であることを指します
			*/
			super(targetView, fullEditor);
		}

		@Override
	    public boolean commitText(CharSequence text, int newCursorPosition) {
			
			Log.i(Global.szLog, "MOPPanelImpl::commitText text = "+text);

			// Empty commits send nothing but still report success.
			if (text.length() > 0){
				Log.d(Global.szLog, String.format("text = %s", text.toString()));
				try {

					Log.i(Define.szLog, "mKeyPad.isSpecialKeyHover() = " + mKeyPad.isSpecialKeyHover());

					if ( mKeyPad.isSpecialKeyHover() ) {
						// 英字をスキャンコードに変換してキー押下/解放を送る
						byte code = 0;
						// Only the first character is used. Upper and lower case letters share
						// table indexes 0–25, so 'c' (99) and 'C' (67) both map to index 2. Any
						// other character leaves code 0, which is still pressed and released.
						int c = text.charAt(0);
						if ( c >= 65 && c <= 90 ) {
							code = KeyboardKeyCode.ascii2scancode[c - 65];
						} else {
							if ( c >= 97 && c <= 122 ) {
								code = KeyboardKeyCode.ascii2scancode[c - 97];
							}
						}
						// A key-down followed by a key-up makes one complete keystroke.
						MOPReceiver.getInstance(getContext(), null).KeyboardDown(code);
						MOPReceiver.getInstance(getContext(), null).KeyboardUp(code);
					}else{

						// UTF-16LE gives two bytes per BMP character, low byte first, so "A"
						// becomes {0x41, 0x00}. Both the bytes and the original string are passed
						// on.
						byte[] strBuf = text.toString().getBytes("UTF-16LE");
						if( MOPReceiver.getInstance(getContext(), null) != null){
							MOPReceiver.getInstance(getContext(), null).SendStringInput(strBuf, text.toString());
						}
					}
				} catch (UnsupportedEncodingException e) {
					Log.e(Global.szLog, "doesn't support UTF-16LE"+e);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		
		@Override
		public Editable getEditable() {
			
			if (mEditable ==null){
				// Created once per connection and reused, starting with fixed text.
				mEditable = (SpannableStringBuilder) Editable.Factory.getInstance().newEditable("Placeholder");
			}
			return mEditable;

		}
		
	} /* end MyInputConnection */

	
	
}
