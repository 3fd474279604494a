/*
 * Declares the decoder contract. Callers init, decode H.264 or JPEG frames into a caller-supplied
 * byte array, then release. A debug flag is shared here, and subclasses read it to turn on timing
 * logs.
 */
package com.telverel.decoder;

import java.nio.ByteBuffer;

public abstract class AbsDecoder
{
	private boolean			mDebug				= false;
	
	public void setDebug(boolean debug)
	{
		mDebug = debug;
	}
	
	public boolean isDebug()
	{
		return mDebug;
	}
	
	public abstract boolean init();
	public abstract boolean isInit();
	public abstract void release();
	
	public abstract int decodeH264(ByteBuffer encodeDataBuf, int nDataLen, int nWidth, int nHeight, byte[] decodeDataBuf, int rgbFmt, boolean bFirstIB);
	public abstract int decodeJPG(ByteBuffer encodeDataBuf, int nDataLen, int nWidth, int nHeight, byte[] decodeDataBuf, int rgbFmt, boolean bFirstIB);
	
}
