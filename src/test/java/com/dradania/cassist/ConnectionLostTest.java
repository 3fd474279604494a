package com.dradania.cassist;

import static org.junit.Assert.assertEquals;

import com.dradania.fragment.HomeFragment;
import com.dradania.fragment.PJConnectionFragment;
import com.dradania.fragment.Rig;
import com.dradania.uart.Uart;
import com.telverel.wps.SdkLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.casio.cassist.R;
import standin.host.Start;
import standin.receiver.Receiver;

/** J8: when the receiver goes away the app says so, goes Home and drops the control link. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionLostTest {

    @Test
    public void aLostReceiverIsNoticed() throws Exception {
        Receiver receiver = Rig.receiver("127.0.0.166", "Room A", null);
        MainActivity app = (MainActivity) Start.launch();
        // logged in behind the SDK's expiry check, with the control link open as a login opens it
        SdkLevel.login(MOWPSClient.getInstance(app), "127.0.0.166", "tester", "");
        Uart.getInstance().establish("127.0.0.166", 2583);
        Uart.getInstance().inputSourceProcess(app);
        assertEquals(3, Uart.getInstance().getProjectorCount());
        assertEquals(PJConnectionFragment.class, Rig.shown(app).getClass());

        receiver.stop();
        Rig.until("the notice shows", () -> Rig.dialog().equals(app.getString(R.string.MSG_ID072)));
        assertEquals(HomeFragment.class, Rig.shown(app).getClass());
        assertEquals(0, Uart.getInstance().getProjectorCount());
    }
}
