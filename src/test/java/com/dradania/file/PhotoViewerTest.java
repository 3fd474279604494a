package com.dradania.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dradania.cassist.MOWPSClient;
import com.dradania.cassist.MainActivity;
import com.telverel.wps.SdkLevel;
import com.telverel.zoomgallery.ZoomImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import jp.co.casio.cassist.R;
import standin.host.Start;
import standin.receiver.Receiver;

/** J9: File, photos, a folder, a photo; the photo shown and its zoomed part reach the receiver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Lets the app run for millis, its worker threads and its main looper, then gives the screen shown. */
    static Fragment shown(MainActivity activity, long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Runs the main looper until the receiver has saved picture number n. */
    static BufferedImage received(File folder, int n) throws Exception {
        File f = new File(folder, String.format("%04d.jpg", n));
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (f.length() > 0) {
                Thread.sleep(200);
                return ImageIO.read(f);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no picture " + f.getName());
    }

    /**
     * Starts the app with its storage permissions granted, logs its client in to a receiver at
     * address (behind WPSClientExt's expiry check, at the SDK's WPSClient.Login) and opens File.
     */
    static MainActivity startLoggedIn(String address) throws Throwable {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = (MainActivity) Start.launch();
        SdkLevel.login(MOWPSClient.getInstance(activity), address, "tester", "");
        activity.selectItem(MainActivity.FILE_INDEX, null);
        return activity;
    }

    @Test
    public void aFolderOfPicturesListsOpensAndItsZoomedPartIsSent() throws Throwable {
        File sent = tmp.newFolder();
        Receiver receiver = new Receiver("127.71.7.1", "Room P", null, sent, 1280, 720);
        receiver.start();
        MainActivity activity = startLoggedIn("127.71.7.1");

        // no pictures anywhere: the folder screen says so
        click((GridView) shown(activity, 100).getView().findViewById(R.id.gridview), 1);
        assertTrue(shown(activity, 500) instanceof PhotoFolderDetailFragment);
        AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.STR_IDX_NO_JPG_IN_DEVICE), shadowOf(none).getMessage().toString());
        none.dismiss();

        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        folder.mkdirs();
        picture(new File(folder, "a.jpg"), Color.RED, Color.BLUE);
        picture(new File(folder, "b.png"), Color.BLUE, Color.WHITE);
        activity.onBackPressed();
        click((GridView) shown(activity, 100).getView().findViewById(R.id.gridview), 1);
        GridView folders = (GridView) shown(activity, 1000).getView().findViewById(R.id.gridview);
        assertEquals(1, folders.getCount());
        click(folders, 0);
        GridView photos = (GridView) shown(activity, 500).getView().findViewById(R.id.gridview);
        assertEquals(2, photos.getCount());
        click(photos, 0);
        PhotoViewerFragment viewer = (PhotoViewerFragment) shown(activity, 2000);
        assertEquals(2, viewer.m_thumbPhotoGallery.getCount());
        // the photo as shown, in its own colours: red in the middle, its blue band on the right
        BufferedImage whole = received(sent, 1);
        assertEquals(RED, near(whole.getRGB(640, 360)));
        assertEquals(BLUE, near(whole.getRGB(1040, 360)));

        // zoomed in twice on the middle, then touched: only the middle part, without the band, is sent
        ZoomImageView photo = (ZoomImageView) viewer.m_photoViewerGallery.getSelectedView();
        photo.zoomTo(photo.getBasedScaleRate() * 2, photo.getWidth() / 2f, photo.getHeight() / 2f, true);
        touch(viewer.m_photoViewerGallery, MotionEvent.ACTION_DOWN);
        touch(viewer.m_photoViewerGallery, MotionEvent.ACTION_UP);
        BufferedImage zoomed = received(sent, 2);
        assertEquals(RED, near(zoomed.getRGB(640, 360)));
        assertEquals(RED, near(zoomed.getRGB(1040, 360)));
        receiver.stop();
    }

    static final int WHITE = 0xffffff;
    static final int RED = 0xff0000;
    static final int BLUE = 0x0000ff;

    /** The colour rounded to full or no intensity per channel, as JPEG leaves it near one of them. */
    static int near(int rgb) {
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            out |= ((rgb >> shift & 0xff) > 0x80 ? 0xff : 0) << shift;
        }
        return out;
    }

    static void touch(android.view.View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    static void picture(File file, Color color, Color band) throws Exception {
        BufferedImage image = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 800, 500);
        g.setColor(band);
        g.fillRect(600, 0, 200, 500);
        g.dispose();
        ImageIO.write(image, file.getName().endsWith("png") ? "png" : "jpg", file);
    }
}
