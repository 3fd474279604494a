/*
 * Checks the receiver list: a receiver started after launch is absent until the list is pulled
 * down, then both show name and address, an empty name as No Projector Name. Picking a row shows
 * its check mark, hides the other's and enables Select, which was disabled before.
 */
package com.dradania.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dradania.cassist.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.casio.cassist.R;
import standin.host.Start;

/** J4: the receivers that answer are listed on resume and on a pull; picking one checks it and enables Select. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Fakes a pull-down: a press 5 px from the top at mid-width, moves every 40 px down to three
     * quarters of the height, and a release there a second later. For a 1000 px tall layout, moves
     * fall at y 5, 45, ..., 725 and the release at 750.
     */
    private static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 5; y <= layout.getHeight() * 3 / 4; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, layout.getHeight() * 3 / 4, 0));
    }

    @Test
    public void receiversThatAnswerAreListedAndOneIsPicked() throws Exception {
        Rig.receiver("127.0.0.161", "Room A", null);
        MainActivity app = Rig.start("127.0.0.161");
        ListView list = Rig.list(app);
        // The second receiver is not yet running, so its absence here shows the later listing
        // comes from the pull.
        assertEquals(-1, Rig.position(app, "127.0.0.162"));

        Rig.receiver("127.0.0.162", "", "1234");
        pull(app.findViewById(R.id.layout));
        Rig.until("the pull lists the second receiver", () -> Rig.position(app, "127.0.0.162") >= 0);
        String texts = String.join("|", Start.texts(list));
        assertTrue(texts, texts.contains("Room A|127.0.0.161"));
        assertTrue(texts, texts.contains("No Projector Name|127.0.0.162"));

        View select = app.findViewById(R.id.MSG_ID005);
        assertFalse(select.isEnabled());
        int picked = Rig.position(app, "127.0.0.162");
        list.performItemClick(null, picked, 0);
        // Idles the main looper so the click's effects on the rows and on Select apply before they
        // are read.
        Rig.shown(app);
        assertEquals(View.VISIBLE, list.getChildAt(picked).findViewById(R.id.ib_check).getVisibility());
        assertEquals(View.GONE, list.getChildAt(Rig.position(app, "127.0.0.161")).findViewById(R.id.ib_check).getVisibility());
        assertTrue(select.isEnabled());
    }
}
