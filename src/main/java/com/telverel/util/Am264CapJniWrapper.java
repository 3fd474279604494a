/*
 * Static JNI bridge to native capture code. Loading its class loads two native libraries and logs
 * a link failure instead of throwing. The native methods cover init, audio setup, video start and
 * stop, and reading captured frames and audio. JavaInit and JavaDeInit wrap Init and DeInit with
 * the isInited flag, so each native call runs once per cycle.
 */
package com.telverel.util;

import android.util.Log;

import java.nio.ByteBuffer;

public class Am264CapJniWrapper {

	/* static constructor */
	static {

		try {
			System.loadLibrary("TsDisplay");
			System.loadLibrary("am264cap");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("AWSENDER", "Am264CapJniWrapper:: Unsatisfied Link Error: Failed to load library [am264cap]!");
		}
		isInited = false;
	}
	
	/* native functions */
	public static native int Init(int nWidth , int nHeight);
	public static native int DeInit();
	public static native int AudioInit();
	public static native int AudioDeInit();	
	public static native int VideoStart();
	public static native int VideoStop();
	public static native int GetCap(ByteBuffer outbuf);	
	public static native int AudioRead(byte[] outAudiobuf);
	
	/* additional wrappers */
	public static boolean isInited;
	public static int JavaInit(int nWidth , int nHeight)
	{
		// Returns 0 without calling native code when already initialised.
		int ret =0 ;
		if (false == isInited)
		{
			ret = Init(nWidth , nHeight) ;
			// Set whatever Init returns, so a failed Init is not retried until JavaDeInit runs.
			isInited = true;
		}
		
		return ret;	
	}
		
	public static int JavaDeInit()
	{
		int ret=0 ;
		if (isInited)
		{
			ret=  DeInit();
			isInited = false;
		}			
		return ret;
	}
}
