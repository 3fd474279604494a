/*
 * Starts a projector control-link listener, opens the app's control link to it as a login would,
 * and switches to the camera screen. A tap on the stop tab must make the listener report the
 * picture hidden, and a tap on play must make it report the picture shown again. The link works
 * across threads, so each check first polls with a time limit. The finally block disconnects the
 * control link and closes the listener even when an assertion fails.
 */
package com.dradania.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradania.cassist.MainActivity;
import com.dradania.uart.Uart;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.casio.cassist.R;
import standin.host.Start;
import standin.receiver.ProjectorLink;

/** J15: the stop and play tabs hide and show the projector's picture over the control link. */
@RunWith(RobolectricTestRunner.class)
public class CameraTabsTest {

    /**
     * Returns as soon as the condition holds or after about five seconds without failing; the
     * assertion that follows reports a timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    @Test
    public void theStopTabSendsHideAndPlayShowsAgain() throws Exception {
        ProjectorLink link = ProjectorLink.start(InetAddress.getByName("127.9.14.3"), ProjectorLink.PORT, "6=hdmi");
        try {
            MainActivity activity = (MainActivity) Start.launch();
            // the control link as the login opens it
            Uart.getInstance().establish("127.9.14.3", ProjectorLink.PORT);
            Uart.getInstance().inputSourceProcess(activity);
            activity.selectItem(MainActivity.CAMERA_INDEX, null);
            shadowOf(Looper.getMainLooper()).idle();
            CameraFragment camera = (CameraFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);

            camera.getView().findViewById(R.id.tab_stop).performClick();
            await(link::hidden);
            assertTrue(link.hidden());
            camera.getView().findViewById(R.id.tab_play).performClick();
            await(() -> !link.hidden());
            assertFalse(link.hidden());
        } finally {
            Uart.getInstance().disconnect();
            link.close();
        }
    }
}
