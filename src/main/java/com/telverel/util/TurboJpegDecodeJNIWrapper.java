/*
 * Loads the jpeg-turbo based native libraries and declares static native calls for JPEG decoding
 * and for YUV and RGB conversion, along with integer codes for pixel layouts.
 */
package com.telverel.util;

import android.util.Log;

import com.telverel.receiverutil.Define;

import java.nio.ByteBuffer;

public class TurboJpegDecodeJNIWrapper {
    
	static {
		// Each library is loaded in its own try block, so a missing one is logged and the rest are
		// still attempted. A native call whose library failed to load throws UnsatisfiedLinkError
		// when it is invoked.
		try{
			System.loadLibrary("jpeg-turbo-neon");
		}catch(UnsatisfiedLinkError ULE)
		{
			Log.e(Define.szLog,"Unsatisfied Link Error: Failed to load library [jpeg-turbo-neon]!");
		}
		
		try{
			System.loadLibrary("jpeg-turbo");
		}catch(UnsatisfiedLinkError ULE)
		{
			Log.e(Define.szLog,"Unsatisfied Link Error: Failed to load library [jpeg-turbo]!");
		}
		
		try{
			System.loadLibrary("tjdecode");
		}catch(UnsatisfiedLinkError ULE)
		{
			Log.e(Define.szLog,"Unsatisfied Link Error: Failed to load library [tjdecode]!");
		}
		
		try{
			System.loadLibrary("turbodecode");
		}catch(UnsatisfiedLinkError ULE)
		{
			Log.e(Define.szLog,"Unsatisfied Link Error: Failed to load library [turbodecode]!");
		}
		
    } 
	
	/**
	 * Integer codes for pixel layouts, passed to the native calls as plain ints.
	 */
	public static class RGBFMT {
        public static int RGB565   = 0;
        public static int BGR565   = 1;
        public static int RGBA     = 2;
        public static int BGRA     = 3;
        public static int ARGB     = 4;
        public static int ABGR     = 5;
    }
	
	public static class YUVFMT {
        public static int YV12   = 0;
        public static int YV16   = 1;
        public static int NV12   = 2;
        public static int NV21   = 3;
    }

	
	public static native int TurboJpegInit(int dummy);
	public static native int TurboJpegUnInit();
	public static native int TurboJpegDecode(ByteBuffer dataIn, int nLen, int width, int height, byte[] dataOut, int nLenOut);
	public static native int TurboJpegJPGToYUV(ByteBuffer dataIn, int nLen, int fmt, int dummy);
	public static native int TurboJpegYUVToRGB(byte[] dataOut, int fmt);
}
