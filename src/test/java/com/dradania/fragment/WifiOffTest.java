/*
 * Turns Wi-Fi off through the WifiManager before launch, so the connection screen finds it off as
 * it starts. MSG_ID065 must then show at once, with no wait on the looper, and the dialog's
 * positive button must start an activity for the Wi-Fi settings action.
 */
package com.dradania.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.dradania.cassist.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.casio.cassist.R;
import standin.host.Start;

/** J5: with Wi-Fi off the connection screen says so, and OK opens the Wi-Fi settings. */
@RunWith(RobolectricTestRunner.class)
public class WifiOffTest {

    @Test
    public void wifiOffAsksToTurnItOn() throws Exception {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        MainActivity app = (MainActivity) Start.launch();
        // Rig.dialog gives "" when no dialog is showing, so a missing dialog fails here as a
        // mismatch.
        assertEquals(app.getString(R.string.MSG_ID065), Rig.dialog());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity reads the intent Robolectric recorded; the settings screen itself
        // is not opened.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
