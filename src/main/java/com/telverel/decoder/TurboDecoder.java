/*
 * Decodes JPEG frames through a native turbo JPEG wrapper. Its setup takes the NEON support value
 * reported by a separate native check. H.264 is not handled and returns 0. init must succeed
 * before decodeJPG, and release only clears the Java flag.
 */
package com.telverel.decoder;

import android.util.Log;

import com.telverel.receiverutil.CheckNeonJniWrapper;
import com.telverel.receiverutil.Define;
import com.telverel.util.TurboJpegDecodeJNIWrapper;

import java.nio.ByteBuffer;

public class TurboDecoder extends AbsDecoder
{
	boolean			mIsInit	= false;
	
	@Override
	public boolean init()
	{
		boolean result = false;
		// Native state is torn down first so init can run again. A nonzero init result leaves
		// mIsInit false.
		TurboJpegDecodeJNIWrapper.TurboJpegUnInit();
		mIsInit = false;
		int ret = TurboJpegDecodeJNIWrapper.TurboJpegInit(CheckNeonJniWrapper.IsNeonSupport());
		if(ret == 0)
		{
			result = true;
			mIsInit = true;
		}			
		return result;
	}
	
	@Override
	public int decodeH264(ByteBuffer encodeDataBuf, int nDataLen, int nWidth, int nHeight, byte[] decodeDataBuf, int rgbFmt, boolean bFirstIB)
	{
		return 0;
	}
	
	@Override
	public int decodeJPG(ByteBuffer encodeDataBuf, int nDataLen, int nWidth, int nHeight, byte[] decodeDataBuf, int rgbFmt, boolean bFirstIB)
	{
		long start = System.currentTimeMillis();
		// An rgbFmt of 0 selects BGR565 output. Any other value, for example 1, selects RGBA.
		int decodedLen = TurboJpegDecodeJNIWrapper.TurboJpegDecode(encodeDataBuf, nDataLen, nWidth, nHeight, decodeDataBuf, (rgbFmt == 0 ? TurboJpegDecodeJNIWrapper.RGBFMT.BGR565 : TurboJpegDecodeJNIWrapper.RGBFMT.RGBA));		
		if(isDebug())
			Log.i(Define.szLog, "TurboDecoder::decodeJPG " + nWidth + " * " + nHeight + " decode time = " + (System.currentTimeMillis() - start));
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
		// Native teardown is left to the TurboJpegUnInit call that opens the next init.
		mIsInit = false;
	}
	
}
