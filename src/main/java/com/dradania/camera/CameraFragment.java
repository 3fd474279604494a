/*
 * Shows a camera preview on a VirtualFBSurfaceView and drives the shared CameraController
 * singleton from on-screen buttons and touches. Each onResume rebuilds the view bindings in
 * initLayout and checks the storage and camera permissions. Only when they are held does it wrap
 * the layout's surface, initialise the controller and start a WpsController on that surface; a
 * later grant reaches onRequestPermissionsResult, which repeats the wrap and initialisation.
 * Teardown in onPause and onDestroy acts only while this fragment's surface is still the current
 * VirtualFBSurfaceView instance.
 */
package com.dradania.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.telverel.util.VirtualFBSurfaceView;
import com.dradania.browser.NavigationBarBase;
import com.dradania.cassist.MOWPSClient;
import com.dradania.cassist.MainActivity;
import com.dradania.cassist.PermissionManager;
import com.dradania.cassist.Storage;
import com.dradania.file.PhotoListFragment;
import com.dradania.file.PhotoViewerFragment;
import com.dradania.fragment.WpsController;
import com.dradania.uart.Uart;

import jp.co.casio.cassist.R;

@TargetApi(14)
public class CameraFragment extends Fragment implements View.OnClickListener,
		View.OnTouchListener {

	private static final String TAG = "CameraFragment";
	public CameraFragment() {
	}
	
	/**
	 * Inflated once and kept, so a later onCreateView on the same instance returns the same view
	 * tree instead of inflating again.
	 */
	private View mContentView;
	private FrameLayout mCameraFragment;
	private ImageView mShutter;
	private ImageView mShutterSwitcher;
	private ImageView mFlash;
	private ImageButton mCameraLeftDrawer;
	
	private ImageButton mExposureIndicator;
    private ImageView	mThumbnail;
	/**
	 * Path of the last saved picture, set by mShutterCallback; it stays null until a capture
	 * reports back, and the thumbnail click relies on that to show a retry toast instead of
	 * opening the viewer.
	 */
	private String		mFilepath;

	private CameraController mCameraController;
	private SurfaceView mSurfaceView;
	
	private ImageButton mTabPlayButton;
	private ImageButton mTabStopButton;
	private ImageButton mTabPauseButton;
	private WpsController mWpsController;
	
	/**
	 * Used both to check and to request permissions, so the camera only starts when storage
	 * writing and camera access are both granted.
	 */
	String[] permissionsNeed = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};	
	private CameraController.OnShutterListener mShutterCallback = new CameraController.OnShutterListener() {
        @Override
        public void onFinished(String filepath) {
            mFilepath = filepath;
        }
    };
    /**
     * Re-entry guard around switchCamera; it is set and cleared within the same call.
     */
    private boolean mIsChangedCamera = false;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Hidden here and shown again in onDestroyView.
		NavigationBarBase.getInstance().hideActionBar();
		mCameraController = CameraController.getInstance();
		
		if (mContentView == null) {
			mContentView = inflater.inflate(R.layout.camera_fragment,
					container, false);
		}
		MOWPSClient.getInstance(getActivity()).SetResLimit(0, 0, 0, 0);
		return mContentView;
	}

	/**
	 * Runs on every onResume; besides binding listeners it decides whether the camera may start,
	 * so view lookups must stay ahead of initcameraController, which uses mFlash and mThumbnail.
	 */
	private void initLayout(View v) {
		
		mCameraFragment = (FrameLayout) v.findViewById(R.id.camera_fragment);
		mCameraFragment.setOnTouchListener(this);
		
		mShutterSwitcher = (ImageView) v.findViewById(R.id.icon_camera_change);
		mShutterSwitcher.setOnClickListener(this);

		mFlash = (ImageView) v.findViewById(R.id.icon_camera_flash);
		mFlash.setOnClickListener(this);
		
		mShutter = (ImageView) v.findViewById(R.id.icon_camera_shutter);
		mShutter.setOnClickListener(this);
		
		mThumbnail = (ImageView) v.findViewById(R.id.icon_camera_thumbnail);
		// Starts disabled and is enabled by the first shutter press.
		mThumbnail.setEnabled(false);
		mThumbnail.setOnClickListener(this);
		
		mExposureIndicator = (ImageButton) v.findViewById(R.id.icon_camera_exposure);
		mExposureIndicator.setOnClickListener(this);
		mExposureIndicator.setVisibility(View.GONE);
		
		mCameraLeftDrawer = (ImageButton) v.findViewById(R.id.icon_camera_left_drawer);
        mCameraLeftDrawer.setOnClickListener(this);
        
		// Resets mSurfaceView to the plain layout view on each pass, so onResume's instanceof test
		// is true only when the wrap below ran in this pass.
		mSurfaceView = (SurfaceView) mContentView.findViewById(R.id.camera_surfaceview);

        // Below API 23 runtime permissions are not requested and the camera starts straight away.
        boolean isOktoInitCamera = true;

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {			
			if (PermissionManager.checkSelfPermissions(getActivity(), permissionsNeed) == true) {
				isOktoInitCamera = true;
			} else {
				isOktoInitCamera = false;
				PermissionManager.requestPermission(getActivity(), permissionsNeed);
			}
		}
		if (isOktoInitCamera == true) {
			mSurfaceView = new VirtualFBSurfaceView(this.getActivity(),mSurfaceView,1);
			initcameraController();
		}
		// Registered even when the camera was not initialised, so a capture made after a later
		// permission grant still reports its path.
		mCameraController.setOnShutterListener(mShutterCallback);
		
		//Display buttons
		mTabPlayButton = (ImageButton) v.findViewById(R.id.tab_play);
		mTabPlayButton.setOnClickListener(this);
		mTabPauseButton = (ImageButton) v.findViewById(R.id.tab_pause);
		mTabPauseButton.setOnClickListener(this);
		mTabStopButton = (ImageButton) v.findViewById(R.id.tab_stop);
		mTabStopButton.setOnClickListener(this);
	}
	
	/**
	 * For the front camera the flash icon is forced to off; for the back camera the icon is left
	 * as it was.
	 */
	private void switchCamera() {
        if (!mIsChangedCamera) {
            mIsChangedCamera = true;
            int cameraType = mCameraController.switchCamera();
            if (cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFlash.setImageResource(R.drawable.icon_camera_flashoff);                
            }            
            mIsChangedCamera = false;
        }
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions, @NonNull int[] grantResults) {	    
	    
	    Log.i("AWSENDER","CameraFragment::onRequestPermissionsResult requestCode = " + requestCode + " permissions " + permissions);
	    // Only the request code used by PermissionManager is handled; an empty grantResults array,
	    // as when a request is interrupted, leaves the camera stopped.
	    if (requestCode == PermissionManager.MY_PERMISSIONS_REQUEST_PRESENTER)	    
	    {
	        if (grantResults.length > 0) {
	            boolean isAllPermissionOK = PermissionManager.hasAllPermissionsGranted(grantResults);
	            
	            if (isAllPermissionOK) {
	                Log.i("AWSENDER","CameraFragment::All Permissions OK");
	                mSurfaceView = new VirtualFBSurfaceView(this.getActivity(),mSurfaceView,1);
	                initcameraController();	                
	            } else {
	                Log.w("AWSENDER","CameraFragment::Not all Permissions OK");	                
	            }
	        }
	    }	    
	}
	
	/**
	 * Permission is checked again on every press, so revoking it while the screen is open stops
	 * captures but not the preview.
	 */
	private void takePicture() {
		boolean isAllPermissionGranted = true;

		if (PermissionManager.checkSelfPermissions(getActivity(), permissionsNeed) == false) {
			isAllPermissionGranted = false;
		}
		
		if (isAllPermissionGranted == true)	{
			if (null != mCameraController) {
				mCameraController.takePicture(mShutter);
			}
		} else {
			Log.i("AWSENDER","CameraFragment:: User don't grant the permission to take a picture");
		}

		
	}
	
    private void onSingleTapUp(View v, int x, int y) {
    	// The current size of the content view is passed before every tap, so the controller maps
    	// x and y against the size at tap time.
    	mCameraController.setPreviewSize(mContentView.getWidth(), mContentView.getHeight());
    	mCameraController.onSingleTapUp(v, x, y);
    }
    
    /**
     * Maps the controller's default flash mode to an icon, ignoring case; for example "auto" gives
     * icon_camera_flashauto, while null or any other mode leaves the icon unchanged.
     */
    private void initcameraController() {
    	mCameraController.init(this.getActivity(),(VirtualFBSurfaceView) mSurfaceView,mThumbnail);
    	//Set Flash mode icon	
		String defaultFlashMode = mCameraController.getFlashMode();
		if ( defaultFlashMode != null )
		{
			if ( defaultFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO )) {
				mFlash.setImageResource(R.drawable.icon_camera_flashauto);
			} else if ( defaultFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON)) {
				mFlash.setImageResource(R.drawable.icon_camera_flashon);
			} else if ( defaultFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF)) {
				mFlash.setImageResource(R.drawable.icon_camera_flashoff);
			}
		}
    }
    
	@Override
    public void onResume() {
        initLayout(mContentView);
        // True only when permission was held during initLayout, so projection starts only
        // alongside a live camera.
        if (mSurfaceView instanceof VirtualFBSurfaceView) {
            initcameraController();
            // The preview is projected while the screen is shown, as the browser projects its page.
            mWpsController = new WpsController(mSurfaceView);
            mWpsController.start();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // The surface is paused before the controller. A camera screen that a newer one (after a
        // camera switch) has replaced leaves the camera and the projection to it.
        if (mSurfaceView == VirtualFBSurfaceView.getInstance()) {
        if (mSurfaceView instanceof VirtualFBSurfaceView) {
            ((VirtualFBSurfaceView) mSurfaceView).pause();
        }
        mCameraController.pause();
        if (mWpsController != null) {
            mWpsController.stop();
        }
        }
        super.onPause();
    }
	
	@Override
	public void onClick(View v) {
		// Ids come from the listeners set in initLayout.
		switch (v.getId()) {
		case R.id.icon_camera_change:
			switchCamera();
			
			// After the switch the camera item is selected again with an empty bundle, which
			// brings in the newer camera screen that onPause and onDestroyView check for.
			Bundle args = new Bundle();
			((MainActivity)getActivity()).selectItem(MainActivity.CAMERA_INDEX, args);
			break;
		case R.id.icon_camera_flash:
		{
			
			// Uses the same mapping as initcameraController; a mode outside auto, on and off keeps
			// the old icon.
			String defaultFlashMode = mCameraController.switchtToNextFlashMode();
			
			if ( defaultFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO )) {
				mFlash.setImageResource(R.drawable.icon_camera_flashauto);
			} else if ( defaultFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON)) {
				mFlash.setImageResource(R.drawable.icon_camera_flashon);
			} else if ( defaultFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF)) {
				mFlash.setImageResource(R.drawable.icon_camera_flashoff);
			}
			break;
		}
		case R.id.icon_camera_shutter:
			takePicture();
			// Enabled even when takePicture declined for lack of permission; mFilepath then stays
			// null and the thumbnail shows the retry toast.
			mThumbnail.setEnabled(true);
			break;
		case R.id.icon_camera_thumbnail:
		    // The file list and folder detail items are selected first, then the photo list and
		    // viewer are pushed in turn onto the back stack, so Back from the viewer returns to
		    // the camera folder's list.
		    if ( mFilepath != null ) {
		        Log.d(TAG, "camera thumbnail file path: " + mFilepath);
		        ((MainActivity) getActivity()).selectItem(MainActivity.FILE_INDEX,null);
		        ((MainActivity) getActivity()).selectItem(MainActivity.PHOTO_FOLDER_DETAIL_INDEX,null);
		        startPhotoListFragment(Storage.DIRECTORY_CAMERA);
		        startPhotoViewerFragment(mFilepath);
		    } else {
		        Toast.makeText(getActivity(), "Please try again.", Toast.LENGTH_SHORT).show();
		    }
		    
			break;
		case R.id.icon_camera_left_drawer:
			if (((MainActivity) getActivity()).isDrawerOpen()) {
		        ((MainActivity) getActivity()).closeDrawer();
		    } else {
		        ((MainActivity) getActivity()).openDrawer();
		    }
			break;
			
		// Play sends hide off, then receiveCommand, then freeze off; pause and stop each send a
		// single command.
		case R.id.tab_play:
            Uart.getInstance().sendHideOffCommand();
            Uart.getInstance().receiveCommand(0);
            Uart.getInstance().sendFreezeOffCommand();
            break;
        case R.id.tab_pause:
            Uart.getInstance().sendFreezeOnCommand();
            break;
        case R.id.tab_stop:
            Uart.getInstance().sendHideOnCommand();
            break;
		}
	}
	
	/**
	 * Maps an exposure step from -3 to 3 to its icon, for example 2 to icon_camera_exposure_p2;
	 * any other value leaves resource at 0 and that is what gets set.
	 */
	public void updateExposureOnScreenIndicator(int indicator)
	{
		 int resource = 0;
		 switch(indicator)
		 {
			 case -3:
			  resource = R.drawable.icon_camera_exposure_n3;
			  break;
			 case -2:
			  resource = R.drawable.icon_camera_exposure_n2;
			  break;
			 case -1:
			  resource = R.drawable.icon_camera_exposure_n1;
			  break;
			 case 0:
			  resource = R.drawable.icon_camera_exposure_0;
			  break;
			 case 1:
			  resource = R.drawable.icon_camera_exposure_p1;
			  break;
			 case 2:
			  resource = R.drawable.icon_camera_exposure_p2;
			  break;
			 case 3:
			  resource = R.drawable.icon_camera_exposure_p3;
			  break;
			 default:
			  break;
		 }
		 mExposureIndicator.setImageResource(resource);
	}
	
	@Override
	public void onDestroyView() {
	    // Restores the action bar hidden in onCreateView, unless a new camera screen (after a camera
	    // switch) has already taken this one's place.
	    if (!(getFragmentManager().findFragmentById(R.id.content_frame) instanceof CameraFragment))
	    NavigationBarBase.getInstance().showActionBar();
	    super.onDestroyView();	    
	}
	
	@Override public void onDestroy(){

		// Stops the camera and frees the surface holder only if no newer surface has taken over;
		// the reference is cleared in every case.
		if (mSurfaceView == VirtualFBSurfaceView.getInstance()) {
		mCameraController.stop();
		
		if (mSurfaceView!=null && mSurfaceView instanceof VirtualFBSurfaceView) {
    		((VirtualFBSurfaceView)mSurfaceView).free(((VirtualFBSurfaceView)mSurfaceView).getHolder());
    	}
		}
		mSurfaceView = null;
		super.onDestroy();
	}

    /**
     * The directory travels under the "path" key, which PhotoListFragment reads from its
     * arguments.
     */
    private void startPhotoListFragment(String path) {
        Log.i(TAG, "CameraFragment::startPhotoListFragment position = " + path);
        Bundle args = new Bundle();
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        args.putString("path", path);
        PhotoListFragment photoListFragment = new PhotoListFragment();
        photoListFragment.setArguments(args);
        // Replaces whatever fills content_frame and adds to the back stack, so Back returns to the
        // previous screen.
        transaction.replace(R.id.content_frame, photoListFragment).addToBackStack(null);
        transaction.commit();
    }
    
    private void startPhotoViewerFragment(String filePath) {
        Log.i(TAG, "CameraFragment::startPhotoViewerFragment filePath = " + filePath);
        Bundle args = new Bundle();
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        // The file travels under the "filePath" key.
        args.putString("filePath", filePath);
        PhotoViewerFragment photoViewerFragment = new PhotoViewerFragment();
        photoViewerFragment.setArguments(args);
        transaction.replace(R.id.content_frame, photoViewerFragment).addToBackStack(null);
        transaction.commit();
    }
    private int getCameraId() {        
        return mCameraController.getCameraId();
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.i("AWSENDER","MainActivity::onTouch" + event.getAction());
		// Only ACTION_DOWN is used, with the float coordinates truncated to int, so a touch at
		// (120.7, 340.2) is sent as (120, 340).
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			onSingleTapUp(v, (int) event.getX(), (int) event.getY());
		}
		// Returning false leaves the event unconsumed, so the layout's own touch handling still
		// runs.
		return false;
	}

}
