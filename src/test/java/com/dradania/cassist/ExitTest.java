/*
 * Goes to Home, presses Back and expects a showing dialog with the exit message; pressing its
 * positive button must leave the activity finishing. The main looper is idled after selecting Home
 * and after the button, so the fragment switch and any posted work have run before each check.
 */
package com.dradania.cassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.casio.cassist.R;
import standin.host.Start;

/** J3: Back on Home, the root screen, asks to exit, and OK finishes the app. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    @Test
    public void backAtTheRootAsksToExit() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.selectItem(MainActivity.HOME_INDEX, null);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.MSG_ID075), shadowOf(dialog).getMessage().toString());
        // The positive button is the OK that confirms the exit.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
