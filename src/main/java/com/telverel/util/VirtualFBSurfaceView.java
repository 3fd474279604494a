package com.telverel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telverel.wps.Global;

import java.io.ByteArrayOutputStream;

/**
 * Camera preview on the camera screen's surface that keeps the latest preview frame, so the
 * capture engine can send it as a JPEG or a bitmap. VirtualFBCamPre hands the preview buffers
 * back to the camera.
 */
public class VirtualFBSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback
{
    private static final String TAG = "VirtualFBSurfaceView";

    /**
     * The open camera and its parameters, shared with the focus manager and the camera screen.
     */
    public static Camera mCameraDevice = null;
    public static Camera.Parameters mParameters = null;

    private static VirtualFBSurfaceView sInstance = null;

    private final SurfaceView mTarget;
    private final int mCameraId;
    private final VirtualFBCamPre mCamPre = new VirtualFBCamPre();
    private byte[] mFrame = null;
    private int mFrameWidth = 0;
    private int mFrameHeight = 0;

    /**
     * Shows the preview on target's surface. The camera with id cameraId is opened when that
     * surface is ready, unless a camera is already open in mCameraDevice.
     */
    public VirtualFBSurfaceView(Context context, SurfaceView target, int cameraId)
    {
        super(context);
        mTarget = target;
        mCameraId = cameraId;
        sInstance = this;
        target.getHolder().addCallback(this);
        if (target.getHolder().getSurface() != null && target.getHolder().getSurface().isValid()) {
            surfaceCreated(target.getHolder());
        }
    }

    public static VirtualFBSurfaceView getInstance()
    {
        return sInstance;
    }

    @Override
    public SurfaceHolder getHolder()
    {
        return (mTarget != null) ? mTarget.getHolder() : super.getHolder();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        try {
            if (mCameraDevice == null) {
                mCameraDevice = Camera.open(mCameraId);
            }
            mParameters = mCameraDevice.getParameters();
            Camera.Size size = mParameters.getPreviewSize();
            synchronized (this) {
                mFrameWidth = size.width;
                mFrameHeight = size.height;
            }
            mCameraDevice.setPreviewDisplay(holder);
            mCamPre.setCamera(mCameraDevice);
            mCamPre.setWidth(size.width);
            mCamPre.setHeight(size.height);
            // Two buffers are queued; each frame returns one through onPreviewFrame.
            mCamPre.run();
            mCamPre.run();
            mCameraDevice.setPreviewCallbackWithBuffer(this);
            mCameraDevice.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "VirtualFBSurfaceView:: cannot start the preview " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (mCameraDevice != null) {
            mCameraDevice.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        synchronized (this) {
            if (mFrame == null || mFrame.length != data.length) {
                mFrame = new byte[data.length];
            }
            System.arraycopy(data, 0, mFrame, 0, data.length);
        }
        mCamPre.run();
    }

    /**
     * Stops the preview and releases the camera, so that it is free while the screen is away.
     */
    public void pause()
    {
        if (mCameraDevice != null) {
            mCameraDevice.setPreviewCallbackWithBuffer(null);
            mCameraDevice.stopPreview();
            mCameraDevice.release();
            mCameraDevice = null;
        }
    }

    public void free(SurfaceHolder holder)
    {
        holder.removeCallback(this);
        pause();
        mCamPre.free();
        synchronized (this) {
            mFrame = null;
        }
    }

    public synchronized int getPreviewFrameWidth()
    {
        return mFrameWidth;
    }

    public synchronized int getPreviewFrameHeight()
    {
        return mFrameHeight;
    }

    /**
     * Writes the latest preview frame into out as a JPEG and returns its length: 0 when no frame
     * has come yet, -1 when out is too small.
     */
    public int getJPEG(byte[] out)
    {
        Bitmap bm = getBitmap();
        if (bm == null) {
            return 0;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, Global.nQuality, jpeg);
        bm.recycle();
        if (jpeg.size() > out.length) {
            return -1;
        }
        System.arraycopy(jpeg.toByteArray(), 0, out, 0, jpeg.size());
        return jpeg.size();
    }

    /**
     * The latest preview frame (NV21) as an ARGB_8888 bitmap the caller owns, or null before the
     * first frame.
     */
    public synchronized Bitmap getBitmap()
    {
        if (mFrame == null) {
            return null;
        }
        int w = mFrameWidth;
        int h = mFrameHeight;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int yy = mFrame[y * w + x] & 0xFF;
                int uv = w * h + (y >> 1) * w + (x & ~1);
                int v = (mFrame[uv] & 0xFF) - 128;
                int u = (mFrame[uv + 1] & 0xFF) - 128;
                int r = Math.max(0, Math.min(255, yy + (1436 * v >> 10)));
                int g = Math.max(0, Math.min(255, yy - ((352 * u + 731 * v) >> 10)));
                int b = Math.max(0, Math.min(255, yy + (1815 * u >> 10)));
                argb[y * w + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }
}
