/*
 * Java side of a native document library. The library is loaded once when the class initialises.
 * The class declares native calls for document loading, thumbnail generation and pixel conversion.
 * Its callback methods only log or do nothing, and subclasses can override them.
 */
package com.telverel.wifidocutil;

import android.util.Log;

public class PicselJniWrapper
{
	static
	{
		try
		{
			System.loadLibrary("docgenerator-casio");
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e("AWSENDER", "UtilityJniWrapper:: Unsatisfied Link Error: Failed to load library [docgenerator]!");
		}
	}
	
	public native void NoMask(byte[] lpInPlantNoico, int nWidth, int nHeight, int nOffectL, int nOffectH, int nDrawL, int nDrawH, int nColor);
	
	public native void BGR565ToBGRA8888(byte[] pBuf, int Stride, int Height);
	
	/**
	 * Synchronized, so on one instance only one thread at a time is inside thumbnail generation.
	 */
	public synchronized native int picselGenThumb(int FileId, int nWidth, int nHeight, int out, int nMode, String SavePath, boolean Cache);
	
	public native int stopThumbnailGeneration();
	
	public native int getPicselState();
	
	public native int picselDocumentLoad(String filePath, String mimeType);
	
	public native void picselFinalise();
	
	public static final int	STATE_PICSEL_GENING			= 0;
	public static final int	STATE_PICSEL_GENDONE		= 1;
	public static final int	STATE_PICSEL_STANDBY		= 2;
	public static final int	STATE_PICSEL_DOCLOADING		= 3;
	public static final int	STATE_PICSEL_DOCLOADDONE	= 4;
	
	/**
	 * Starts at STATE_PICSEL_STANDBY, and nothing in this class changes it.
	 */
	public int				PicselState					= STATE_PICSEL_STANDBY;
	
	/**
	 * Called when generate thumb done.
	 * 
	 * @param FullName
	 *            Thumb path
	 * @param Page
	 *            Page number
	 * @param result
	 *            result
	 */
	public void onThumbDone(String FullName, int Page, int result)
	{
	}
	
	public void onDocumentLoadDone(String dataSource, int result)
	{
		Log.i("AWSENDER", "PicselJniWrapper::onDocumentLoadDone MIME Type = " + dataSource + " result = " + result);
	}
	
	public void onDocumentError(int error)
	{
		Log.e("AWSENDER", "PicselJniWrapper::onDocumentError result = " + error);
	}
	
	public int	PageNum	= 0;
	
	public void setCallGalleryRefresh(int _PageNum)
	{
		this.PageNum = _PageNum;
	}
}
