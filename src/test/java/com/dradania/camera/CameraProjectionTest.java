/*
 * Starts a receiver that writes the pictures it gets into a temporary folder, logs the app into it
 * at the SDK level, opens the camera screen and feeds the camera one solid red preview frame. It
 * then waits for the receiver's first picture and checks that its size equals the preview size and
 * its centre is strongly red, so the frame travelled from the preview callback to the receiver.
 * The receiver is stopped in a finally block so a failure does not leave it running.
 */
package com.dradania.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import com.dradania.cassist.MOWPSClient;
import com.dradania.cassist.MainActivity;
import com.telverel.util.VirtualFBSurfaceView;
import com.telverel.wps.SdkLevel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.host.Start;
import standin.receiver.Receiver;

/** J14: with a receiver logged in, the camera's preview reaches it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraProjectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPreviewFrameReachesTheReceiver() throws Throwable {
        File pictures = tmp.newFolder();
        Receiver receiver = new Receiver("127.9.14.1", "Room C", null, pictures, 640, 480);
        receiver.start();
        try {
            // Granting both permissions before launch lets the camera screen start without waiting
            // on a permission request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            MainActivity activity = (MainActivity) Start.launch();
            // behind WPSClientExt's expiry check: the SDK's own WPSClient.Login, as the app calls it
            SdkLevel.login(MOWPSClient.getInstance(activity), "127.9.14.1", "tester", "");
            activity.selectItem(MainActivity.CAMERA_INDEX, null);
            CameraHost.showSurface(activity);

            // the host's camera hands a red frame (NV21: Y 76, V 255, U 84)
            Camera.Size size = VirtualFBSurfaceView.mParameters.getPreviewSize();
            // NV21 holds a full Y plane then interleaved chroma at quarter resolution, so for
            // example a 640x480 preview needs 640*480*3/2 = 460800 bytes.
            byte[] nv21 = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(nv21, 0, size.width * size.height, (byte) 76);
            // From the chroma offset each pair is written V then U, the NV21 order.
            for (int i = size.width * size.height; i < nv21.length; i += 2) {
                nv21[i] = (byte) 255;
                nv21[i + 1] = (byte) 84;
            }
            shadowOf(VirtualFBSurfaceView.mCameraDevice).invokePreviewCallback(nv21);

            File first = new File(pictures, "0001.jpg");
            // Polls until the first picture is non-empty or ten seconds pass, idling the main
            // looper each turn so work the app posts there can run.
            for (long end = System.currentTimeMillis() + 10000; first.length() == 0 && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // A non-zero length does not show the file is complete, so the writer gets a short
            // extra pause before the image is read.
            Thread.sleep(100);
            BufferedImage shown = ImageIO.read(first);
            assertEquals(size.width, shown.getWidth());
            assertEquals(size.height, shown.getHeight());
            int rgb = shown.getRGB(size.width / 2, size.height / 2);
            // Red above 200 with green below 60 allows for JPEG loss while still rejecting grey or
            // other colours; the hex value is printed on failure.
            assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 60);
        } finally {
            receiver.stop();
        }
    }
}
