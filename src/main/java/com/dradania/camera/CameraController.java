package com.dradania.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.telverel.util.VirtualFBSurfaceView;
import com.dradania.cassist.Storage;
import com.dradania.cassist.UIUtils;

import java.util.Collections;
import java.util.List;

/**
 * Drives the camera the camera screen previews through VirtualFBSurfaceView: which camera is
 * open, its flash, focus on a tap, and taking photos into the camera folder.
 */
public class CameraController implements ICameraController {
	private static final String TAG = "CameraController";
	private static final String[] FLASH_MODES = { Camera.Parameters.FLASH_MODE_AUTO,
			Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF };

	public interface OnShutterListener {
		/** Called with the path of each photo once it is saved. */
		public void onFinished(String filepath);
	}

	private static CameraController sInstance = null;

	private Activity mActivity;
	private VirtualFBSurfaceView mSurfaceView;
	private ImageView mThumbnail;
	private OnShutterListener mOnShutterListener;
	private int mCameraId = Math.max(0, facingCamera(Camera.CameraInfo.CAMERA_FACING_BACK));
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;

	private CameraController() {
	}

	public static synchronized CameraController getInstance() {
		if (sInstance == null) {
			sInstance = new CameraController();
		}
		return sInstance;
	}

	/** Opens this controller's camera for surfaceView, unless one is open; photos show in thumbnail. */
	public void init(Activity activity, VirtualFBSurfaceView surfaceView, ImageView thumbnail) {
		mActivity = activity;
		mSurfaceView = surfaceView;
		mThumbnail = thumbnail;
		if (VirtualFBSurfaceView.mCameraDevice == null) {
			open();
		}
	}

	public void setOnShutterListener(OnShutterListener listener) {
		mOnShutterListener = listener;
	}

	public int getCameraId() {
		return mCameraId;
	}

	/** The open camera's flash mode, or null when no camera is open or it has no flash. */
	public String getFlashMode() {
		return (VirtualFBSurfaceView.mCameraDevice == null || VirtualFBSurfaceView.mParameters == null)
				? null : VirtualFBSurfaceView.mParameters.getFlashMode();
	}

	/** Moves to the next of auto, on and off that the camera has, and returns it (off without a flash). */
	public String switchtToNextFlashMode() {
		Camera camera = VirtualFBSurfaceView.mCameraDevice;
		List<String> supported = (camera == null) ? null : VirtualFBSurfaceView.mParameters.getSupportedFlashModes();
		if (supported == null) {
			return Camera.Parameters.FLASH_MODE_OFF;
		}
		String mode = getFlashMode();
		int i = 0;
		while (i < FLASH_MODES.length && !FLASH_MODES[i].equals(mode)) {
			i++;
		}
		for (int n = 1; n <= FLASH_MODES.length; n++) {
			String next = FLASH_MODES[(i + n) % FLASH_MODES.length];
			if (supported.contains(next)) {
				VirtualFBSurfaceView.mParameters.setFlashMode(next);
				camera.setParameters(VirtualFBSurfaceView.mParameters);
				return next;
			}
		}
		return Camera.Parameters.FLASH_MODE_OFF;
	}

	/** Swaps between the back and front cameras and returns the facing now in use. */
	@Override
	public int switchCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		int facing = (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		int other = facingCamera(facing);
		if (other < 0) {
			return info.facing;
		}
		release();
		mCameraId = other;
		open();
		if (mSurfaceView != null && VirtualFBSurfaceView.mCameraDevice != null) {
			mSurfaceView.surfaceCreated(mSurfaceView.getHolder());
		}
		return facing;
	}

	/** Takes a photo; shutterView stays disabled until the photo is saved. */
	@Override
	public void takePicture(final ImageView shutterView) {
		final Camera camera = VirtualFBSurfaceView.mCameraDevice;
		if (camera == null || mActivity == null) {
			return;
		}
		shutterView.setEnabled(false);
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				String title = Storage.generateTitle(mActivity);
				Camera.Size size = c.getParameters().getPictureSize();
				Uri uri = Storage.addImage(mActivity.getContentResolver(), title, data, size.width, size.height);
				if (uri != null) {
					UIUtils.broadcastNewPicture(mActivity, uri);
				}
				showThumbnail(data);
				c.startPreview();
				shutterView.setEnabled(true);
				if (mOnShutterListener != null) {
					mOnShutterListener.onFinished(Storage.generateFilepath(title));
				}
			}
		});
	}

	/** The size of the view taps come from. */
	public void setPreviewSize(int width, int height) {
		mPreviewWidth = width;
		mPreviewHeight = height;
	}

	/** Focuses on the part of the picture under x, y. */
	public void onSingleTapUp(View v, int x, int y) {
		Camera camera = VirtualFBSurfaceView.mCameraDevice;
		if (camera == null || mPreviewWidth <= 0 || mPreviewHeight <= 0) {
			return;
		}
		Camera.Parameters parameters = VirtualFBSurfaceView.mParameters;
		if (parameters.getMaxNumFocusAreas() > 0) {
			// focus areas run from -1000 to 1000 across the preview
			int cx = Math.max(-900, Math.min(900, x * 2000 / mPreviewWidth - 1000));
			int cy = Math.max(-900, Math.min(900, y * 2000 / mPreviewHeight - 1000));
			parameters.setFocusAreas(Collections.singletonList(
					new Camera.Area(new Rect(cx - 100, cy - 100, cx + 100, cy + 100), 1000)));
			camera.setParameters(parameters);
		}
		try {
			camera.autoFocus(null);
		} catch (RuntimeException e) {
			Log.w(TAG, "autoFocus " + e);
		}
	}

	/** Lets go of the camera while the screen is away. */
	public void pause() {
		release();
	}

	/** Lets go of the camera and the screen's views. */
	public void stop() {
		release();
		mActivity = null;
		mSurfaceView = null;
		mThumbnail = null;
	}

	private void open() {
		try {
			VirtualFBSurfaceView.mCameraDevice = Camera.open(mCameraId);
			VirtualFBSurfaceView.mParameters = VirtualFBSurfaceView.mCameraDevice.getParameters();
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot open camera " + mCameraId + " " + e);
		}
	}

	private void release() {
		Camera camera = VirtualFBSurfaceView.mCameraDevice;
		if (camera != null) {
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			camera.release();
			VirtualFBSurfaceView.mCameraDevice = null;
		}
	}

	private void showThumbnail(byte[] jpeg) {
		if (mThumbnail == null) {
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 8;
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		mThumbnail.setImageBitmap(bitmap);
	}

	/** The first camera facing that way, or -1. */
	private static int facingCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing) {
				return id;
			}
		}
		return -1;
	}
}
