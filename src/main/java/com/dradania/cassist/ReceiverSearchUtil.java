/*
 * Finds receivers on the local network and logs in to one of them through a WPSClientAdapter,
 * showing its dialogs on the Activity passed as the context. A search request is posted to
 * mSearchHandler, which starts a SearchDeviceThread. That thread fills the static lists
 * mVecDevAnnounce and mDevice_items and posts a done message, and the handler then wakes any
 * caller blocked in goSearchReceiver and tells the search listener. Logins run on worker threads,
 * report failures through MessageBox on the UI thread and call the login and dismiss listeners on
 * success. getInstance and releaseInstance keep one shared instance.
 */
package com.dradania.cassist;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSException;
import com.dradania.preference.SettingsPreference;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.casio.cassist.R;

public class ReceiverSearchUtil {

	public static interface OnDismissListener {
		public void onDismiss();
	}
	
	public static interface OnLoginDoneListener {
		public void onLoginDone();
	}
	
	public static interface OnSearchDoneListener {
		public void onSearchDone();
	}
	
	private String TAG = "ReceiverSearch";

	Context mContext 	= null;
	/**
	 * Holds one of the ERROR_ values below; the search thread sets it when there is no local
	 * address or discovery throws, and loginWPSException sets it on a failed login.
	 */
	int 	mErrorCode 	= 0;
	String 	mEmail 		= "";										///< Email address or user name.

	public final static int ERROR_NOTHING 			= 0;
	public final static int ERROR_NO_IPADDRESS 		= 1;
	public final static int ERROR_WPSEXCEPTION 		= 2;
	public final static int ERROR_NO_ANYRECEIVER 	= 3;
	public final static int ERROR_LOGIN_FAIL 		= 4;


	public final static String CLICKSHARE_DEVICE_KEYWORD1 = "bcsc";
	public final static String CLICKSHARE_DEVICE_KEYWORD2 = "bcsm";
	public final static String CLICKSHARE_DEVICE_KEYWORD3 = "csc";

	/**
	 * Static, so results outlive an instance until releaseInstance clears them; each search
	 * rebuilds this list from mVecDevAnnounce, and goLogin picks entries by position.
	 */
	static public ArrayList<ReceiverHolder>	mDevice_items	= new ArrayList<ReceiverHolder>();
	static public Vector<DevAnnounceType> mVecDevAnnounce	= new Vector<DevAnnounceType>();
	WPSClientAdapter mWpsClient = null;

	private SQLiteDatabase m_ReceiverDB = null;
	/**
	 * Port range handed to DeviceDiscover on every search.
	 */
	private short mSearchPortBegin = 1047;
	private short mSearchPortEnd = 1050;
	OnDismissListener onDismissListener = null;
	OnLoginDoneListener onLoginDoneListener = null;
	OnSearchDoneListener onSearchDoneListener = null;
	/**
	 * A fair lock and its condition pair a caller blocked in goSearchReceiver with the handler's
	 * done message.
	 */
	static public ReentrantLock mLock = new ReentrantLock(true);
	static public Condition mCond = mLock.newCondition();
	/**
	 * Non-null only while a search runs; the handler checks it so that a second request cannot
	 * start another thread.
	 */
	SearchDeviceThread mSearchThread = null;

	private EditText m_etLoginName = null;
	private EditText m_etLoginCode = null;
	InputMethodManager imm = null;

	public final static int WHAT_SEARCHING = 0;
	public final static int WHAT_SEARCHING_DONE = 1;

	// global parameter or instance
	private static ReceiverSearchUtil receiverSearchUtil = null;

	private ReceiverSearchUtil(Context context, WPSClientAdapter wpsClient, SQLiteDatabase receiverDB) {
		mContext = context;
		mWpsClient = wpsClient;
		m_ReceiverDB = receiverDB;

		Account[] accounts = AccountManager.get(mContext).getAccounts();
		// Fallback name from the clock, e.g. 1700000012345 % 10000 gives "Android-2345"; the
		// account loop below may replace it.
		mEmail = "Android-" + System.currentTimeMillis() % 10000;
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		receiverSearchUtil = this;

		// Every account ending in the checked domain replaces mEmail with the part before it, so
		// the last match wins. The case of the original name is kept because only the index comes
		// from the lowercased copy.
		for (Account account : accounts) {
			String acLowerName = account.name.toLowerCase();
			if (acLowerName.endsWith("@gmail.com")) {
				int index = acLowerName.indexOf("@gmail.com");
				mEmail = account.name.substring(0, index);
			}
		}
	}

	/**
	 * The arguments are used only when no instance exists; later calls return the same object and
	 * ignore them.
	 */
	public static ReceiverSearchUtil getInstance(Context context, WPSClientAdapter wpsClient, SQLiteDatabase receiverDB) {
		if(receiverSearchUtil==null) {
			receiverSearchUtil = new ReceiverSearchUtil(context, wpsClient, receiverDB);
		}
		return receiverSearchUtil;
	}

	/**
	 * Clears the shared result lists and drops the instance, so the next getInstance builds a new
	 * one from its arguments.
	 */
	public static void releaseInstance() {
		mDevice_items.clear();
		mVecDevAnnounce.clear();
		receiverSearchUtil = null;
	}
	
	public void setOnDismissListener(OnDismissListener listener) {
		onDismissListener = listener;
	}
	
	public void setOnLoginDoneListener(OnLoginDoneListener listener) {
		onLoginDoneListener = listener;
	}
	
	public void setOnSearchDoneListener(OnSearchDoneListener listener) {
		onSearchDoneListener = listener;
	}
	
	public ArrayList<ReceiverHolder> getDeviceItems() {
		return mDevice_items;
	}
	
	public int getDevicesCount() {
		return mDevice_items.size();
	}
	
	public String getLoginName() {
		return SettingsPreference.getInstance(mContext).getUserName();
	}
	
	/**
	 * Get OWN device IP address
	 */
	public String getLocalIpAddress() {
		// Returns the first non-loopback address of the first interface that has one, in the order
		// NetworkInterface lists them, so it may be an IPv6 address. Returns null when there is
		// none or listing fails, which the search thread treats as not connected.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();

				Log.d(TAG, "ReceiverSearchUtil:: Found NIC = " + intf.getName());

				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						Log.d(TAG, "ReceiverSearchUtil:: Found non-loopback address = "
								+ inetAddress.getHostAddress());
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		}
		catch (SocketException e) {
			Log.e(TAG, "ReceiverSearchUtil:: ", e);
		}
		return null;
	}
	
	/**
	 * Blocks the caller until a search finishes. The lock is taken before the request is posted,
	 * so the handler's signalAll cannot run before await releases it, and the wake-up is not lost.
	 * If a search is already running, the handler ignores the request, but this caller still waits
	 * for that search's done message.
	 */
	public void goSearchReceiver() {
		// SERACH & REFRESH
		try {
			mLock.lock();
			Message msg = mSearchHandler.obtainMessage(WHAT_SEARCHING);
	        msg.sendToTarget();
            mCond.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        finally {
        	mLock.unlock();
        }
	}

	/**
	 * Log in to the receiver at the given position of the device list
	 */
	public void goLogin(int devicePosition) {
		// A position past the end of the list is ignored.
		if(devicePosition<mDevice_items.size()) {
			final ReceiverHolder receiverHolder = mDevice_items.get(devicePosition);
			if(receiverHolder==null) {
				return;
			}
			// A receiver with no announcement is treated like one that asks for a login code.
			if(receiverHolder.getDevAnnounce()==null || receiverHolder.getDevAnnounce().Disable_Login_Code==0) {
				showLoginDialog(receiverHolder);
			} else {
				// Login code is disabled: log in directly with the stored user name
				final ProgressDialog pd = ProgressDialog.show(mContext,
						mContext.getString(R.string.STR_IDX_PLEASE_WAIT),
						mContext.getString(R.string.STR_IDX_LOADING));
				new Thread() {
					@Override
					public void run() {
						InetAddress addrDevice;
						String ip = receiverHolder.getIP();
						try
						{
							// IPアドレスを使用してターゲットを選択
							addrDevice = InetAddress.getByName(ip);
							// Runs on the worker thread, so the login and dismiss listeners are
							// called off the UI thread.
							wpsLogin(addrDevice, getLoginName(), "");
							if(onDismissListener!=null) {
								onDismissListener.onDismiss();
							}
						}
						catch (UnknownHostException e)
						{
							MessageBox(mContext,
									mContext.getString(R.string.STR_IDX_ERROR),
									mContext.getString(R.string.STR_IDX_ERROR_HOSTUNKNOWN),
									0, true, false);
						}
						catch (WPSException e) {	// 認証 NG
							e.printStackTrace();
							try {
								String user_name = "";
								String user_pwd = "";
								// The dialog fields exist only if showLoginDialog ran earlier;
								// otherwise the stored user name goes into the error message.
								if(m_etLoginName != null && m_etLoginName.getText() != null) {
									user_name = m_etLoginName.getText().toString();
								} else {
									user_name = getLoginName();
								}

								if(m_etLoginCode != null && m_etLoginCode.getText() != null) {
									user_pwd = m_etLoginCode.getText().toString();
								}

								loginWPSException(mContext, e, user_name, user_pwd);
							} catch (Exception ex1) {
								Log.w(TAG, "ReceiverSearchUtil::goLogin " + ex1);
							}
						}
						finally {
							if(pd != null) {
								pd.dismiss();
							}
						}
					}
				}.start();
			}
		}
	}
	
	private void showLoginDialog(final ReceiverHolder receiverHolder) {
		// The cast requires mContext to be an Activity.
		final LinearLayout login_layout = (LinearLayout)((Activity)mContext).getLayoutInflater().inflate(
				R.layout.receiver_login_dialog, null);
		m_etLoginName = (EditText)login_layout.findViewById(R.id.login_id);
		m_etLoginCode = (EditText)login_layout.findViewById(R.id.login_pwd);
		
		m_etLoginName.setText(getLoginName());
		// Forces the soft keyboard up when the code field gets focus, which the requestFocus call
		// below triggers.
		m_etLoginCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if(imm != null) {
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}		
			}
		});
		
		m_etLoginCode.requestFocus();
		final AlertDialog alert = new AlertDialog.Builder(mContext)
        .setView(login_layout)
        .setTitle(R.string.STR_IDX_LOGIN)
		.setCancelable(true)
		.setPositiveButton(R.string.STR_IDX_LOGIN, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialog pd = ProgressDialog.show(mContext,
						mContext.getString(R.string.STR_IDX_PLEASE_WAIT),
						mContext.getString(R.string.STR_IDX_LOADING));
				if(imm != null && m_etLoginCode != null) {
					imm.hideSoftInputFromWindow(m_etLoginCode.getWindowToken(), 0);
				}
				startLogin(receiverHolder, pd, dialog);
			}
		})
		.setNegativeButton(R.string.STR_IDX_CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(imm != null && m_etLoginCode != null) {
					imm.hideSoftInputFromWindow(m_etLoginCode.getWindowToken(), 0);
				}
			}
		}).show();
		
		// Set after show so that alert is assigned. The keyboard action starts the same login as
		// the Login button but passes the still-open alert, which startLogin closes on success.
		m_etLoginCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				final ProgressDialog pd = ProgressDialog.show(mContext,
						mContext.getString(R.string.STR_IDX_PLEASE_WAIT),
						mContext.getString(R.string.STR_IDX_LOADING));
				if(imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				startLogin(receiverHolder, pd, alert);
				
				return true;
			}
		});
	}
	
	/**
	 * Logs in to the receiver with the dialog's name and code on a worker thread, as network work
	 * may not run on the UI thread, and closes pd when done.
	 */
	private void startLogin(final ReceiverHolder receiverHolder, final ProgressDialog pd, final DialogInterface dialog) {
		new Thread() {
			@Override
			public void run() {
				try 
				{
					InetAddress addrDevice;
					// IPアドレスを使用してターゲットを選択
					try {
						addrDevice = InetAddress.getByName(receiverHolder.getIP());
					} catch (UnknownHostException e) {
						MessageBox(mContext,
								mContext.getString(R.string.STR_IDX_ERROR),
								mContext.getString(R.string.STR_IDX_ERROR_HOSTUNKNOWN),
								0, true, false);
						// The return still runs the finally below, so pd is dismissed.
						return;
					}
					wpsLogin(addrDevice, m_etLoginName.getText().toString(), m_etLoginCode.getText().toString());
					// The dialog closes only after a successful login, so a failure from the code
					// field's editor action leaves it open for another try. The Login button has
					// closed it already.
					dialog.dismiss();
					if(onDismissListener!=null) {
						onDismissListener.onDismiss();
					}
				}
				catch (WPSException e)
				{	// 認証 NG
					e.printStackTrace();
					loginWPSException(mContext, e, m_etLoginName.getText().toString(), m_etLoginCode.getText().toString());
				}
				finally {
					if(pd != null) {
						pd.dismiss();
					}
				}
			}
		}.start();
	}
	
    /**
     * Records ERROR_LOGIN_FAIL even when context is null, and shows a message only when context is
     * given.
     */
    public void loginWPSException(Context context, WPSException e, String user_name, String user_pwd) {
        mErrorCode = ERROR_LOGIN_FAIL;
        // Any failure while building or posting the message is dropped, so callers get no
        // exception from here.
        try {
			if (context != null) {
				Log.e(TAG, "ReceiverSearchUtil::loginWPSException errorcode = " + e.getErrorCode());
				e.printStackTrace();
				String mes;
				// One specific error code gets a message that names the rejected user name and
				// code. Other errors get a generic login error when either value is non-empty, and
				// plain "Error" when both are empty.
				if (e.getErrorCode() == -6528301) {
					mes = context.getString(R.string.STR_IDX_ERROR_LOGINREJECT1) + user_name +
							context.getString(R.string.STR_IDX_ERROR_LOGINREJECT2) +  user_pwd;
				} else {
					if(user_name.length() > 0 || user_pwd.length() > 0){
						mes = context.getString(R.string.STR_IDX_LOGIN) + context.getString(R.string.STR_IDX_ERROR);
					} else {
						mes = "Error";
					}
				}

				MessageBox(context, context.getString(R.string.STR_IDX_ERROR), mes, null);
			}
		} catch (Exception e1) {
		}
    }
	
	/**
	 * Runs in order: log in, fetch the receiver's announcement into WPSClientAdapter.DevAnnounce,
	 * refresh the device capabilities, then tell the listener. If any step throws, the later steps
	 * and the listener call are skipped.
	 */
	public void wpsLogin(InetAddress addrDevice, String loginName, String loginCode) throws WPSException {
		mWpsClient.Login(addrDevice, loginName, loginCode, 20, 30, 20, false);

		// 選択したプロジェクトの機能的詳細リストとステータス情報を取得します
		mWpsClient.GetDevAnnounceThruIP(addrDevice, WPSClientAdapter.DevAnnounce, 10);
		mWpsClient.reFreshDeviceCap();
		if(onLoginDoneListener!=null) {
			onLoginDoneListener.onLoginDone();
		}
	}
	
	public void wpsLogout() throws WPSException{
		mWpsClient.Logout();
	}
	
	/**
	 * Builds the dialog through runOnUiThread, so worker threads may call this; context must be an
	 * Activity.
	 */
	private void MessageBox(final Context context, final String szTitle, final String szMessage, final android.content.DialogInterface.OnClickListener onClickListener) {
		((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
	    		alert.setTitle(szTitle);
	    		alert.setMessage(szMessage);
	            alert.setPositiveButton(context.getString(R.string.STR_IDX_OK), onClickListener);
	            alert.show();
            }
        });
	}
	
	/**
	 * An iconId of 0 means no icon. The OK and Cancel buttons have empty handlers and only close
	 * the dialog.
	 */
	private void MessageBox(final Context context, final String szTitle, final String szMessage, final int iconId, final boolean bOK, final boolean bCancel) {
		((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
		    	alert.setTitle(szTitle);
		    	alert.setMessage(szMessage);
		    	if (iconId != 0) {
		    		alert.setIcon(iconId);
		    	}
		    	if (bOK) {
		        	alert.setPositiveButton(context.getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				
		    			}
		    		});
		    	}
		    	if (bCancel) {
		        	alert.setNegativeButton(context.getString(R.string.STR_IDX_CANCEL), new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				
		    			}
		    		});
		    	}
		    	alert.show();
            }
        });
	}
	
	/**
	 * Runs one discovery pass and always posts WHAT_SEARCHING_DONE, even when it fails, so a
	 * waiting caller is released.
	 */
	class SearchDeviceThread extends Thread
	{
		SearchDeviceThread(String tag)
		{
			super.setName(tag);
		}
		@Override
		public void run()
		{
			try
			{
				if(getLocalIpAddress() != null)
				{
					// Cleared first so that receivers from an earlier search do not remain.
					mVecDevAnnounce.clear(); //先清空上一次搜索到的数据
					//ターゲットプロジェクタを見つける
					mWpsClient.DeviceDiscover(mVecDevAnnounce, false, false, mSearchPortBegin, mSearchPortEnd);

					/**
					 * mVecDevAnnounce parse mDevice_items
					 */
					mDevice_items.clear();

					String szIP;
					String szDeviceName;
					ReceiverHolder receiverHolder;
					for(int i = 0; i < mVecDevAnnounce.size(); i++) {
						szIP = mVecDevAnnounce.get(i).IP_Address.getHostAddress();
						String ssid = new String(mVecDevAnnounce.get(i).Device_SSID_Name).trim();
						szDeviceName = new String(mVecDevAnnounce.get(i).Custom_Device_Name).trim();
						
						// The check is case-insensitive, so an SSID such as "MyAndroid" or
						// "iOS-Phone" is skipped.
						if(ssid.toLowerCase().contains("android") || ssid.toLowerCase().contains("ios")) {
							// skip Android and iOS senders
							continue;
						}
						
						// A blank custom name, after trimming, gets a fixed label so the list
						// never shows an empty entry.
						if(szDeviceName.length() == 0) {
							szDeviceName = "No Projector Name";
						}
						
						Log.d(TAG, "ReceiverSearchUtil::SearchDeviceThread " + szIP + " " + szDeviceName);
						receiverHolder = new ReceiverHolder(szIP, szDeviceName, true, mVecDevAnnounce.get(i), m_ReceiverDB);
						mDevice_items.add(receiverHolder);
					}
				}
				else {
					mErrorCode = ERROR_NO_IPADDRESS;		// Device may not be connected.
				}
			}
			catch (WPSException e)
			{
				mErrorCode = ERROR_WPSEXCEPTION;
			}
			finally
			{
				// Posting in finally means the handler always hears back, whatever happened in the
				// search.
				Message msg = mSearchHandler.obtainMessage(WHAT_SEARCHING_DONE);
				msg.sendToTarget();
			}
		}
	}
	
	/**
	 * Created without a Looper argument, so it runs on the thread that built the instance, which
	 * is why search threads post here instead of calling listeners directly.
	 */
	private Handler mSearchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case WHAT_SEARCHING:
				{
					Log.i(TAG, "ReceiverUtil::handleMessage WHAT_SEARCHING");
					// A request that arrives while a search is running starts nothing new.
					if(mSearchThread == null)
					{
						mSearchThread = new SearchDeviceThread("Search Receiver");
						mSearchThread.start();
					}
				}
				break;
				case WHAT_SEARCHING_DONE:
				{
					Log.i(TAG, "ReceiverUtil::handleMessage WHAT_SEARCHING_DONE");
					try
					{
						mLock.lock();
						// Wakes every caller blocked in goSearchReceiver.
						mCond.signalAll();
					}
					finally
					{
						mLock.unlock();
					}
					if(onSearchDoneListener!=null) {
						onSearchDoneListener.onSearchDone();
					}
					// Clearing the field lets the next WHAT_SEARCHING start a new thread.
					mSearchThread.interrupt();
					mSearchThread = null;
				}
				break;
			}
		}
	};
}
