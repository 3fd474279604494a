/*
 * Lists the receivers found by ReceiverSearchUtil and lets the user either pick one to log into or
 * switch to using the app without a connection. On each resume it gets the search utility for the
 * current client, registers its listeners and rebuilds the adapter. It then searches if no devices
 * are known and reselects the entry whose address matches the saved login IP; pull-to-refresh
 * repeats the search on an AsyncTask. Tapping a row stores the receiver, address and login name in
 * static fields that executeSelectionProcess later reads to go home, log in with an empty code on
 * a background thread, or push LoginFragment. Client errors and finished logins both send the
 * activity to the home item.
 */
package com.dradania.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;
import com.dradania.browser.NavigationBarBase;
import com.dradania.cassist.DeviceListAdapter;
import com.dradania.cassist.MOWPSClient;
import com.dradania.cassist.MainActivity;
import com.dradania.cassist.ReceiverHolder;
import com.dradania.cassist.ReceiverSearchUtil;
import com.dradania.preference.SettingsPreference;
import com.dradania.uart.Uart;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jp.co.casio.cassist.R;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * @class PJ fragment
 */
public class PJConnectionFragment extends Fragment implements AdapterView.OnItemClickListener ,View.OnClickListener {
	
	private static final String LOG_TAG = "PJConnectionFragment";
	private ListView mListView;
	private DeviceListAdapter mAdapter;
	private SettingsPreference mSettings;
	private TextView mProjectionButton;
	private RelativeLayout mSelectButton;
	// WPS client
	private MOWPSClient mClient;
	/**
	 * Kept so onDestroyView can unregister the same listener that onCreateView registered.
	 */
	private MOWPSClient.OnErrorListener mErrorListener;
	// Ultilities
	private ReceiverSearchUtil mReceiverSearchUtil = null;
	// Input search string
	private InputMethodManager imm=null;
	private EditText mInputSearch = null;
	private View mRootView = null;
	private PullToRefreshLayout mPullToRefreshLayout = null;
	private ProgressBar mLoadingProgressBar = null;
	/**
	 * Static, so the chosen receiver, address and login name are shared by every instance and
	 * outlast a recreated fragment; onItemClick or a match in updateListDeviceTable sets them.
	 */
	private static ReceiverHolder sSelectedReceiver = null;
	private static String mIP;
	private static String mLoginName;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mSettings = SettingsPreference.getInstance(getActivity());
		initLayout(inflater, container);
		updataProjectionButton();
		mClient = MOWPSClient.getInstance(getActivity());
		// Any client error sends the activity to the home item, but only while the fragment is
		// attached.
		mClient.registerErrorHandling(mErrorListener = new MOWPSClient.OnErrorListener() {
			@Override
			public void onError(int error_code) {
				if (getActivity() != null) {
					((MainActivity)getActivity()).selectItem(MainActivity.HOME_INDEX, null);
				}
			}
		});
		// Set up Pull To Refresh for PJ connection
		ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable().listener(mOnRefreshListener) .setup(mPullToRefreshLayout);
		return mRootView;
	}

	/**
	 * Initializee Layout views
	 * @param inflater
	 * @param container
	 */
	private void  initLayout(LayoutInflater inflater, ViewGroup container){
		mRootView = inflater.inflate(R.layout.fragment_pj_connection, container, false);
		mListView = (ListView) mRootView.findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		mSelectButton = (RelativeLayout) mRootView.findViewById(R.id.MSG_ID005);
		mSelectButton.setOnClickListener(this);
		mLoadingProgressBar = (ProgressBar)mRootView.findViewById(R.id.progressBar_loading);
		mPullToRefreshLayout = (PullToRefreshLayout) mRootView.findViewById(R.id.layout);
		mProjectionButton = (TextView) mRootView.findViewById(R.id.MSG_ID004);
		mProjectionButton.setOnClickListener(this);
	}

	/**
	 * update ProjectionButton
	 */
	private void updataProjectionButton(){
		// In without-connecting mode this changes the icon, shows a check mark, enables the select
		// button, clears any list selection and wipes the saved login IP and name, so
		// updateListDeviceTable later finds no match. Otherwise the check is transparent and the
		// select button stays disabled until a receiver is picked.
		boolean isUse = mSettings.getUseWithoutConnecting();
		mProjectionButton.setCompoundDrawablesWithIntrinsicBounds(
				(isUse)?R.drawable.icon_select_projecter_not_connect: R.drawable.icon_select_projecter, 0,
				(isUse)? R.drawable.icon_select_check_on : android.R.color.transparent, 0);
		mSelectButton.setEnabled(isUse);
		if (isUse) {
			if (mAdapter != null) {
				mAdapter.setSelectedPosition(-1);
			}
			mSettings.setLoginIP(null);
			mSettings.setLoginName(null);
		} else {
			mProjectionButton.setSelected(false);
		}
	}

	/**
	 * update List device table
	 */
	private void updateListDeviceTable() {
		// Skipped in without-connecting mode. Each device whose IP equals the saved login IP,
		// ignoring case, becomes the selection, so with several matches the last one wins; a null
		// saved IP ends the loop at once. mAdapter must already exist, which initAdapter in
		// onResume ensures.
		if (!mSettings.getUseWithoutConnecting() && mReceiverSearchUtil != null) {
			int deviceCount = mReceiverSearchUtil.getDevicesCount();
			ArrayList<ReceiverHolder> receivers = mReceiverSearchUtil.getDeviceItems();
			for (int i = 0; i < deviceCount && mSettings.getLoginIP() != null; i++) {
				if (mSettings.getLoginIP().equalsIgnoreCase(receivers.get(i).getIP())) {
					mSelectButton.setEnabled(true);
					mIP = receivers.get(i).getIP();
					mLoginName = mReceiverSearchUtil.getLoginName();
					sSelectedReceiver = mReceiverSearchUtil.getDeviceItems().get(i);
					mAdapter.setSelectedPosition(i);
				}
			}
		}
	}

	@Override
	public void onResume() {
		// The title form depends on the "indicator" argument: no arguments or true gives the usual
		// title, while false or a missing key gives the logo variant without the indicator.
		Bundle bookmarkBundle = getArguments();
		if (bookmarkBundle != null) {
			boolean showIndicator = getArguments().getBoolean("indicator");
			if (showIndicator) {
				NavigationBarBase.getInstance().setCustomActionBarTitle(getString(R.string.MSG_ID008));
			} else {
				NavigationBarBase.getInstance().showLogoAndTitleWithoutIndicator(getString(R.string.MSG_ID008));
			}
		} else {
			NavigationBarBase.getInstance().setCustomActionBarTitle(getString(R.string.MSG_ID008));
		}

		// Order matters: the utility and its listeners are set before initAdapter binds its device
		// list, and the adapter exists before updateListDeviceTable selects a row.
		mReceiverSearchUtil = ReceiverSearchUtil.getInstance(getActivity(), mClient, null);
		initReceiverSearchUtil();
		initAdapter();
		// A search runs only when no devices are cached; otherwise the cached list is shown and
		// the user can refresh it.
		if (mReceiverSearchUtil.getDevicesCount() == 0) {
			searchReceiver();
		}
		updateListDeviceTable();

		WifiManager wifiMan = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off, a dialog offers to open the system Wi-Fi settings; the rest of the
		// resume still runs.
		if (!wifiMan.isWifiEnabled()) {
			new AlertDialog.Builder(getActivity())
			.setMessage(R.string.MSG_ID065)
			.setPositiveButton(R.string.MSG_ID002, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				}
			})
			.show();
		}
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView, so the listener does not reach a destroyed
		// view.
		mClient.unregisterErrorHandling(mErrorListener);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Pairs with getInstance in onResume, releasing the shared search utility when this
		// fragment is destroyed.
		ReceiverSearchUtil.releaseInstance();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		final boolean isUse = mSettings.getUseWithoutConnecting();
		switch(view.getId()){
		// Toggles without-connecting mode, drops the Uart link and logs out of the client. A
		// WPSException from Logout is only printed, so the toggle still completes.
		case R.id.MSG_ID004:
			mSettings.setUseWithoutConnecting(!isUse);
			Uart.getInstance().disconnect();
			try {
				mClient.Logout();
			} catch (WPSException e) {
				e.printStackTrace();
			}
			updataProjectionButton();
			break;
		// In connect mode this runs the selection; in without-connecting mode it goes straight to
		// home.
		case R.id.MSG_ID005:
			if (!isUse) {
				executeSelectionProcess();
			} else {
				((MainActivity)getActivity()).selectItem(MainActivity.HOME_INDEX, null);
			}
		}
	}

	/**
	 * register callbacks to select the first item after login finished
	 */
	private void initReceiverSearchUtil(){
		// Navigation is posted to the UI thread, and getActivity is checked both before posting
		// and inside the runnable, because the fragment can detach in between.
		mReceiverSearchUtil.setOnLoginDoneListener(new ReceiverSearchUtil.OnLoginDoneListener() {
			@Override
			public void onLoginDone() {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null) {
								((MainActivity)getActivity()).selectItem(MainActivity.HOME_INDEX, null);
							}
						}
					});
				}
			}
		});

		// Registered with an empty body; searchReceiver's onPostExecute handles search completion
		// instead.
		mReceiverSearchUtil.setOnSearchDoneListener(new ReceiverSearchUtil.OnSearchDoneListener() {
			@Override
			public void onSearchDone() {}
		});
	}

	/**
	 * register Adapter
	 */
	private void initAdapter() {
		// The old adapter is released before a new one is bound to the utility's current device
		// list, since onResume calls this each time.
		if (mAdapter != null) {
			mAdapter.release();
		}
		mAdapter = null;
		mAdapter = new DeviceListAdapter(getActivity(), mReceiverSearchUtil.getDeviceItems(), null, android.R.color.black, android.R.color.darker_gray);
		mListView.setAdapter(mAdapter);
		mAdapter.setOnFavoriteSelectedListener(new DeviceListAdapter.OnFavoriteSelectedListener() {
			@Override
			public void onFavoriteSelected() {
				if (mInputSearch != null) {
					mInputSearch.setText("");
				}
			}
		});
	}

	/**
	 * search function
	 */
	private void searchReceiver() {
		// Progress replaces the list only when no devices are known, so a refresh over an existing
		// list keeps it visible. setLoadingProgress posts to the UI thread because this code runs
		// in the background.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				if (mReceiverSearchUtil.getDevicesCount() == 0) {
					setLoadingProgress(true);
				} else {
					setLoadingProgress(false);
				}
				mReceiverSearchUtil.goSearchReceiver();
				Log.i(LOG_TAG, "searchReceiver the number of receivers is "+mReceiverSearchUtil.getDevicesCount());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				setLoadingProgress(false);
				mPullToRefreshLayout.setRefreshComplete();
				// Back on the main thread, this ends the pull-to-refresh, rebinds the refreshed
				// device list and reapplies the saved selection.
				mAdapter.setList(mReceiverSearchUtil.getDeviceItems());
				mAdapter.notifyDataSetChanged();
				updateListDeviceTable();
			}
		}.execute();
	}

	/**
	 * set UI progress loading
	 * @param mode (true : loading)
	 */
	private void setLoadingProgress(final boolean mode) {
		// isAdded guards getActivity, which is null once the fragment is detached, for example
		// when a search ends after the user has left.
		if(isAdded()){
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (mode) {
						mLoadingProgressBar.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
					} else {
						mLoadingProgressBar.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	private final OnRefreshListener mOnRefreshListener = new OnRefreshListener() {
		@Override
		public void onRefreshStarted(View view) {
			// Pull-to-refresh always starts a new search, even when devices are already listed.
			searchReceiver();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Picking a row leaves without-connecting mode, and updataProjectionButton then disables
		// the select button. It is re-enabled only when both the address and the utility's login
		// name are non-null.
		mSettings.setUseWithoutConnecting(false);
		updataProjectionButton();
		sSelectedReceiver = mReceiverSearchUtil.getDeviceItems().get(position);
		mAdapter.setSelectedPosition(position);
		mIP = sSelectedReceiver.getIP();
		mLoginName = mReceiverSearchUtil.getLoginName();
		mSelectButton.setEnabled((mIP != null && mLoginName != null));
	}

	/**
	 * execute selection
	 */
	private void executeSelectionProcess() {
		// If the client is stopped and the chosen receiver's IP matches the saved login IP,
		// ignoring case, no new login is made and the activity goes home. sSelectedReceiver must
		// be set before this runs.
		if (MOWPSClient.getInstance(getActivity()).GetStatus() == WPSClient.STATUS.STATUS_STOP) {
			Log.d(LOG_TAG,"ip "+ SettingsPreference.getInstance(getActivity()).getLoginIP()+" get ip"+ sSelectedReceiver.getIP());
			if (sSelectedReceiver.getIP().equalsIgnoreCase(SettingsPreference.getInstance(getActivity()).getLoginIP())) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((MainActivity) getActivity()).selectItem(MainActivity.HOME_INDEX, null);
					}
				});
				return;
			}
		}
		
		// Receivers announcing Disable_Login_Code 1 are logged in with an empty code on a separate
		// thread. Settings are updated only after wpsLogin returns without an exception, and a
		// WPSException goes to loginWPSException.
		if (sSelectedReceiver.getDevAnnounce().Disable_Login_Code == 1) {
            //If the code is empty, it does not go into the login interface automatically
			Thread thread=new Thread("login thread"){

				@Override
				public void run() {
					try {
						mReceiverSearchUtil.wpsLogin(InetAddress.getByName(sSelectedReceiver.getIP()), 
								mReceiverSearchUtil.getLoginName(), "");

						SettingsPreference.getInstance(getActivity())
						.setLoginIP(sSelectedReceiver.getIP());
						SettingsPreference.getInstance(getActivity())
						.setLoginName(mReceiverSearchUtil.getLoginName());
						
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (WPSException e) {
						mReceiverSearchUtil.loginWPSException(getActivity(),e,mLoginName,"");
					}
				}
			};
			thread.start();
			// The Uart link to port 2583 is set up on the UI thread right away, using the static
			// mIP, without waiting for the login thread.
			getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			Uart.getInstance().establish(mIP, 2583);
			Uart.getInstance().inputSourceProcess(getActivity());
			}
	});
		} else {
			// The keys match those LoginFragment reads. The screen is pushed only when both values
			// are known, and the back-stack name "6" is the one LoginFragment pops after a login
			// attempt.
			Bundle bundle = new Bundle();
			bundle.putString("DEVICE_ADDRESS", mIP);
			bundle.putString("LOGIN_NAME", mLoginName);
			if (mIP != null && mLoginName != null) {
				Fragment mFragment = new LoginFragment();
				mFragment.setArguments(bundle);
				getFragmentManager().beginTransaction().replace(R.id.content_frame, mFragment)
				.addToBackStack(Integer.toString(6)).commit();
			}
		}
	}
}
