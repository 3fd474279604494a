/*
 * Taps each drawer row in turn and checks the fragment shown in the content frame, binds a row
 * into a recycled view to check its label, presses Back to return Home, and finally taps the
 * Camera tile on the home screen. The screens array lists the expected fragment for drawer rows 0
 * to 5 in order.
 */
package com.dradania.cassist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.browser.BrowserFragment;
import com.dradania.camera.CameraFragment;
import com.dradania.file.FileFragment;
import com.dradania.fragment.HomeFragment;
import com.dradania.fragment.SettingsFragment;
import com.dradania.sidepadreceiver.SidePadReceiverFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.casio.cassist.R;
import standin.host.Start;

/** J2: the drawer's rows and the home tiles open their screens, and Back returns to Home. */
@RunWith(RobolectricTestRunner.class)
public class NavigateTest {

    private static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void drawerRowsAndHomeTilesOpenTheirScreens() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        Class<?>[] screens = { HomeFragment.class, FileFragment.class, CameraFragment.class, BrowserFragment.class,
                SidePadReceiverFragment.class, SettingsFragment.class };
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int row = 0; row < screens.length; row++) {
            // No row view is passed; position and id both equal the row index.
            drawer.performItemClick(null, row, row);
            assertEquals(screens[row], shown(activity).getClass());
        }
        View recycled = drawer.getAdapter().getView(0, null, drawer);
        // Binding row 3 into the view made for row 0 checks that the adapter rewrites the label on
        // reuse rather than keeping row 0's text.
        TextView label = (TextView) drawer.getAdapter().getView(3, recycled, drawer).findViewById(R.id.text_nav_home);
        assertEquals(drawer.getAdapter().getItem(3), label.getText().toString());
        activity.onBackPressed();
        assertEquals(HomeFragment.class, shown(activity).getClass());

        // The tile is found by its tag, the camera index written as a string.
        TextView tile = (TextView) shown(activity).getView().findViewWithTag(Integer.toString(MainActivity.CAMERA_INDEX));
        assertEquals("Camera", tile.getText().toString());
        tile.performClick();
        assertEquals(CameraFragment.class, shown(activity).getClass());
    }
}
