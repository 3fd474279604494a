/*
 * Loads the native minilzo library when the class is first used and exposes its LZO compressor and
 * initializer as static native calls.
 */
package com.telverel.util;

import android.util.Log;

public class LzoJni {
	private final static String TAG = "AWSENDER";

	static {
		try
		{
			System.loadLibrary("minilzo");
			Log.i(TAG, "LzoJni:: load lzo");
		}catch(UnsatisfiedLinkError ULE)
		{
			Log.e(TAG,"LzoJni:: Unsatisfied Link Error: Failed to load library [lzo]!");
		}
    }  
	
	public static native int lzo1x_1_compress(byte[] in, int inlen, byte[] out, long[] outlen, byte[] wrkmem, int wrkmemsize);
	public static native int lzo_init();
}
