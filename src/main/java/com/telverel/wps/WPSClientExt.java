/*
 * Adds three checks around the base remote display session: an SDK expiry date, an optional
 * receiver white list and a license check. Login rejects an expired SDK first. If the white list
 * is on, it then rejects receivers whose announced name is not listed. It calls the base login and
 * only then verifies the license. When playback starts without a valid license, a background
 * thread stops it after a timeout. Every stop, logout, close and error path clears that thread
 * before calling the base class.
 */
package com.telverel.wps;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.telverel.util.InputUtilJni;
import com.telverel.util.LicenseTypeTool;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * <p>Title: WPSClientExt</p>
 * <p>Description: Extend AwRdpProvider with SDK expiry, license and receiver white list checks</p>
 *
 */
public class WPSClientExt extends AwRdpProvider
{
	static final boolean
	BUILD_FOR_EXTSDK			= true;								// Build external SDK
	static final String 
	SDK_DATE					= "20140403";

	/**
	 * Static, so all instances share it; each Login and StartPlayImage overwrites it with a fresh
	 * result from LicenseTypeTool.
	 */
	private static boolean
	mLicensed					= false;							// default: no valid license	
	private static GregorianCalendar 
	mDateSDKExp                 = new GregorianCalendar(2014, 3, 30, 0, 0, 0);
	public Context 
	mContext					= null;
	private int 
	mCode						= 0;
	private Thread 
	mAutoStopThread				= null;
	private boolean
	mKeepRunningAutoStop		= false;
	/**
	 * 5*60*1000 = 300000 ms; this is how long unlicensed playback may run before the monitor
	 * thread stops it.
	 */
	private long
	mAutoStopTimeoutInMillis 	= (5*60*1000);						// automatic stop after this timeout
	/**
	 * When true, Login reads the receiver's announced name and refuses any name not held in
	 * mvecWhiteListReceiver.
	 */
	private boolean
	mUseWhiteListReceiverOnly	= false;							// If to allow white list receivers only
	private Vector<String>
	mvecWhiteListReceiver;
	
	public WPSClientExt(Context context, int code) throws WPSException 
	{
		super(context, code);
		mContext 				= context;
		mCode 					= code;
		// The white list must exist before Login can consult it.
		CreateWhiteList();
		Log.i("AWSENDER", "WPSClientExt::"+ " SDK_DATE = "+SDK_DATE);
	}

	//***********************
	//**** WhiteList Receiver
	private void CreateWhiteList()
	{
		mvecWhiteListReceiver		= new Vector<String>();
		mvecWhiteListReceiver.add(new String("DAPINGMU"));			// white list device
	}
	
	/**
	 * Override Login
	 */
	@Override
	public int Login(InetAddress addrDevice, String szUserName,
			String szPwd, int os, int app, int poin,
			boolean bAutoConfig) 
					throws WPSException 
	{
		GregorianCalendar date = new GregorianCalendar();
		if(date.after(mDateSDKExp))
		{
			Log.e("AWSENDER", "WPSClientExt::"+ " SDK is expired...You need to renew the SDK or nothing will run.");
			// Calendar months are zero based, so one is added for display; a stored month of 0
			// prints as 1.
			throw new WPSException(-6527006, 
					String.format("SDK expired on: %d/%d/%d", 
							mDateSDKExp.get(GregorianCalendar.YEAR),
							mDateSDKExp.get(GregorianCalendar.MONTH)+1,	// Month with base index 0
							mDateSDKExp.get(GregorianCalendar.DAY_OF_MONTH)), null, null);
		}
		
		/////////////////////
		// receiver in white list ?
		if(mUseWhiteListReceiverOnly) 
		{
			try 
			{
				DevAnnounceType DevAnnounce = new DevAnnounceType(); 
				// Fills DevAnnounce from the device at addrDevice; trim() then drops padding
				// characters at or below a space, including NUL bytes, so the name can match a
				// list entry.
				GetDevAnnounceThruIP(addrDevice, DevAnnounce, 5);
				String RcvName = new String(DevAnnounce.Custom_Device_Name, "US-ASCII").trim();
				Log.d("AWSENDER", "WPSClientExt::"+ " Receiver:"+RcvName);
				
				// Exact, case-sensitive match against the list.
				if(!mvecWhiteListReceiver.contains(RcvName))
					throw new WPSException(-6527007, null, null, null);
			} 
			catch (UnsupportedEncodingException e) 
			{
				// A decoding failure is only logged, and login continues as if the receiver had
				// passed.
				Log.e("AWSENDER", "WPSClientExt::"+ " " + e);
			} 
		}
		
		// login RDP
		int ret = super.Login(addrDevice, szUserName, szPwd, os, app, poin, bAutoConfig);
		// The license is checked after the base login has returned, so a failure throws with the
		// base session already logged in; code 140403 skips the check entirely.
		if( mCode != 140403)
		{
			mLicensed = LicenseTypeTool.verifyLicenseType(mContext, mCode);
			if( mLicensed == false ) 
			{
				Log.w("AWSENDER", "WPSClientExt::"+ " Invalid license.");
				throw new WPSException(-6527006, "Invalid license", null, null);
			}
		}
		Log.i("AWSENDER", "WPSClientExt::"+ " Valid license");
		
		return ret;
	}

	//***************************
	//**** AutoStopThread
	private void AutoStopThread(final long apptimeoutInMillis)
	{
		// The flag is set before the thread starts so the loop does not exit at once.
		mKeepRunningAutoStop = true;
		mAutoStopThread = new Thread() 
		{
			public void run() 
			{
				// monitor trial period 
			    long startT = System.currentTimeMillis();
			    while (true) 
			    {
			      // Polls once a second, so it notices the timeout or a cleared flag within about
			      // a second.
			      if (System.currentTimeMillis() - startT >= apptimeoutInMillis) 
			    	  break;
			      if( !mKeepRunningAutoStop)
			    	  break;
			      try 
			      {
			    	  TimeUnit.MILLISECONDS.sleep(1000);
			      } 
			      catch (InterruptedException e) 
			      {
			    	  // An interrupt is only logged; the loop continues until the timeout or a
			    	  // cleared flag ends it.
			    	  Log.e("AWSENDER", "WPSClientExt::"+ " " + e);
			      }
			    }
			    
			    // automatically stop RDP if still running and trial period exceed
			    if( mKeepRunningAutoStop)
			    {
			    	// Stops playback only if the status is still image play; otherwise the thread
			    	// just exits.
			    	if( GetStatus() == STATUS.STATUS_PLAY_IMAGE)
			    	{
			    		Log.w("AWSENDER", "WPSClientExt::"+ " Auto Stop due to invalid license");
			    		try 
			    		{
			    			OnStopPlayImage((byte)0x80);
			    		} 
			    		catch (Exception e) 
			    		{
			    			Log.e("AWSENDER", "WPSClientExt:: ", e);
			    		}
			    	}
			    }
			}// end of Thread.run()
		};

		mAutoStopThread.start();
	}
	
	private void StopAutoStopThread()
	{
		try 
		{
			// Clearing the flag makes the loop break at its next poll and skip the stop in run();
			// the 3000 ms join outlasts one 1000 ms sleep.
			mKeepRunningAutoStop = false;
			
			// wait until thread actually terminate
			if( mAutoStopThread != null)
				mAutoStopThread.join(3000);
		} 
		catch (InterruptedException e) 
		{
			Log.e("AWSENDER", "WPSClientExt::"+ " JoinAutoStopThread" + e);
		}
	}

	/**
	 * Override StartPlayImage to start AutoStopThread
	 */
	@Override
	public int StartPlayImage(byte ucSplit) throws WPSException 
	{
		Log.v("AWSENDER", "WPSClientExt::"+ " StartPlayImage");
		int ret = super.StartPlayImage(ucSplit);
		InputUtilJni.setScrInfo(m_RotateDegree);
	
		// Playback still starts for an unlicensed code, but the monitor ends it after
		// mAutoStopTimeoutInMillis.
		if( mCode != 140403)
		{	
			mLicensed = LicenseTypeTool.verifyLicenseType(mContext, mCode);
			if( !mLicensed )
				AutoStopThread(mAutoStopTimeoutInMillis);
		}
		
		return ret;
	}

	@Override
	public int StartPlayImage(View view, int format, float scaleFactor, byte ucSplit) 
					throws WPSException 
	{
		Log.v("AWSENDER", "WPSClientExt::"+ " StartPlayImage");
		int ret = super.StartPlayImage(view, format, scaleFactor, ucSplit);
		InputUtilJni.setScrInfo(m_RotateDegree);

		if( mCode != 140403)
		{
			mLicensed = LicenseTypeTool.verifyLicenseType(mContext, mCode);
			if( !mLicensed )
				AutoStopThread(mAutoStopTimeoutInMillis);
		}
		
		return ret;
	}
	
	/**
	 * Override StopPlayImage to stop AutoStopThread
	 */
	@Override 
	synchronized
	public int StopPlayImage() throws WPSException 
	{
		Log.v("AWSENDER", "WPSClientExt::"+ " StopPlayImage");
		// Cleared first, so the monitor cannot call OnStopPlayImage during or after this stop.
		StopAutoStopThread();
		
		return super.StopPlayImage();
	}
	
	@Override
	synchronized
	public void Logout() throws WPSException 
	{
		Log.v("AWSENDER", "WPSClientExt::"+ " Logout");
		StopAutoStopThread();			// kill auto stop
		super.Logout();
	}
	
	//**************
	//*** Internal
	@Override
	public void OnStartPlayImage(byte pucSplit) 
	{
		Log.v("AWSENDER", "WPSClientExt::"+ " OnStartPlayImage");
		super.OnStartPlayImage(pucSplit);
	}
	
	@Override
	public void OnStopPlayImage(byte pucSplit) 
	{
		Log.v("AWSENDER", "WPSClientExt::"+ " OnStopPlayImage");
		super.OnStopPlayImage(pucSplit);
	}
	
	@Override
	synchronized 
	public void OnConnectClose() 
	{
		Log.v("AWSENDER", "WPSClientExt::"+ " OnConnectClose");
		// Closing or failing ends the monitor, so its timer cannot stop a later session that
		// reaches image play.
		StopAutoStopThread();
		super.OnConnectClose();
	}
	
	@Override
	synchronized 
	public void OnSendIBError() 
	{
		Log.v("AWSENDER", "WPSClientExt::"+ " OnSendIBError");
		StopAutoStopThread();
		super.OnSendIBError();
	}
	
	@Override
	synchronized 
	public void OnCapEngineError(int errorCode)
	{
		Log.v("AWSENDER", "WPSClientExt::"+ " OnCapEngineError");
		StopAutoStopThread();
		super.OnCapEngineError(errorCode);
	}
}
