package com.dradania.camera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dradania.cassist.MainActivity;

import jp.co.casio.cassist.R;

/** The host's side of the camera tests: the preview surface. */
class CameraHost {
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
