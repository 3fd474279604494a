package com.dradania.camera;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dradania.cassist.MainActivity;

import org.robolectric.shadows.ShadowCamera;

import jp.co.casio.cassist.R;
import standin.host.Start;

/** The host's side of the camera tests: a back and a front camera, the app's start, the preview surface. */
class CameraHost {
    static MainActivity startWithCameras() throws Exception {
        for (int id : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        return (MainActivity) Start.launch();
    }

    /** The camera screen shown, once the host's window has made its preview surface. */
    static CameraFragment showSurface(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        CameraFragment camera = (CameraFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        SurfaceView surface = (SurfaceView) camera.getView().findViewById(R.id.camera_surfaceview);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        return camera;
    }
}
