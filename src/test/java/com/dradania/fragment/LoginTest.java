/*
 * Drives the search, select and login screens with a client whose Login calls LoginImpl itself,
 * handed to ReceiverSearchUtil ahead of Start.launch. Two receivers are started, one taking code
 * 1234 and one taking none. A wrong code must be refused, clearing the field and leaving the
 * client disconnected; selecting the code-free receiver must open Home, leave the client stopped
 * and give three projector entries, the third named Network.
 */
package com.dradania.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import com.dradania.cassist.MainActivity;
import com.dradania.cassist.ReceiverSearchUtil;
import com.dradania.cassist.WPSClientAdapter;
import com.dradania.uart.Uart;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.casio.cassist.R;

/**
 * J7 behind the SDK's expiry check: the app's search, select and login screens run with a client that logs in at
 * the SDK's WPSClient level, handed to the search util as the app hands it its client.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static class BehindTheCheck extends WPSClientAdapter {
        BehindTheCheck(Context context) throws WPSException {
            super(context);
        }

        @Override
        public int Login(InetAddress device, String name, String code, int os, int app, int poin, boolean auto)
                throws WPSException {
            // Sends every argument on to LoginImpl unchanged, with a leading false, in place of
            // the adapter's own Login.
            return LoginImpl(false, device, name, code, os, app, poin, auto);
        }

        @Override
        public void onErrorCallback(int error) {
        }
    }

    @Test
    public void aWrongCodeIsRefusedAndALoginOpensHomeAndTheControlLink() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BehindTheCheck client = new BehindTheCheck(context);
        ReceiverSearchUtil.getInstance(context, client, null);
        Rig.receiver("127.0.0.165", "Room B", "1234");
        Rig.receiver("127.0.0.167", "Room A", null);
        MainActivity app = Rig.start("127.0.0.165");
        // Rig.start waits only for the first receiver, so this also waits for the second one.
        Rig.until("both listed", () -> Rig.position(app, "127.0.0.167") >= 0);

        Rig.select(app, "127.0.0.165");
        assertEquals(LoginFragment.class, Rig.shown(app).getClass());
        EditText code = (EditText) app.findViewById(R.id.login_code);
        code.setText("9999");
        app.findViewById(R.id.MSG_ID007).performClick();
        Rig.until("the wrong code is refused", () -> Rig.dialog().equals(app.getString(R.string.MSG_ID064)));
        // The refused code is cleared from the field, leaving it empty.
        assertEquals("", code.getText().toString());
        assertEquals(WPSClient.STATUS.STATUS_DISCONNECTED, client.GetStatus());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Room A takes no login code: Select logs in at once
        Rig.select(app, "127.0.0.167");
        Rig.until("Home opens", () -> Rig.shown(app) instanceof HomeFragment);
        assertEquals(WPSClient.STATUS.STATUS_STOP, client.GetStatus());
        // Index 2 is the third entry, the one the login adds.
        assertEquals(3, Uart.getInstance().getProjectorCount());
        assertEquals("Network", Uart.getInstance().getProjectors().get(2).mProjectorName);
    }
}
