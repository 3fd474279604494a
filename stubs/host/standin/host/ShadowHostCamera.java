/*
 * Host part: the host's camera stand-in, a Robolectric shadow of android.hardware.Camera over
 * Robolectric's own. The start (Start.launch) gives the device a back and a front camera, and
 * takePicture hands a real JPEG of the camera's picture size (one plain colour) instead of
 * Robolectric's empty picture.
 */
package standin.host;

import android.hardware.Camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowHostCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    /** Gives the device a back and a front camera. */
    public static void addCameras() {
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            addCameraInfo(facing, info);
        }
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        if (jpeg != null) {
            Camera.Size size = getParameters().getPictureSize();
            BufferedImage picture = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            int[] blue = new int[size.width * size.height];
            Arrays.fill(blue, 0x3a7bd5);
            picture.setRGB(0, 0, size.width, size.height, blue, 0, size.width);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "jpg", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
