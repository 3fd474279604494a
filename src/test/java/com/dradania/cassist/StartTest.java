/*
 * Two launch checks. The first expects the projector connection screen, then waits for the
 * background setup to write the font map, and checks that the work folders exist and the three
 * font files match their raw resources byte for byte. The second runs the splash activity, pauses
 * and resumes it half a second in, then lets three seconds pass and expects exactly one start of
 * MainActivity.
 */
package com.dradania.cassist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dradania.fragment.PJConnectionFragment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.casio.cassist.R;
import standin.host.Start;

/** J1: the launcher's splash hands over to MainActivity, which shows the projector connection screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Reads a raw resource fully, closing the stream even when reading fails.
     */
    private static byte[] raw(Activity activity, int id) throws Exception {
        try (InputStream in = activity.getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void startsOnProjectorConnectionWithWorkFoldersAndFonts() throws Exception {
        Activity activity = Start.launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof PJConnectionFragment);

        // the folders and fonts are made by a background thread, the map last
        File map = new File(Global.OfficeFontFolder + "map");
        byte[] mapData = raw(activity, R.raw.map);
        // Waiting for the map to reach its resource's full length, for at most ten seconds, means
        // the files written before it are done too, and avoids comparing a map still being
        // written.
        for (long end = System.currentTimeMillis() + 10000; map.length() != mapData.length && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        for (String folder : new String[] { Global.AWINDFolder, Global.AWINDWiFiDocFolder, Global.OfficeThumbFolder,
                Global.OfficePlayFolder, Global.OfficePlayFolder_Big, Global.MyAnnotationFolder }) {
            assertTrue(folder, new File(folder).isDirectory());
        }
        assertArrayEquals(raw(activity, R.raw.thonburi), Files.readAllBytes(new File(Global.OfficeFontFolder + "thonburi.ttf").toPath()));
        assertArrayEquals(raw(activity, R.raw.ipam), Files.readAllBytes(new File(Global.OfficeFontFolder + "ipam.ttf").toPath()));
        assertArrayEquals(mapData, Files.readAllBytes(map.toPath()));
    }

    @Test
    public void aPauseAndResumeDuringTheSplashStartsMainActivityOnce() {
        ActivityController<SplashFragment> splash = Robolectric.buildActivity(SplashFragment.class).setup();
        // Half a second puts the pause inside the splash, before MainActivity has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        splash.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // The call above took the one started intent; null here shows the pause and resume
        // scheduled no second start.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
