/*
 * Collects a numeric login code for a receiver whose address and login name arrive as fragment
 * arguments, and enables the login button only when exactly four characters are entered. Clicking
 * the button saves the address and name to settings, starts the WPS login on an AsyncTask, posts a
 * message that pops this screen off the back stack at once, and opens a Uart link to the same
 * address. If the background task gets a WPSException, it fills in the shared dialog builder and
 * posts a message. MyHandler then shows the error, clears the code and disables the button. The
 * keyboard is hidden on pause, on destroy, on IME back and on every login attempt.
 */
package com.dradania.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Service;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.telverel.wps.WPSException;
import com.dradania.browser.NavigationBarBase;
import com.dradania.cassist.EditTextBackEvent;
import com.dradania.cassist.MOWPSClient;
import com.dradania.cassist.ReceiverSearchUtil;
import com.dradania.preference.SettingsPreference;
import com.dradania.uart.Uart;

import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.co.casio.cassist.R;

public class LoginFragment extends Fragment implements View.OnClickListener
		, TextWatcher, EditTextBackEvent.EditTextImeBackListener{
	private static final String LOG_TAG = "LoginFragment";
    private EditTextBackEvent mLoginCodeText;
    private InputMethodManager imm =null;
    private Button mLoginButton;
    /**
     * Uses the no-argument Handler constructor, so messages run on the looper of the thread that
     * builds the fragment; the background task relies on this to reach that thread.
     */
    private MyHandler mHandler = new MyHandler();
    /**
     * Message codes for MyHandler: LEAVE_FRAGMENT pops this screen and CANCEL_DIALOG shows the
     * error dialog.
     */
    private static final int LEAVE_FRAGMENT  = 1;
    private static final int CANCEL_DIALOG  = 0;
    private AlertDialog	mAlertDialog;
    /**
     * Built once in onCreateView and configured by the background task before CANCEL_DIALOG is
     * sent; the handler creates the dialog from whatever the builder holds at that moment.
     */
    private AlertDialog.Builder mBuilder;
    /**
     * Receiver address and login name copied from the arguments; they are saved to settings and
     * used for both the login and the Uart link.
     */
    private String mTempIP;
    private String mTempLoginName;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	final View rootView = inflater.inflate(R.layout.fragment_login, container, false);
    	// The arguments must hold DEVICE_ADDRESS and LOGIN_NAME, as PJConnectionFragment supplies
    	// them; a missing bundle throws here.
    	Bundle bundle = getArguments();
    	mTempIP = bundle.getString("DEVICE_ADDRESS");
    	mTempLoginName = bundle.getString("LOGIN_NAME");

    	mLoginCodeText = (EditTextBackEvent) rootView.findViewById(R.id.login_code); 
    	mLoginCodeText.addTextChangedListener(this);
    	mLoginCodeText.setOnEditTextImeBackListener(this);
    	// Digits-only keyboard for the code; onTextChanged then enables or disables the button by
    	// length.
    	mLoginCodeText.setInputType(InputType.TYPE_CLASS_NUMBER);
    	mLoginCodeText.requestFocus();
    	mLoginCodeText.requestFocusFromTouch();

    	mLoginButton = (Button) rootView.findViewById(R.id.MSG_ID007);
		mLoginButton.setOnClickListener(this);
    	imm = (InputMethodManager)getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
        
    	// Toggles the soft keyboard's visibility as the screen opens with the code field focused.
    	imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
		mBuilder = new AlertDialog.Builder(getActivity());
    	return rootView;
    }

	@Override
    public void onDestroy() {
    	hideKeyboard();
        super.onDestroy();
    }

	/**
	 * Empty input starts nothing. Otherwise the task starts and LEAVE_FRAGMENT is posted at once,
	 * so the screen leaves without waiting for the login result. The keyboard is hidden either
	 * way.
	 */
	private void LoginProcess(){
	    Editable mEditable = mLoginCodeText.getText();
		 if(!mEditable.toString().isEmpty()) {
			DataFormat data = new DataFormat(mTempIP, mTempLoginName, mEditable.toString());
			LoginAsyncTask thread = new LoginAsyncTask();
			thread.execute(data);
			mHandler.sendEmptyMessage(LEAVE_FRAGMENT);
		 }
    	 hideKeyboard();
    }
    
	/**
	 * Switches the field to text input while the keyboard is hidden, then back to numeric so later
	 * entry stays digits-only. The null check covers calls made before onCreateView has run.
	 */
	private void hideKeyboard(){
    	if(mLoginCodeText != null){
			mLoginCodeText.setInputType(InputType.TYPE_CLASS_TEXT);
    		imm.hideSoftInputFromWindow(mLoginCodeText.getWindowToken(), 0);
			mLoginCodeText.setInputType(InputType.TYPE_CLASS_NUMBER);
    	}
    }

	//if ok  click
	@Override
	public void onClick(View v) {
		//keep ip info and login name
		SettingsPreference.getInstance(getActivity()).setLoginIP(mTempIP);
		SettingsPreference.getInstance(getActivity()).setLoginName(mTempLoginName);
		// Settings are written before the login starts, so they hold this receiver even if the
		// login later fails.
		LoginProcess();
		// The Uart link to port 2583 opens right after the login task starts, without waiting for
		// it to finish.
		Uart.getInstance().establish(mTempIP, 2583);
		Uart.getInstance().inputSourceProcess(getActivity());
	}

	/**
	 * Runs the blocking WPS login off the main thread; its Boolean result is false on both paths.
	 */
	public class LoginAsyncTask extends AsyncTask<DataFormat, Long, Boolean> {

		@Override
		protected Boolean doInBackground(DataFormat... params) {
			try{
				DataFormat data = params[0];

				ReceiverSearchUtil.getInstance(getActivity(),
						MOWPSClient.getInstance(getActivity()), null).wpsLogin(data.getInetAddress(), data.getLoginName(), data.getLoginCode());
				
			}catch(WPSException e) {
				// Runs on the background thread, so only the builder is configured here; MyHandler
				// creates and shows the dialog after CANCEL_DIALOG arrives.
				mBuilder.setMessage(R.string.MSG_ID064)
			           .setCancelable(true);
				mBuilder.setNegativeButton(R.string.MSG_ID002, mErrorConnectListener);
				mHandler.sendEmptyMessage(CANCEL_DIALOG);
			}
			return false;
		}
	}

	/**
	 * Carries the address, login name and code from LoginProcess into the task.
	 */
	class DataFormat {
		private String mInetAddress;
		private String mLoginName;
		private String mLoginCode;

		public DataFormat(String inetAddress, String loginName, String loginCode) {
			mInetAddress = inetAddress;
			mLoginName = loginName;
			mLoginCode = loginCode;
		}

		public InetAddress getInetAddress() {
			InetAddress inetAddress = null;
			try {
				// Only the part before the first slash is resolved, so a value such as
				// "host/extra" looks up "host". An unresolvable name is printed and null is
				// returned.
				inetAddress = InetAddress.getByName(mInetAddress.split("/")[0]);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			return inetAddress;
		}

		public String getLoginName() {
			return mLoginName;
		}

		public String getLoginCode() {
			return mLoginCode;
		}
	}

	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LEAVE_FRAGMENT:
				if(getFragmentManager()!=null){
					// Pops back through the entry named "6", including it, which is the name
					// PJConnectionFragment gives when it pushes this screen, so the receiver list
					// returns. The null check skips this once the fragment is detached.
					LoginFragment.this.getFragmentManager().popBackStack(Integer.toString(6), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				break;
			case CANCEL_DIALOG:
				// Shows the error prepared by the task and clears the code; onTextChanged then
				// sees length 0, and the button is also disabled explicitly.
				if(mBuilder != null){
					mAlertDialog = mBuilder.create();
					mAlertDialog.show();
					mLoginCodeText.setText("");
					mLoginButton.setEnabled(false);
				}

		    }
		 }  
	 }

	/**
	 * Negative button of the login error dialog; it toggles the soft keyboard again through
	 * handleLoginException.
	 */
	private DialogInterface.OnClickListener mErrorConnectListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int id) {
	    	handleLoginException();
        }
    };

	@Override
	public void onPause() {
		super.onPause();
    	hideKeyboard();
	}


	@Override
	public void onResume() {
    	NavigationBarBase.getInstance().setCustomActionBarTitle(getString(R.string.MSG_ID007));
    	super.onResume();
	}
	
	/**
	 * Re-fetches the input method service and toggles the keyboard only while attached, since
	 * getActivity is null after detach.
	 */
	private void handleLoginException(){
		if (getActivity() != null) {
			imm = (InputMethodManager)getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Exactly four characters enable login: "123" and "12345" leave the button disabled,
		// "1234" enables it. Runs after each edit, including the clear in MyHandler.
		if (s.length() == 4) {
			mLoginButton.setEnabled(true);
		} else {
			mLoginButton.setEnabled(false);
		}
	}

	@Override
	public void onImeBack(EditTextBackEvent ctrl, String text) {
		hideKeyboard();
		
	}

}
