/*
 * Walks one session on the camera screen. The screen asks for storage and camera permission, and
 * once both are granted the preview runs; each flash tap moves to on, off and then auto, a tap on
 * the preview asks for autofocus, and the switch icon reopens the screen on the front camera with
 * the action bar hidden. The shutter then saves exactly one photo of the picture size to the app's
 * camera folder even though another folder named Camera holds an older photo, and the thumbnail
 * opens the photo viewer on that photo, listing only the app's folder, with the action bar shown
 * again.
 */
package com.dradania.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dradania.cassist.MainActivity;
import com.dradania.cassist.Storage;
import com.dradania.file.PhotoImageId;
import com.dradania.file.PhotoViewerFragment;
import com.telverel.util.VirtualFBSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamera;

import jp.co.casio.cassist.R;
import standin.host.Start;

/** J14: the camera screen over the host's camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    @Test
    public void theScreenAsksItsPermissionsPreviewsAndItsShutterSavesAPhoto() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.selectItem(MainActivity.CAMERA_INDEX, null);
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request must list storage before camera; the order is part of the check.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                Arrays.asList(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // new int[2] holds two zeros, and zero is PERMISSION_GRANTED, so both permissions are
        // reported granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[2]);
        CameraFragment camera = CameraHost.showSurface(activity);
        assertTrue(shadowOf(VirtualFBSurfaceView.mCameraDevice).isPreviewing());

        // the host's back camera has a flash: auto, on and off in turn
        Camera.Parameters parameters = VirtualFBSurfaceView.mParameters;
        shadowOf(parameters).setSupportedFlashModes("auto", "on", "off");
        View flash = camera.getView().findViewById(R.id.icon_camera_flash);
        for (String mode : new String[] {"on", "off", "auto"}) {
            flash.performClick();
            assertEquals(mode, parameters.getFlashMode());
        }
        // a tap focuses
        View preview = camera.getView().findViewById(R.id.camera_fragment);
        // A single down event at the preview's centre is sent, with no matching up event.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                preview.getWidth() / 2, preview.getHeight() / 2, 0));
        assertTrue(shadowOf(VirtualFBSurfaceView.mCameraDevice).hasRequestedAutoFocus());
        // the front camera takes over, and the screen opens again on it
        camera.getView().findViewById(R.id.icon_camera_change).performClick();
        // showSurface runs again so the reopened screen gets its surface, and the variable now
        // points at the new fragment.
        camera = CameraHost.showSurface(activity);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(VirtualFBSurfaceView.mCameraDevice).isPreviewing());
        assertFalse(activity.getSupportActionBar().isShowing());

        // another folder named Camera holds an older photo
        File other = new File(Environment.getExternalStorageDirectory(), "Pictures/Camera");
        other.mkdirs();
        // The 8x8 JPEG only has to exist in the other folder; its pixels are never checked.
        try (FileOutputStream out = new FileOutputStream(new File(other, "old.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        camera.getView().findViewById(R.id.icon_camera_shutter).performClick();
        // Only the app's camera folder is listed, so one file proves the shutter wrote one photo
        // and the older photo stayed elsewhere.
        File[] photos = new File(Storage.DIRECTORY_CAMERA).listFiles();
        assertEquals(1, photos.length);
        Camera.Size size = VirtualFBSurfaceView.mParameters.getPictureSize();
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        // Comparing "WxH" strings shows both dimensions in one failure message.
        assertEquals(size.width + "x" + size.height, photo.getWidth() + "x" + photo.getHeight());
        ImageView thumbnail = camera.getView().findViewById(R.id.icon_camera_thumbnail);
        assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        thumbnail.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment viewer = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(PhotoViewerFragment.class, viewer.getClass());
        assertEquals(photos[0].getPath(), viewer.getArguments().getString("filePath"));
        // Every image the viewer lists must come from the app's camera folder, so the older photo
        // in the other Camera folder is never included.
        for (PhotoImageId shown : ((PhotoViewerFragment) viewer).imageIdArrayList) {
            assertEquals(Storage.DIRECTORY_CAMERA, new File(shown.originalPath).getParent());
        }
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
