/*
 * Checks that the pen choices made on the draw tools screen reach drawing. Starting from four
 * colours, the three colour clicks must leave a palette of four, and the size button must store
 * the key big. A stroke drawn straight on a fresh 100x100 bitmap then comes out green, and wide
 * enough to cover a pixel 12 px off its line.
 */
package com.dradania.preference;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.dradania.cassist.MainActivity;
import com.dradania.fragment.SettingsFragment;
import com.dradania.paint.PaintingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.co.casio.cassist.R;
import standin.host.Start;

import static com.dradania.fragment.SettingsTest.row;
import static com.dradania.fragment.SettingsTest.rowView;
import static com.dradania.fragment.SettingsTest.shown;
import static com.dradania.fragment.SettingsTest.tap;

/** J16: pen colours (1 to 4 of 8) and size chosen in Settings are what drawing uses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawToolsTest {

    @Test
    public void aPenColourAndSizeChoiceChangeTheDrawing() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.selectItem(MainActivity.SETTINGS_INDEX, null);
        SettingsFragment settings = (SettingsFragment) shown(activity);
        tap(settings, row(settings, R.string.MSG_ID039));
        DrawToolSettingsPreference tools = (DrawToolSettingsPreference) shown(activity);

        // black, white, red and blue to start with: a fifth is refused until one is taken off
        View colours = rowView(tools, 0);
        colours.findViewById(R.id.MSG_ID051).performClick();
        colours.findViewById(R.id.MSG_ID047).performClick();
        colours.findViewById(R.id.MSG_ID051).performClick();
        rowView(tools, 1).findViewById(R.id.settings_pen_size_big).performClick();
        SettingsPreference pref = SettingsPreference.getInstance(activity);
        // getColors reads the chosen colours from the stored settings, and syncColors turns them
        // into the palette drawing uses.
        int[] palette = PenController.getInstance(activity).syncColors(PenController.getInstance(activity).getColors(pref));
        assertEquals(4, palette.length);
        assertEquals("big", pref.getSizeKey());

        PaintingView pen = PaintingView.getInstance(activity);
        // A fresh bitmap, so the pixels read below can only have been set by this stroke.
        pen.setBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // One stroke along y 50: down at x 10, a move to x 90, and up at x 90.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 90}, {MotionEvent.ACTION_UP, 90}}) {
            pen.onTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 50, 0));
        }
        assertEquals(Color.GREEN, pen.getBitmap().getPixel(50, 50));
        // y 62 is 12 px below the line; a 30 px pen reaches 15 px to each side, so 62 is covered.
        assertEquals(Color.GREEN, pen.getBitmap().getPixel(50, 62)); // a big pen is 30 px wide
    }
}
