package com.telverel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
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
        byte[] jpeg = compressFrame();
        if (jpeg == null) {
            return 0;
        }
        if (jpeg.length > out.length) {
            return -1;
        }
        System.arraycopy(jpeg, 0, out, 0, jpeg.length);
        return jpeg.length;
    }

    /**
     * The latest preview frame as an ARGB_8888 bitmap the caller owns, or null before the first
     * frame.
     */
    public Bitmap getBitmap()
    {
        byte[] jpeg = compressFrame();
        if (jpeg == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
    }

    private synchronized byte[] compressFrame()
    {
        if (mFrame == null) {
            return null;
        }
        YuvImage yuv = new YuvImage(mFrame, ImageFormat.NV21, mFrameWidth, mFrameHeight, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuv.compressToJpeg(new Rect(0, 0, mFrameWidth, mFrameHeight), Global.nQuality, out);
        return out.toByteArray();
    }
}
