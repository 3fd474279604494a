/*
 * Runs the app under Robolectric with native graphics against a local Receiver that saves the
 * pictures it gets into a temporary folder. The test launches the main activity, logs the client
 * in, and opens the internet screen. It then samples pixel (100,100) of the newest saved picture
 * before and after a red stroke. It also checks the client status while a touch is held and after
 * it is cancelled, and that confirming close empties the drawing layout. Each wait goes through
 * idle, which advances the main looper alongside real time so UI work and network traffic progress
 * together.
 */
package com.dradania.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dradania.cassist.MOWPSClient;
import com.dradania.cassist.MainActivity;
import com.dradania.paint.PaintingView;
import com.telverel.wps.SdkLevel;
import com.telverel.wps.WPSClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import jp.co.casio.cassist.R;
import standin.host.Start;
import standin.receiver.Receiver;

/** J11 on the browser: strokes in the pen colours reach the receiver; close asks before it drops them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each pass sleeps 20 ms of real time and advances the looper's clock by the same 20 ms, so
     * idle(300) runs about 15 steps.
     */
    public static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Turns on drawing on the screen shown and draws a red stroke from (20,20) to (172,172). */
    public static void drawRedStroke(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_draw_edit).performClick();
        // the pen colours from Settings are black, white, red, blue: two taps give red
        activity.findViewById(R.id.btn_draw_color).performClick();
        activity.findViewById(R.id.btn_draw_color).performClick();
        PaintingView paint = PaintingView.getInstance(activity);
        long t = SystemClock.uptimeMillis();
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        idle(300);
        for (int i = 1; i <= 19; i++) {
            // Each move adds 8 px on both axes, from (28,28) at i=1 to (172,172) at i=19; i=10
            // lands on (100,100), the pixel the test samples.
            paint.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 20 + i * 8, 20 + i * 8, 0));
        }
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 172, 172, 0));
    }

    /**
     * File names are sorted and the greatest is read; an empty folder makes the index -1 and
     * throws.
     */
    static BufferedImage last(File folder) throws Exception {
        String[] names = folder.list();
        java.util.Arrays.sort(names);
        return ImageIO.read(new File(folder, names[names.length - 1]));
    }

    /**
     * Red must exceed 160 while green and blue stay below 80; 0xFF2020 passes, and grey 0x808080
     * fails because its red channel is only 128.
     */
    static boolean reddish(int rgb) {
        return (rgb >> 16 & 0xff) > 160 && (rgb >> 8 & 0xff) < 80 && (rgb & 0xff) < 80;
    }

    @Test
    public void aStrokeChangesThePictureTheReceiverGets() throws Throwable {
        File pictures = tmp.newFolder();
        // The receiver listens on the same address the client logs into below, so the pictures
        // land in the temporary folder.
        Receiver receiver = new Receiver("127.0.8.1", "Room", null, pictures, 640, 480);
        receiver.start();
        try {
            MainActivity activity = (MainActivity) Start.launch();
            MOWPSClient client = MOWPSClient.getInstance(activity);
            // logged in behind WPSClientExt's expiry check, at the SDK's own WPSClient level
            SdkLevel.login(client, "127.0.8.1", "tester", "");
            // the stand-in answers at once: the page is laid out before the stream starts, as a network's delay lets it
            synchronized (client) {
                activity.selectItem(MainActivity.INTERNET_INDEX, null);
                idle(300);
            }
            idle(1500);
            // Before any drawing, the sampled pixel must not be red.
            assertFalse(reddish(last(pictures).getRGB(100, 100)));

            drawRedStroke(activity);
            idle(1500);
            assertTrue(reddish(last(pictures).getRGB(100, 100)));

            // a touch pauses the stream; a cancelled one resumes it as a release does
            PaintingView paint = PaintingView.getInstance(activity);
            long t = SystemClock.uptimeMillis();
            paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
            idle(500);
            // The down event has no matching up yet, so the stream must still be paused after 500
            // ms.
            assertEquals(WPSClient.STATUS.STATUS_PAUSE_IMAGE, client.getStatus());
            paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_CANCEL, 40, 40, 0));
            idle(1500);
            assertEquals(WPSClient.STATUS.STATUS_PLAY_IMAGE, client.getStatus());

            activity.findViewById(R.id.btn_draw_close).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.MSG_ID071), shadowOf(ask).getMessage());
            // The positive button confirms closing, so the strokes are dropped.
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
            assertEquals(0, ((ViewGroup) activity.findViewById(R.id.internet_layout_drawing)).getChildCount());
        } finally {
            // Runs even when an assertion fails, so the receiver never outlives the test.
            receiver.stop();
        }
    }
}
