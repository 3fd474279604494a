/*
 * Checks the path for using the app without a receiver. A login address and name are stored first
 * so that their clearing can be seen; the MSG_ID004 button must then set the
 * use-without-connecting flag and null both, and Select must open Home.
 */
package com.dradania.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradania.cassist.MainActivity;
import com.dradania.preference.SettingsPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.casio.cassist.R;
import standin.host.Start;

/** J6: "use without connecting" clears the stored login, and Select then opens Home. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneTest {

    @Test
    public void useWithoutConnectingOpensHome() throws Exception {
        MainActivity app = (MainActivity) Start.launch();
        SettingsPreference settings = SettingsPreference.getInstance(app);
        settings.setLoginIP("127.0.0.163");
        settings.setLoginName("tester");

        app.findViewById(R.id.MSG_ID004).performClick();
        assertTrue(settings.getUseWithoutConnecting());
        assertNull(settings.getLoginIP());
        assertNull(settings.getLoginName());
        // Select is pressed with no receiver picked in the list.
        app.findViewById(R.id.MSG_ID005).performClick();
        assertEquals(HomeFragment.class, Rig.shown(app).getClass());
    }
}
