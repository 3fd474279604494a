/*
 * Wraps one reusable Bitmap with two flags, available and rendering, that callers set to
 * coordinate writing and drawing. Creating a new bitmap recycles the old one and resets both
 * flags.
 */
package com.telverel.receiverutil;

import android.graphics.Bitmap;
import android.util.Log;

public class BitmapHolder
{
	private Bitmap mBitmap = null;
	private boolean mAvailable = true;
	private boolean	mRendering	= false;
	
	BitmapHolder()
	{
		mAvailable = true;
	}

	public void createBitmap(int nWidth, int nHeight, Bitmap.Config config)
	{
		Log.i(Define.szLog, "BitmapHolder::createBitmap ");
		if (mBitmap != null)
			mBitmap.recycle();

		mBitmap = null;
		mBitmap = Bitmap.createBitmap(nWidth, nHeight, config);
		mBitmap.setHasAlpha(false);
		mAvailable = true;
		mRendering = false;
	}

	public void freeBitmap()
	{
		// The reference is kept, so getBitmap returns the recycled bitmap until createBitmap runs
		// again.
		if (mBitmap != null)
			mBitmap.recycle();
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	public boolean isAvailable()
	{
		return mAvailable;
	}
	
	public void setAvailable(boolean available)
	{
		mAvailable = available;
	}

	public boolean isRendering()
	{
		return mRendering;
	}
	
	public void setRendering(boolean rendering)
	{
		mRendering = rendering;
	}
}
