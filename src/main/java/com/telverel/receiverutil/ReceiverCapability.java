/*
 * Keeps one shared record of screen and stream sizes for the receiver: the physical display size
 * forced to landscape, a decode size rounded down to a multiple of 16, a user limit, an IB size
 * and a current virtual screen size. The first getInstance call reads the default display and
 * fills the physical and actual sizes. After that, setters update fields and getters return them.
 * Every setter except setPhysicalScreenSize ignores zero values and keeps the previous value.
 */
package com.telverel.receiverutil;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class ReceiverCapability {
	public static float ScreenRatio = (float) 16 / 10;

	/**
	 * Holds the single instance; the constructor stores itself here, so getInstance builds only on
	 * the first call and ignores ctx after that.
	 */
	static ReceiverCapability sScreenParameter = null;

	private int mPhyscialScreenWidth = 0;
	private int mPhyscialScreenHeight = 0;

	private int receiverLimitedWidth = 0;
	private int receiverLimitedHeight = 0;

	private int mCurrentScreenWidth = 0;
	private int mCurrentScreenHeight = 0;
	private int mReceiverActuallWidth = 0;
	private int mReceiverActuallHeight = 0;

	private Context mContext = null;

	private int mProjectionWidth = 0;
	private int mProjectionHeight = 0;
	
	private ReceiverCapability(Context c) {
		mContext = c;

		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int w = display.getWidth();
		int ht = display.getHeight();
		
		//force landscape
		if(w < ht)
		{
			// Swaps w and ht without a temporary so that width is the longer side; for example
			// 1080x1920 gives w=3000, ht=1080, then w=1920.
			w = w + ht;
			ht = w - ht;
			w = w - ht;
		}

		setActualSize(w, ht);
		setPhysicalScreenSize(w, ht);
		sScreenParameter = this;
	}
	
	public static ReceiverCapability getInstance(Context ctx){
		return sScreenParameter == null ? new ReceiverCapability(ctx) : sScreenParameter;
	}

	public void setPhysicalScreenSize(int w, int h) {
		Log.i(Define.szLog, "ReceiverCapability::setPhysicalScreenSize width = " + w + " height = " + h);
		mPhyscialScreenWidth = w;
		mPhyscialScreenHeight = h;
	}

	/**
	 * 解碼要16bytes對齊
	 */
	public void setActualSize(int w, int h) {
		Log.i(Define.szLog, "ReceiverCapability::setActualSize width = " + w + " height = " + h);
		
		// Masking clears the low four bits, which rounds down to a multiple of 16; for example
		// 1366 becomes 1360. A value under 16 becomes 0, and the check below then keeps the old
		// size.
		int tempW = w & 0xFFFFF0;
		int tempH = h & 0xFFFFF0;
		
		if (tempW != 0) {
			mReceiverActuallWidth = tempW;
		}
		
		if(tempH != 0){
			mReceiverActuallHeight = tempH;
		}
	}

	public void setLimitedScreenSize(int w, int h) {
		Log.i(Define.szLog, "ReceiverCapability::setLimitedScreenSize width = " + w + " height = " + h);
		// Both values are stored only when neither is zero; a single zero leaves the earlier pair
		// unchanged.
		if (w*h != 0) { 
			receiverLimitedWidth = w;
			receiverLimitedHeight = h;
		}
	
	}

	public void setIBSize(int w, int h) {
		Log.i(Define.szLog, "ReceiverCapability::setIBSize width = " + w + " height = " + h);
		if (w != 0) {
			mProjectionWidth = w;
		}
		if (h != 0) {
			mProjectionHeight = h;
		}
	}

	public void setCurrentVirtualScreenSize(int w, int h) {
		Log.i(Define.szLog, "ReceiverCapability::setCurrentVirtualScreenSize width = " + w + " height = " + h);
		// 會改變的看字首有沒有current
		if (w != 0) {
			mCurrentScreenWidth = w;
		}
		if (h != 0) {
			mCurrentScreenHeight = h;
		}
		
	}	
	
	public int getCurrentVirtualScreenWidth(){
		return mCurrentScreenWidth;
	}
	
	public int getCurrentVirtualScreenHeight(){
		return mCurrentScreenHeight;
	}
	
	public int getIBWidth() {
		return mProjectionWidth;
	}

	public int getIBHeight() {
		return mProjectionHeight;
	}

	// Receiver 端自訂解析度最高解析度
	public int getReceiverLimitedWidth() {
		return receiverLimitedWidth;
	}
	public int getReceiverLimitedHeight() {
		return receiverLimitedHeight;
	}

	public int getReceiverActualWidth() {
		return mReceiverActuallWidth;
	}

	public int getReceiverActualHeight()
	{
		return mReceiverActuallHeight;
	}
 
	public int getPhysicalScreenWidth() {
		return mPhyscialScreenWidth;
	}

	public int getPhysicalScreenHeight() {
		return mPhyscialScreenHeight;
	}
}
