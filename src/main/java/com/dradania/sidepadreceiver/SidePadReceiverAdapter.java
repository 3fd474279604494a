/*
 * A process-wide adapter that sets up a MOPReceiver, registers itself as that receiver's callback,
 * and passes most callbacks on to an optional listener. The constructor picks the receiver name,
 * using the user part of a Gmail account if one exists. initReceiver must run before
 * startReceiver, which uses mMOPReceiver. startReceiver derives a screen size from the physical
 * height and the 1280x800 announce ratio, stores it in ReceiverCapability, and starts the receiver
 * under that name. A logout with no listener releases everything on the UI thread and clears the
 * singleton, so the next getInstance builds a new adapter.
 */
package com.dradania.sidepadreceiver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.telverel.receiverutil.Global;
import com.telverel.receiverutil.MOPCallback;
import com.telverel.receiverutil.MOPReceiver;
import com.telverel.receiverutil.ReceiverCapability;
import com.dradania.preference.SettingsPreference;

public class SidePadReceiverAdapter implements MOPCallback {


	/**
	 * Set by the constructor and getInstance; cleared by releaseSidePadReceiverAdapter.
	 */
	private static SidePadReceiverAdapter sSidepReceiverAdapter = null;
	/**
	 * The announce width and height are used only for their ratio in startReceiver, 1280/800 =
	 * 1.6.
	 */
	private int mReceiverAnnounceWidth  = 1280;
	private int mReceiverAnnounceHeight = 800;
	/**
	 * Holds 0 before any login, the sender's key after onLogin, and -1 after onLogout.
	 */
	private int mCurSenderKey = 0;
	private MOPReceiver mMOPReceiver = null;
	private Context mContext = null;
	private MOPCallback mMOPCallbackListener = null;
	
	ReceiverCapability mReceiverCapability = null; 

	String mReceiverName = "";

	private SidePadReceiverAdapter(Context context) {
	
		sSidepReceiverAdapter = this;

		// The field starts null, so every construction fetches the capability object.
		if(mReceiverCapability == null)
			mReceiverCapability = ReceiverCapability.getInstance(context);

		mContext = context;
		
		Account[] accounts = AccountManager.get(context).getAccounts();
		String acName;
		int accountCount = accounts.length;

		// Default name, kept when no account name ends with "@gmail.com".
		mReceiverName = "C-Assist";

		// Gmailアカウントがあれば、そのユーザー部分をレシーバー名にする
		int atIndex = -1;
		for ( int i = 0; i < accountCount; ++i) {
			acName = accounts[i].name.toLowerCase();
			String mailType = "@gmail.com";
			if ( acName.endsWith(mailType) ) {
				atIndex = acName.indexOf(mailType);
				mReceiverName = accounts[i].name.substring(0, atIndex);
			}
		}

	}
	
	/**
	 * The argument is not used; returns null before initReceiver and after release.
	 */
	public MOPReceiver getMOPReceiver(Context context){
		return mMOPReceiver;
	}

	public static SidePadReceiverAdapter getInstance(Context context)
	{
		if(sSidepReceiverAdapter == null)
			sSidepReceiverAdapter = new SidePadReceiverAdapter(context);
		return sSidepReceiverAdapter;
	}

	@Override
	public void onStartPlayImage(int osType, int appType,
			int inputType,  int nPrimaryKey) {

		if(mMOPCallbackListener != null )
			mMOPCallbackListener.onStartPlayImage(osType, appType, inputType, nPrimaryKey);

	}

	@Override
	public void onStopPlayImage(int nPrimaryKey) {

		if(mMOPCallbackListener != null)
			mMOPCallbackListener.onStopPlayImage(nPrimaryKey);


	}

	@Override
	public void onReceiverReady() {

		if(mMOPCallbackListener != null)
			mMOPCallbackListener.onReceiverReady();


	}

	@Override
	public void onReceiverInitFail() {

		if(mMOPCallbackListener != null)
			mMOPCallbackListener.onReceiverInitFail();


	}

	@Override
	public boolean onLogin(int inputType,int osType, int appType,int nPrimaryKey, int Sender_SDK) {

		// The key is stored before relaying; with no listener the login is refused by returning
		// false.
		mCurSenderKey = nPrimaryKey;
		if(mMOPCallbackListener != null)
			 return  mMOPCallbackListener.onLogin(inputType, osType, appType,nPrimaryKey,  Sender_SDK);
		return false;

	}


	@Override
	public void onLogout(int nPrimaryKey) {

		// With no listener the adapter releases itself, which requires mContext to be an Activity
		// for this cast to succeed.
		mCurSenderKey = -1;
		if(mMOPCallbackListener != null)
			mMOPCallbackListener.onLogout(nPrimaryKey);
		else{

			((Activity)mContext).runOnUiThread(new Runnable() {
	    		public void run() {
	    			releaseSidePadReceiverAdapter();
	    		}
	    	});

		}
	}

	@Override
	public void onLoginSuccess(int nPrimaryKey) {
	}


	@Override
	public int ChangeFrameBuf(int width, int height, 
			int comType,  boolean demandScaler) {

		// The listener's result is dropped, and this method always returns 0.
		if(mMOPCallbackListener != null)
			 mMOPCallbackListener.ChangeFrameBuf(width, height,  comType,  demandScaler);

		return 0;

	}

	@Override
	public int ChangeFrameBufEx(int width, int height, int comType,
			int actualWidth, int actualHeight, boolean demandScaler,
			char rotation) {

		// Not passed to the listener; always returns 1.
		return 1;
	}


	public void setMOPCallbackListener(MOPCallback listener)
	{
		mMOPCallbackListener = listener;
	}

	public void removeMOPCallbackListener()
	{
		mMOPCallbackListener = null;
	}

	public void initReceiver(Context context){


		// Enables and prefers H.264, then registers this adapter so it receives every receiver
		// callback.
		mMOPReceiver = MOPReceiver.getInstance(context, null);
		mMOPReceiver.SetSupport264(true);
		mMOPReceiver.SetPrefer264(true);

		mMOPReceiver.setMOPCallback(this);
	}

	public void startReceiver()
	{
		if(mReceiverCapability == null)
			mReceiverCapability = ReceiverCapability.getInstance(mContext);

		char []stpass = { '0', '0', '0', '0', '0' };


		String loginUserName = SettingsPreference.getInstance(mContext).getUserName();

		float fWidth  = getReceiverAnnounceWidth();
		float fHeight = getReceiverAnnounceHeight();
		float rateAnnounce = fWidth/fHeight;

		float fScreenWidth  = mReceiverCapability.getPhysicalScreenWidth();
		float fScreenHeight = mReceiverCapability.getPhysicalScreenHeight();

		// 物理画面の高さを幅とし、告知サイズの縦横比から高さを求める
		fScreenWidth  = mReceiverCapability.getPhysicalScreenHeight();

		// The physical height becomes the width, and the height comes from the 1.6 ratio: a
		// physical height of 1600 gives 1600 x 1000, truncated by the int cast.
		fScreenHeight = (int) (fScreenWidth/rateAnnounce);
		int   ActuallWidth  =  (int)fScreenWidth;
		int   ActuallHeight =  (int)fScreenHeight;


		// The same size is written as the physical, actual and virtual screen size.
		mReceiverCapability.setPhysicalScreenSize(ActuallWidth,ActuallHeight );
		mReceiverCapability.setActualSize(ActuallWidth,ActuallHeight    );
		mReceiverCapability.setCurrentVirtualScreenSize((int)(fScreenWidth),(int)(fScreenHeight));
		// The announced name is the chosen name followed by " MOP Android Receiver ", including
		// the trailing space.
		mMOPReceiver.initReceiver( mReceiverName + " MOP Android Receiver ",  false, "" );
	}


	public void releaseSidePadReceiverAdapter()
	{
		Log.i(Global.szLog, "SidePadReceiver::releaseSidePadReceiverAdapter()");

		// Frees the receiver if one exists, then clears the singleton so the next getInstance
		// builds a new adapter with the context it is given.
		if(mMOPReceiver != null)
			mMOPReceiver.safeFreeReceiver();
		mMOPReceiver = null;
		sSidepReceiverAdapter = null;
	} ;

	public int getReceiverAnnounceWidth() {
		return mReceiverAnnounceWidth;
	}

	public int getReceiverAnnounceHeight() {
		return mReceiverAnnounceHeight;
	}




}
