package com.dradania.camera;

import android.widget.ImageView;

/**
 * Camera actions: capture using the touched view, and toggle between the front and back cameras.
 */
public interface ICameraController {

	/**
	 * take picture. 
	 * @param shutterView is the view touched.
	 * @return void.
	 */
	public void takePicture(ImageView shutterView) ;
    
	/**
	 * switch the camera between 
	 * CAMERA_FACING_BACK(hold the phone and use camera placed on the other side) and 
	 * CAMERA_FACING_FRONT(use the camera placed on the front side.)
	 * @return type of selected camera.
	 */
	public int switchCamera();
}
