/*
 * Checks that a login through the app's own client, with the SDK's expiry check in place, fails:
 * after Select on a receiver without a login code, the login-error dialog shows, the connection
 * screen stays and the client ends disconnected.
 */
package com.dradania.fragment;

import static org.junit.Assert.assertEquals;

import com.dradania.cassist.MOWPSClient;
import com.dradania.cassist.MainActivity;
import com.telverel.wps.WPSClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.casio.cassist.R;

/** J7 through the app: the SDK's expiry check refuses the login, and the app says so. */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {

    @Test
    public void theExpiryCheckRefusesTheLogin() throws Exception {
        Rig.receiver("127.0.0.164", "Room A", null);
        MainActivity app = Rig.start("127.0.0.164");
        Rig.select(app, "127.0.0.164");
        String refused = app.getString(R.string.STR_IDX_LOGIN) + app.getString(R.string.STR_IDX_ERROR);
        // The expected message is the two strings joined, login then error, with nothing between
        // them.
        Rig.until("the refusal shows", () -> Rig.dialog().equals(refused));
        assertEquals(PJConnectionFragment.class, Rig.shown(app).getClass());
        assertEquals(WPSClient.STATUS.STATUS_DISCONNECTED, MOWPSClient.getInstance(app).GetStatus());
    }
}
