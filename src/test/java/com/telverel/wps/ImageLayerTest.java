/*
 * Sends pictures, a streamed view and audio through a logged-in WPSClient to a Receiver, which
 * saves each picture as a numbered JPEG in a temporary folder and the audio as audio.pcm there.
 * Native graphics mode gives real bitmap pixels and JPEG compression. Each test waits for the
 * saved files and compares sizes and colours within a tolerance. The view tests run the main
 * looper while waiting, since capture work posted there must run for a frame to be sent.
 */
package com.telverel.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.telverel.util.VirtualFBImpl;
import com.telverel.util.VirtualFBMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import standin.receiver.Receiver;

/**
 * Pictures, views and audio reaching a receiver stand-in through WPSClient, logged in behind
 * WPSClientExt's expiry check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLayerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Receiver receiver;
    private File pictures;
    private WPSClient client;

    @Before
    public void login() throws Exception
    {
        pictures = tmp.newFolder();
        receiver = new Receiver("127.0.0.2", "Room A", null, pictures, 320, 240);
        receiver.start();
        client = new WPSClient();
        // as the app's MOWPSClient sets it up
        client.Set16BitFormat(WPSClient.CF_16BPP_565);
        client.SetIbQueueSize(0);
        client.Login(InetAddress.getByName("127.0.0.2"), "tester", "", CmdClient.OS_Android, CmdClient.APP_PHOTO,
                CmdClient.POIN_TOUCH, false);
    }

    @After
    public void logout() throws Exception
    {
        client.Logout();
        receiver.stop();
    }

    /** Waits, running the main looper, until the receiver has saved picture number n. */
    private BufferedImage picture(int n) throws Exception
    {
        // Files are named by a four-digit number, so picture 1 is 0001.jpg.
        File f = new File(pictures, String.format("%04d.jpg", n));
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // A non-empty file may still be being written, so a further 100 ms pass before it is
            // read.
            if (f.length() > 0) {
                Thread.sleep(100);
                return ImageIO.read(f);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no picture " + f.getName());
    }

    private static void assertColor(int expected, int actual)
    {
        // Shifts 0, 8 and 16 compare blue, green and red and skip alpha; each may differ by at
        // most 23, so 0xf40802 passes for 0xff0000 with differences 11, 8 and 2.
        for (int shift = 0; shift <= 16; shift += 8) {
            int diff = Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff));
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), diff < 24);
        }
    }

    /** A plain red view, 160 by 128, shown in an activity of its own. */
    private static View redViewShown()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        view.setBackgroundColor(Color.RED);
        activity.setContentView(view, new FrameLayout.LayoutParams(160, 128));
        // Idling runs layout, so the view has its 160 by 128 size before it is captured.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void aJpegFileAndAPixelBufferArriveAsPicturesOfTheirSize() throws Exception
    {
        Bitmap red = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File jpeg = tmp.newFile("red.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            red.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        client.PlayImageFile(jpeg.getPath(), (byte) 0x80);
        BufferedImage first = picture(1);
        assertEquals(320, first.getWidth());
        assertEquals(240, first.getHeight());
        assertColor(0xff0000, first.getRGB(160, 120));

        byte[] blue = new byte[320 * 240 * 4];
        for (int i = 0; i < blue.length; i += 4) {
            // Byte 0 of each pixel is blue and byte 3 alpha, so the buffer is opaque pure blue
            // throughout.
            blue[i] = (byte) 0xff; // BGRA
            blue[i + 3] = (byte) 0xff;
        }
        client.PlayImageBuffer(ByteBuffer.wrap(blue), 320, 240, 32, (byte) 0x80);
        BufferedImage second = picture(2);
        assertEquals(320, second.getWidth());
        assertEquals(240, second.getHeight());
        assertColor(0x0000ff, second.getRGB(160, 120));
        // After a single picture the client stays in the play-image state rather than going back
        // to stop.
        assertEquals(WPSClient.STATUS.STATUS_PLAY_IMAGE, client.GetStatus());
    }

    @Test
    public void aViewIsStreamedUntilStopped() throws Exception
    {
        View view = redViewShown();

        // A scale of 1.0 is expected to keep the view's own 160 by 128 size in the sent picture.
        client.StartPlayImage(view, VirtualFBImpl.HAL_PIXEL_FORMAT_RGBA_8888, 1.0f, (byte) 0x80);
        BufferedImage shown = picture(1);
        assertEquals(160, shown.getWidth());
        assertEquals(128, shown.getHeight());
        assertColor(0xff0000, shown.getRGB(80, 64));

        // off the main thread, as the app does, so the capture can finish its frame meanwhile
        Thread stop = new Thread(() -> {
            try {
                client.StopPlayImage();
            } catch (WPSException e) {
                throw new RuntimeException(e);
            }
        });
        stop.start();
        // The join is bounded to 20 ms so the looper keeps being idled while the stop thread runs.
        while (stop.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            stop.join(20);
        }
        assertEquals(WPSClient.STATUS.STATUS_STOP, client.GetStatus());
        // After the stop, turning the view blue and idling for about half a second must add no
        // file to the folder.
        int sent = pictures.list().length;
        view.setBackgroundColor(Color.BLUE);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(sent, pictures.list().length);
    }

    @Test
    public void aViewSetFromAWorkerAfterACaptureWithNoViewIsCaptured() throws Exception
    {
        View view = redViewShown();

        VirtualFBMonitor monitor = new VirtualFBMonitor(null);
        monitor.run(); // on the main thread with no view yet, as after a stop
        Thread worker = new Thread(() -> monitor.setContentView(view)); // as a viewer starts a play
        worker.start();
        worker.join();
        monitor.setWidth(160);
        monitor.setHeight(128);
        // This second capture on the main thread must see the view the worker set, once width and
        // height are given.
        monitor.run();
        assertNotNull(monitor.getter());
    }

    @Test
    public void audioBytesArrive() throws Exception
    {
        byte[] pcm = new byte[4000];
        for (int i = 0; i < pcm.length; i++) {
            // Values wrap to a byte, so i = 37 gives 259, stored as 3.
            pcm[i] = (byte) (i * 7);
        }
        File source = tmp.newFile("sound.pcm");
        Files.write(source.toPath(), pcm);
        // The sender is expected to read its samples from the file this property names; it is
        // cleared in the finally block so later tests don't see it.
        System.setProperty("audiojni.pcm", source.getPath());
        AudioSender sender = new AudioSender();
        try {
            assertEquals(0, sender.StartAudioSender("127.0.0.2", (short) Receiver.AUDIO_PORT, 48000, 2, 16, 0));
            File got = new File(pictures, "audio.pcm");
            // Waits up to 5 seconds for the receiver's audio.pcm to hold at least as many bytes as
            // were written.
            for (long end = System.currentTimeMillis() + 5000; got.length() < pcm.length && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            assertTrue(sender.IsAudioSending());
            // copyOf pads a short file with zeros and trims a long one, so only the first 4000
            // bytes are compared.
            byte[] head = Arrays.copyOf(Files.readAllBytes(got.toPath()), pcm.length);
            assertTrue(Arrays.equals(pcm, head));
        } finally {
            sender.StopAudioSender();
            System.clearProperty("audiojni.pcm");
        }
    }
}
