/*
 * Checks that a stroke drawn over a shown photo is sent to the receiver with it. The test writes
 * one green picture with a blue band into DCIM/Trip, starts the app logged in to a receiver on a
 * local address, and walks File, the folder and the photo through PhotoViewerTest's helpers. Then
 * it reads the receiver's saved pictures: the first must carry the band and no red samples, and
 * the second, after AnnotationTest.drawRedStroke, more than 20 red samples.
 */
package com.dradania.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.GridView;

import com.dradania.cassist.MainActivity;
import com.dradania.annotation.AnnotationTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import jp.co.casio.cassist.R;
import standin.receiver.Receiver;

/** J11 on the photo viewer: a stroke drawn over the photo reaches the receiver with it, in its colour. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerAnnotationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** How many pixels of a picture (every second row and column) are red. */
    private static int red(BufferedImage a) {
        // Samples a quarter of the pixels, so a 1280x720 picture gives at most 640 x 360 = 230400
        // samples; near rounds each channel, so JPEG-shifted reds still count.
        int n = 0;
        for (int y = 0; y < a.getHeight(); y += 2) {
            for (int x = 0; x < a.getWidth(); x += 2) {
                n += PhotoViewerTest.near(a.getRGB(x, y)) == PhotoViewerTest.RED ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void aStrokeOnThePhotoReachesTheReceiver() throws Throwable {
        File sent = tmp.newFolder();
        Receiver receiver = new Receiver("127.0.8.2", "Room V", null, sent, 1280, 720);
        receiver.start();
        try {
            File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
            folder.mkdirs();
            // Green with a blue band holds no red, so any red counted later can only come from the
            // stroke.
            PhotoViewerTest.picture(new File(folder, "a.jpg"), Color.GREEN, Color.BLUE);
            MainActivity activity = PhotoViewerTest.startLoggedIn("127.0.8.2");
            // Position 1 of the first grid leads to the photo folders, then 0 picks the only
            // folder and 0 its only photo, each after its own wait.
            PhotoViewerTest.click((GridView) PhotoViewerTest.shown(activity, 100).getView().findViewById(R.id.gridview), 1);
            PhotoViewerTest.click((GridView) PhotoViewerTest.shown(activity, 1000).getView().findViewById(R.id.gridview), 0);
            PhotoViewerTest.click((GridView) PhotoViewerTest.shown(activity, 500).getView().findViewById(R.id.gridview), 0);
            PhotoViewerTest.shown(activity, 2000);
            BufferedImage photo = PhotoViewerTest.received(sent, 1);
            // x 1040 lies in the band whether the 800x500 picture is stretched to 1280 wide (band
            // from 960) or fitted to 720 high (1.44 times, band from 928 to 1216).
            assertEquals(PhotoViewerTest.BLUE, PhotoViewerTest.near(photo.getRGB(1040, 360)));
            assertEquals(0, red(photo));

            // the pen's red arrives red
            AnnotationTest.drawRedStroke(activity);
            assertTrue(red(PhotoViewerTest.received(sent, 2)) > 20);
        } finally {
            // Stopped in finally, so the receiver is shut even when an assertion fails.
            receiver.stop();
        }
    }
}
