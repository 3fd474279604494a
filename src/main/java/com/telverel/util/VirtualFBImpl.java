/*
 * Captures the pixels of an Android View as a raw frame buffer and reports its size, format and
 * stride. A resource object set through SetResource is shared with one static VirtualFBMonitor.
 * GetWidth and GetHeight derive the frame size from that object and push it into the monitor.
 * CapturedImage runs the monitor on the main thread and hands back its buffer, while saveView and
 * saveSendingView turn a captured buffer into a Bitmap in RGB 565 or ARGB 8888 according to
 * m_format. All configuration is held in static fields, so every instance shares it.
 */
package com.telverel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class VirtualFBImpl implements VirtualFBBase
{
    /**
     * Format codes accepted by SetFormat; m_format is compared against them to pick bytes per
     * pixel and the Bitmap config.
     */
    public static final int HAL_PIXEL_FORMAT_RGB_565 = 0;
    public static final int HAL_PIXEL_FORMAT_RGBA_8888 = 2;
    public static final int HAL_PIXEL_FORMAT_BGRA_8888 = 3;

    private static final int Mode_Get_Drawing_View = 0;

    private static int m_width = 0;
    private static int m_height = 0;
    private static float m_viewscalefactor = 1.0f;
    /**
     * Public so VirtualFBMonitor.run can read it and convert its RGBA capture to 565 when this
     * equals HAL_PIXEL_FORMAT_RGB_565.
     */
    public static int m_format = 0;
    private static int m_stride = 0;
    private static int m_mode = 0;

    /**
     * Bound to the main looper so CapturedImage can make the monitor read the view's drawing cache
     * on the UI thread.
     */
    private static Handler m_handler = new Handler(Looper.getMainLooper());
    private static VirtualFBImpl mVirtualFBImpl = new VirtualFBImpl();
    /**
     * Shared capture monitor; it starts with no view and receives one through SetResource or init.
     */
    private static VirtualFBMonitor mVirtualFBMonitor = new VirtualFBMonitor(null);

    private static String m_sPackagePath = null;

    private static Object mObject = null;

    public static VirtualFBImpl getInstance()
    {
        return mVirtualFBImpl;
    }

    /**
     * Mode_Get_Drawing_View is the only case, and it hands the resource to the shared monitor.
     */
    private void init(Object object)
    {
        switch (m_mode)
        {
        case Mode_Get_Drawing_View:
            mVirtualFBMonitor.setContentView(object);
        }
    }

    /**
     * Sends the package path to the native side first; init runs only when a resource was already
     * stored by SetResource.
     */
    public VirtualFBImpl()
    {
        GetPackageName();
        if(mObject != null)
        {
            m_mode = Mode_Get_Drawing_View;
            init(mObject);
        }
    }

    public synchronized void SetWidth(int Width)
    {
        m_width = Width;
    }

    public synchronized void SetHeight(int Height)
    {
        m_height = Height;
    }

    public synchronized void SetScaleFactor(float ViewScaleFactor)
    {
        m_viewscalefactor = ViewScaleFactor;
    }

    public synchronized void SetFormat(int Format)
    {
        m_format = Format;
    }

    /**
     * Also updates the shared monitor, so the next capture, size query and stride all use this
     * object.
     */
    public synchronized void SetResource(Object object)
    {
        mObject = object;
        mVirtualFBMonitor.setContentView(object);
    }

    /**
     * Turns the runtime class name into slash form. For example, "com.telverel.util.VirtualFBImpl"
     * becomes "com/telverel/util/VirtualFBImpl".
     */
    private synchronized void SetPackageName()
    {
        m_sPackagePath = super.getClass().getName();
        m_sPackagePath = m_sPackagePath.replace(".", "/");
    }

    /**
     * A SurfaceView is checked before View because it is also a View; its width comes from the
     * preview frame, and the monitor is not updated.
     */
    protected int GetWidth()
    {
        if(mObject != null)
        {
            if(mObject instanceof SurfaceView)
            {
                m_width = VirtualFBSurfaceView.getInstance().getPreviewFrameWidth();
            }
            else if(mObject instanceof View)
            {
                // Scaled width rounded down to a multiple of 16: a 1080 px view at scale 0.5 gives
                // 540, and 540 & ~15 is 528. The monitor gets the same value so its scaled copy
                // matches.
                m_width = (int) ((((View)mObject).getWidth() * m_viewscalefactor)) & (~0xf);
                mVirtualFBMonitor.setWidth(m_width);
            }
        }

        return m_width;
    }

    protected int GetHeight()
    {
        if(mObject != null)
        {
            if(mObject instanceof SurfaceView)
            {
                m_height = VirtualFBSurfaceView.getInstance().getPreviewFrameHeight();
            }
            else if(mObject instanceof View)
            {
                // Same rounding as the width: a 1000 px tall view at scale 1.0 gives 992.
                m_height = (int) ((((View)mObject).getHeight() * m_viewscalefactor)) & (~0xf);
                mVirtualFBMonitor.setHeight(m_height);
            }
        }

        return m_height;
    }

    protected int GetFormat()
    {
        return m_format;
    }


    /**
     * Uses the scaled view width rounded down to a multiple of 16, as GetWidth() does. For
     * example, a 720 px wide view at scale 1.0 in RGBA 8888 gives 2880. An unknown format or a
     * non-View resource keeps the previous stride.
     */
    protected int GetStride()
    {
        if(mObject instanceof View)
        {
            int w = (int) ((((View)mObject).getWidth() * m_viewscalefactor)) & (~0xf);
            if(m_format == HAL_PIXEL_FORMAT_RGBA_8888)
                m_stride = w * 4;
            else if(m_format == HAL_PIXEL_FORMAT_BGRA_8888)
                m_stride = w * 4;
            else if(m_format == HAL_PIXEL_FORMAT_RGB_565)
                m_stride = w * 2;
        }

        return m_stride;
    }

    /**
     * The argument is not read; the stored resource is cast to View.
     */
    protected View GetResource(View object)
    {
        return (View) mObject;
    }


    /**
     * Also pushes the slash-form class name to FbJni, so each call, including the one in the
     * constructor, updates the native side.
     */
    protected String GetPackageName()
    {
        SetPackageName();
        FbJni.getPackageName(m_sPackagePath);
        return m_sPackagePath;
    }

    /**
     * Captures v synchronously on the calling thread with a private monitor, leaving the shared
     * monitor untouched except for its static size. Returns null for a null view or when the
     * capture or copy throws.
     */
    public Bitmap saveView(Context context, View v)
    {
        Bitmap bitmap = null;

        Log.d("AWSENDER", "saveView" + (Thread.currentThread().getName()));

        if(v != null)
        {
            int view_width = v.getWidth();
            int view_height = v.getHeight();

            Log.d("AWSENDER", "view widht= " + view_width + " view height= " + view_height);
            // Resets the shared scale factor to 1, which also affects later GetWidth, GetHeight
            // and GetStride results.
            m_viewscalefactor = 1.0f;
            VirtualFBMonitor vfbm = new VirtualFBMonitor(v);
            // The monitor's width and height are static, so this sets the size used by every
            // monitor and by saveSendingView.
            vfbm.setWidth(view_width);
            vfbm.setHeight(view_height);
            // run() locks the same object again, which Java monitors allow on one thread.
            synchronized(vfbm)
            {
                vfbm.run();
                try
                {
                    ByteBuffer buffer = vfbm.getter();
                    Config mConfig = null;

                    if(m_format == HAL_PIXEL_FORMAT_RGB_565)
                        mConfig = Config.RGB_565;
                    else
                        mConfig = Config.ARGB_8888;

                    bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), mConfig);
                    Log.d("AWSENDER", "buffer = [" + ( buffer == null ? null : buffer.capacity() + "]"));
                    Log.d("AWSENDER", "bitmap = [" + ( bitmap == null ? null : (bitmap.getHeight() * bitmap.getRowBytes()) + "]"));
                    // The RGBA capture leaves the position at the end of the data, so the buffer
                    // must be rewound before the bitmap reads it.
                    buffer.rewind();
                    bitmap.copyPixelsFromBuffer(buffer);

                } catch (OutOfMemoryError e)
                {
                    Log.e("AWSENDER", "Failed to write data " + e);
                    bitmap = null;
                } catch (Exception e)
                {
                    Log.e("AWSENDER", "Failed to write data " + e);
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }

    private Bitmap mCachedSendingBitmap;
    /**
     * Prefers the shared monitor's last capture and captures v on the spot only when none exists.
     * The bitmap size comes from the monitor's static width and height, not from v, and the result
     * is kept in mCachedSendingBitmap. With no buffer at all, the bitmap is returned without any
     * pixels copied.
     */
    public Bitmap saveSendingView(Context context, View v)
    {
        Log.d("AWSENDER", "saveSendingView");

        ByteBuffer buffer = mVirtualFBMonitor.getter();
        if(buffer == null)
        {
            VirtualFBMonitor vfbm = new VirtualFBMonitor(v);
            vfbm.setWidth(v.getWidth());
            vfbm.setHeight(v.getHeight());
            vfbm.run();
            buffer = vfbm.getter();
        }

        Config mConfig = null;
        if(m_format == HAL_PIXEL_FORMAT_RGB_565)
            mConfig = Config.RGB_565;
        else
            mConfig = Config.ARGB_8888;

        mCachedSendingBitmap = Bitmap.createBitmap(VirtualFBMonitor.getWidth(), VirtualFBMonitor.getHeight(), mConfig);
        Log.d("AWSENDER", "buffer = [" + ( buffer == null ? null : buffer.capacity() + "]"));
        Log.d("AWSENDER", "bitmap = [" + ( mCachedSendingBitmap == null ? null : (mCachedSendingBitmap.getHeight() * mCachedSendingBitmap.getRowBytes()) + "]"));
        if(buffer != null)
        {
            buffer.rewind();
            mCachedSendingBitmap.copyPixelsFromBuffer(buffer);
            // clear only resets position and limit; the bytes stay for the next reader.
            buffer.clear();
        }
        return mCachedSendingBitmap;
    }

    /**
     * Writes b as JPEG at quality 85 and then recycles it, so the caller must not use b
     * afterwards. Errors are printed, and the stream close is attempted either way.
     */
    private void writeFile(Context context, Bitmap b, String NomeDoArquivo)
    {
        FileOutputStream out = null;
        if(b == null)
            Log.e("AWSENDER", "Cannot save this bitmap because this bitmap is null");
        else
        {
            Log.d("AWSENDER", "path: " + NomeDoArquivo);
            try
            {
                out = new FileOutputStream(NomeDoArquivo);
                b.compress(Bitmap.CompressFormat.JPEG, 85, out);
                b.recycle();
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally
            {
                try
                {
                    out.close();
                } catch (Exception e)
                {
                }

            }
        }
    }

    /**
     * Drops the resource and the monitor's view and buffer; afterwards CapturedImage returns null
     * until SetResource is called again.
     */
    public void free()
    {
        Log.d("AWSENDER", "VirtualFBImpl:: free");
        mObject = null;
        mVirtualFBMonitor.freeByteBuffer();
        System.gc();
    }

    /**
     * Returns null unless the resource is a View.
     */
    public ByteBuffer CapturedImage()
    {
        ByteBuffer buffer =  null;

        {
            if (mObject instanceof View)
            {
                // The lock is held while posting, so the main thread's run blocks on the same
                // monitor until wait releases it, and its notifyAll cannot be missed. If nothing
                // notifies within 2000 ms, the wait ends and the buffer from an earlier capture,
                // or null, is returned. When called from the main thread, the posted run cannot
                // start before that timeout.
                synchronized (mVirtualFBMonitor)
                {
                    {
                        m_handler.post(mVirtualFBMonitor);
                        try
                        {
                            mVirtualFBMonitor.wait(2000);
                        } catch (InterruptedException e)
                        {
                            Log.e("AWSENDER", "VirtualFBImpl:: " + e);
                        }
                    }
                }
                buffer = mVirtualFBMonitor.getter();
            }
        }
        return buffer;
    }
}
