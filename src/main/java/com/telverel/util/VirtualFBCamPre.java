/*
 * Supplies preview callback buffers to a camera, one per run, alternating between two byte arrays
 * each sized for one preview frame. setCamera, setWidth and setHeight must be called before run,
 * because run reads the cached parameters and dimensions. run is synchronized and calls notify on
 * this object at the end, so a thread waiting on it wakes once a buffer has been queued. free
 * drops both arrays.
 */
package com.telverel.util;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

public class VirtualFBCamPre implements Runnable
{
	private static final String TAG = "CAM_Preview";
	private Camera.Parameters mParameters;
	private byte[] frame;
	private byte[] frame1;
	private int bufferIndex = 0;
	private Camera mCameraDevice;
	private int mFrameWidth;
	private int mFrameHeight;
	private int mFrameBufferSize;
	/**
	 * -1 means not yet known; the preview format is read from the parameters on the first run and
	 * kept after that.
	 */
	private int imgformat = -1;
	
	public VirtualFBCamPre()
	{
	}
	
	public void setCamera(Camera camera)
	{
		Log.d(TAG,"camera id: "+camera);
		if (camera == null)
	    {
	    	throw new NullPointerException("The camera device cannot be null.");
	    }
	            
	    try 
	    {
	    	mCameraDevice = camera;
	        // Parameters are read once here, and run relies on this copy.
	        mParameters = mCameraDevice.getParameters();
	    }catch(Exception ex)
	    {
	    	throw new RuntimeException("Cannot read the camera parameters.", ex);
	    }
	}
	
	public void setWidth(int width)
    {
		if (width <=0)
	    {
	    	throw new NullPointerException("The width cannot be less then or equal to zero");
	    }
	    
	    mFrameWidth = width;
	    Log.d(TAG, "frame buffer width= " + mFrameWidth);
    }

	public void setHeight(int height)
    {
		if (height <=0)
	    {
	    	throw new NullPointerException("The height cannot be less then or equal to zero");
	    }
	    
	    mFrameHeight = height;
	    Log.d(TAG, "frame buffer height= " + mFrameHeight);
    }
	public void free()
	{
		frame=null;
		frame1=null;
		System.gc();
		Log.d(TAG, "free the preview frame buffers");
	}
	public void run ()
	{
		synchronized (this)
		{
			if (mParameters == null)
			{
				throw new NullPointerException("The camera parameters cannot be null.");
            }
			
			if(imgformat == -1)
			{
				imgformat = mParameters.getPreviewFormat();
			}
			
			int bitsperpixel = ImageFormat.getBitsPerPixel(imgformat);
			int bytesPerPixel = bitsperpixel/8;
			// Example: NV21 is 12 bits per pixel, so 640x480 gives 640*480*12/8 = 460800 bytes.
			mFrameBufferSize = mFrameWidth * mFrameHeight * bitsperpixel / 8;
			
			// The arrays are reused across runs and reallocated only when the frame size changes.
			if (frame == null || frame.length == 0) {
				frame = new byte[mFrameBufferSize];
			} else if (mFrameBufferSize != frame.length) {
	    		frame = null;
				frame = new byte[mFrameBufferSize];
			}
			if (frame1 == null || frame1.length == 0) {
				frame1 = new byte[mFrameBufferSize];
			} else if (mFrameBufferSize != frame1.length) {
    			frame1 = null;
				frame1 = new byte[mFrameBufferSize];
			}

            Log.i("AWSENDER", "VirtualFBCamPre:: mFrameBufferSize = " + mFrameBufferSize);

            // alternate between the two preview buffers
            try {
    			// bufferIndex flips on each run, so successive calls queue frame, frame1, frame
    			// and so on.
    			if (bufferIndex == 0){
    				bufferIndex = 1;
    				mCameraDevice.addCallbackBuffer(frame);
    			} else if (bufferIndex == 1){
    				bufferIndex = 0;
    				mCameraDevice.addCallbackBuffer(frame1);
    			}
            }catch(NullPointerException npE) {
				// A NullPointerException here is taken to mean the camera was released, so both
				// buffers are dropped.
				frame=null;
				frame1=null;
				System.gc();
            	Log.e(TAG,"VirtualFBCamPre:: mCamera had been released"+npE);
            }
            notify();
		}
	}
}
