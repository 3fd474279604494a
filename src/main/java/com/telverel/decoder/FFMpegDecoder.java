/*
 * Sends H.264 and JPEG decoding straight to static native wrapper calls. init and release only
 * flip a Java-side flag, so isInit reports that flag and not any native state.
 */
package com.telverel.decoder;

import android.util.Log;

import com.telverel.receiverutil.Define;
import com.telverel.util.FFMpegUtilJniWrapper;

import java.nio.ByteBuffer;

public class FFMpegDecoder extends AbsDecoder
{
	private boolean			mIsInit	= false;
	
	@Override
	public boolean init()
	{
		mIsInit = true;
		return true;
	}
	
	@Override
	public int decodeH264(ByteBuffer encodeDataBuf, int nDataLen, int nWidth, int nHeight, byte[] decodeDataBuf, int rgbFmt, boolean bFirstIB)
	{
		// rgbFmt is passed through unchanged, and bFirstIB is not forwarded to the native call.
		return FFMpegUtilJniWrapper.DecodeH264(encodeDataBuf, nDataLen, nWidth, nHeight, decodeDataBuf, rgbFmt);
	}
	
	@Override
	public int decodeJPG(ByteBuffer encodeDataBuf, int nDataLen, int nWidth, int nHeight, byte[] decodeDataBuf, int rgbFmt, boolean bFirstIB)
	{
		long start = System.currentTimeMillis();
		int decodedLen;
		decodedLen = FFMpegUtilJniWrapper.DecodeJpeg(encodeDataBuf, nDataLen, nWidth, nHeight, decodeDataBuf, rgbFmt);
		// The elapsed milliseconds around the native call are logged only when the base-class
		// debug flag is set.
		if(isDebug())
			Log.i(Define.szLog, "FFMpegDecoder::decodeJPG " + nWidth + " * " + nHeight + " = " + (System.currentTimeMillis() - start));
		return decodedLen;
	}
	
	@Override
	public boolean isInit()
	{
		return mIsInit;
	}
	
	@Override
	public void release()
	{
		mIsInit = false;
	}
	
}
