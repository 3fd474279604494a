/*
 * Copies a View's drawing cache into a reusable direct ByteBuffer as RGBA 8888 pixels, optionally
 * converted in place to 565. Callers set the view and the target size, then call run, either
 * directly or by posting the monitor to a Handler, and read the result through getter. run holds
 * the object's monitor while capturing and calls notifyAll when it finishes with a view, which is
 * what CapturedImage in VirtualFBImpl waits for. The target width and height are static and so are
 * shared by all monitors.
 */
package com.telverel.util;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class VirtualFBMonitor implements Runnable
{
    private final static String TAG = "VirtualFBMonitor";

    private ByteBuffer mBuffer;
    private Object mObject;

    /**
     * Guards mObject against being swapped during a capture; setContentView and run skip their
     * work when tryLock fails instead of blocking.
     */
    private final ReentrantLock mLock = new ReentrantLock();

    /**
     * Static, so a size set through any monitor is the size every monitor scales to.
     */
    private static int mWidth = 0;
    private static int mHeight = 0;

    int counter = 0;

    public void setWidth(int width)
    {
        Log.i("AWSENDER", "VirtualFBMonitor::setWidth = " + width);
        if(mWidth != width)
            Log.d(TAG, "width " + width);

        mWidth = width;
    }

    public void setHeight(int height)
    {
        Log.i("AWSENDER", "VirtualFBMonitor::setHeight = " + height);
        if(mHeight != height)
            Log.d(TAG, "height " + height);

        mHeight = height;
    }

    public static int getWidth()
    {
        Log.i("AWSENDER", "VirtualFBMonitor::getWidth = " + mWidth);
        return mWidth;
    }

    public static int getHeight()
    {
        Log.i("AWSENDER", "VirtualFBMonitor::getHeight = " + mHeight);
        return mHeight;
    }

    /**
     * The lock is new and not yet shared, so tryLock succeeds here and obj is always stored.
     */
    public VirtualFBMonitor (Object obj)
    {
        if(mLock.tryLock())
        {
            Log.d("AWSENDER", "VirtualFBMonitor: mObject is : [" + mObject + "]");
            mObject = null;
            mObject = obj;
            Log.d("AWSENDER", "VirtualFBMonitor: mObject is : [" + mObject + "]");
            mLock.unlock();
        }
    }

    public synchronized  void setContentView(Object obj)
    {
        if(mLock.tryLock())
        {
            Log.d(TAG, "The caching object [" + obj + "] is set to null, do this to reduce the number of references");
            mObject = null;
            mObject = obj;
            mLock.unlock();
        }
    }

    /**
     * Synchronized, so it cannot return while run is filling the buffer.
     */
    public synchronized ByteBuffer getter()
    {
        Log.d(TAG, "get buffer: " + mBuffer);
        return mBuffer;
    }

    /**
     * A buffer with zero capacity is kept; any other is dropped so the next run allocates again.
     */
    public synchronized void freeByteBuffer()
    {
        mObject = null;
        if(mBuffer != null)
        {
            if(mBuffer.capacity() > 0)
            {
                Log.d(TAG, "The destination buffer is marked as being recyclable");
                mBuffer.clear();
                mBuffer = null;
            }
        }
    }

    @Override
    public void run()
    {

        Log.d("AWSENDER", "run(): Thread number : " + Thread.currentThread());
        synchronized (this)
        {
            // When tryLock fails, nothing is captured and no notifyAll is sent, so a waiting
            // caller returns only on its timeout; the same holds when no view is set.
            if(mLock.tryLock())
            {
                if(mObject == null)
                {
                    Log.d("AWSENDER", "VirtualFBMonitor:: View is null");
                    mLock.unlock();
                }
                else
                {
                    // The cache is turned on for this capture only and is disabled and destroyed
                    // at the end, so every run renders the view afresh.
                    if (!((View) mObject).isDrawingCacheEnabled())
                        ((View) mObject).setDrawingCacheEnabled(true);
                    Bitmap bitmap = null;
                    try
                    {
                        bitmap = ((View) mObject).getDrawingCache();

                        if (bitmap != null)
                        {
                            // Bytes per pixel from the row size; only 4-byte caches are copied,
                            // and any other leaves the buffer as it was.
                            final int BPP = bitmap.getRowBytes() / bitmap.getWidth();
                            if (BPP == 4)
                            {
                                // Scales to the shared target size; for example, 720 x 1280 needs
                                // 720 * 1280 * 4 = 3,686,400 bytes.
                                bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);

                                // A large enough buffer is reused as is; a smaller or missing one
                                // is replaced by a direct buffer of exactly the needed size.
                                if(mBuffer == null || mBuffer.capacity() < (mWidth * mHeight * 4))
                                {
                                    if(mBuffer != null && mBuffer.capacity() > 0)
                                    {
                                        Log.d(TAG, "The buffer: [" + mBuffer + "] is marked as being recyclable");
                                        mBuffer.clear();
                                        mBuffer = null;
                                    }

                                    Log.d(TAG, "allocate a direct buffer: " + mBuffer);
                                    mBuffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
                                }

                                // The limit fixes how many bytes the copy writes and what a reader
                                // sees, even when the buffer is larger from an earlier size.
                                mBuffer.limit(mWidth * mHeight * 4);

                                mBuffer.rewind();

                                bitmap.copyPixelsToBuffer(mBuffer);

                                if (VirtualFBImpl.m_format == VirtualFBImpl.HAL_PIXEL_FORMAT_RGB_565)
                                {
                                    // Converts in place, passing the buffer as an array or as a
                                    // direct buffer depending on its kind. The limit then shrinks
                                    // to 2 bytes per pixel (1,843,200 for 720 x 1280) and the
                                    // position returns to 0, whereas the RGBA path leaves the
                                    // position after the data.
                                    ImageUtilJni.RGBA8888ToBGR565(mBuffer.isDirect() ? null : mBuffer.array(),
                                            mBuffer.isDirect() ? mBuffer : null , bitmap.getWidth(), bitmap.getHeight());
                                    mBuffer.limit(mWidth * mHeight * 2);
                                    mBuffer.rewind();
                                }
                            }
                        } else
                        {
                            Log.w("AWSENDER", "VirtualFBMonitor:: getDrawingCache() return null");
                        }

                        // A null cache makes this throw, which the catch below absorbs, so cache
                        // cleanup, notifyAll and unlock still run.
                        bitmap.recycle();
                    } catch (OutOfMemoryError e)
                    {
                        Log.e("AWSENDER", "VirtualFBMonitor:: " + e);
                    } catch (Exception e)
                    {
                        Log.e("AWSENDER", "VirtualFBMonitor:: " + e);
                    }

                    ((View) mObject).setDrawingCacheEnabled(false);
                    ((View) mObject).destroyDrawingCache();

                    // Wakes any thread waiting on this monitor, such as CapturedImage, once the
                    // buffer is filled.
                    notifyAll();
                    mLock.unlock();
                }
            }
        }
    }
}
