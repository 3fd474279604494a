/*
 * Checks the projector mode screen against a control link opened on a local address with two
 * inputs, 6 as hdmi and 8 as Doc camera. The link is opened and its inputs read directly through
 * the Uart instance, as the login would, before Settings is opened. The screen must list both
 * inputs under a title, a tap on the second must switch the link to input 8, and the volume slider
 * must start at the link's volume and send 25 once the touch ends.
 */
package com.dradania.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dradania.cassist.MainActivity;
import com.dradania.fragment.SettingsFragment;
import com.dradania.uart.Uart;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.casio.cassist.R;
import standin.host.Start;
import standin.receiver.ProjectorLink;

import static com.dradania.fragment.SettingsTest.row;
import static com.dradania.fragment.SettingsTest.rowView;
import static com.dradania.fragment.SettingsTest.shown;
import static com.dradania.fragment.SettingsTest.tap;

/** J16: projector mode lists the projector's inputs, a tap switches it, the slider sets its volume. */
@RunWith(RobolectricTestRunner.class)
public class ProjectorModeTest {

    @Test
    public void theInputsAreListedATapSwitchesAndTheVolumeIsSet() throws Exception {
        ProjectorLink link = ProjectorLink.start(InetAddress.getByName("127.9.14.2"), ProjectorLink.PORT,
                "6=hdmi", "8=Doc camera");
        try {
            MainActivity activity = (MainActivity) Start.launch();
            // the control link as the login opens it
            Uart.getInstance().establish("127.9.14.2", ProjectorLink.PORT);
            Uart.getInstance().inputSourceProcess(activity);
            activity.selectItem(MainActivity.SETTINGS_INDEX, null);
            SettingsFragment settings = (SettingsFragment) shown(activity);
            tap(settings, row(settings, R.string.MSG_ID042));
            ProjectorModeSettingsPreference mode = (ProjectorModeSettingsPreference) shown(activity);

            ViewGroup inputs = (ViewGroup) rowView(mode, 0).findViewById(R.id.projector_mode_settings);
            TextView hdmi = (TextView) inputs.getChildAt(1).findViewById(R.id.pref_projector_item);
            TextView docCamera = (TextView) inputs.getChildAt(2).findViewById(R.id.pref_projector_item);
            assertEquals(3, inputs.getChildCount()); // the title and one row an input
            // The link calls input 6 hdmi, yet the row reads HDMI, while Doc camera shows just as
            // the link gives it.
            assertEquals("HDMI", hdmi.getText().toString());
            assertEquals("Doc camera", docCamera.getText().toString());
            docCamera.performClick();
            // The tap reaches the link at once, with no looper idling before the check.
            assertEquals(8, link.input());

            SeekBar volume = (SeekBar) rowView(mode, 1).findViewById(R.id.volume);
            assertEquals(link.volume(), volume.getProgress());
            volume.setProgress(25);
            // setProgress alone does not call onStopTrackingTouch, so it is called directly, as a
            // lifted finger would, for the volume to be sent.
            shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
            assertEquals(25, link.volume());
        } finally {
            // Uart is reached through getInstance, so it is disconnected and the link closed in
            // finally, leaving no open connection behind even when an assertion fails.
            Uart.getInstance().disconnect();
            link.close();
        }
    }
}
