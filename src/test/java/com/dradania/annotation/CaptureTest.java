/*
 * Checks the drawing toolbar's capture over the browser screen in three steps that share one
 * launched activity. First, a capture after a red stroke shows the saved message and writes a
 * picture as wide as the browser's content frame, red where the stroke lies and not red elsewhere.
 * Second, a toolbar built over a two-page flipper returns to the edit page when close follows edit
 * with nothing drawn. Third, with the camera folder replaced by a plain file, a further capture
 * leaves the latest dialog unchanged, so no new saved message appeared.
 */
package com.dradania.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ViewFlipper;

import com.dradania.cassist.MainActivity;
import com.dradania.cassist.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import jp.co.casio.cassist.R;
import standin.host.Start;

/** J11: capture saves the drawn-over browser to the gallery's camera folder and says so. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {

    @Test
    public void captureSavesThePicture() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.selectItem(MainActivity.INTERNET_INDEX, null);
        AnnotationTest.idle(300);
        AnnotationTest.drawRedStroke(activity);
        activity.findViewById(R.id.btn_draw_capture).performClick();
        assertEquals(activity.getString(R.string.MSG_ID070), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        BufferedImage saved = AnnotationTest.last(new File(Storage.DIRECTORY_CAMERA));
        View frame = activity.findViewById(R.id.internet_layout_content);
        assertEquals(frame.getWidth(), saved.getWidth());
        // The point 100,100 is expected on the stroke and 150,50 off it, both read from the saved
        // picture's own pixels.
        assertTrue(AnnotationTest.reddish(saved.getRGB(100, 100)));
        assertFalse(AnnotationTest.reddish(saved.getRGB(150, 50)));

        // With nothing drawn since the capture, the toolbar's close returns to the edit page at once.
        ViewFlipper pages = new ViewFlipper(activity);
        // Two empty children give the flipper pages whose displayed index the toolbar can change
        // and the test can read back.
        pages.addView(new View(activity));
        pages.addView(new View(activity));
        AnnotationView toolbar = new AnnotationView(pages, new AnnotationModel(activity));
        View edit = new View(activity);
        // Bare views carrying the button ids stand in the toolbar's onClick for the edit and close
        // buttons.
        edit.setId(R.id.btn_draw_edit);
        View close = new View(activity);
        close.setId(R.id.btn_draw_close);
        toolbar.onClick(edit);
        toolbar.onClick(close);
        assertEquals(AnnotationView.DRAW_EDIT_PAGE, pages.getDisplayedChild());

        // A capture whose picture can't be written does not say it was saved.
        File folder = new File(Storage.DIRECTORY_CAMERA);
        // Moving the folder aside and putting an empty file at its path leaves no directory to
        // write into; both steps must succeed or the check below would prove nothing.
        assertTrue(folder.renameTo(new File(folder.getPath() + ".old")) && folder.createNewFile());
        AlertDialog savedDialog = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.btn_draw_capture).performClick();
        // The dialog from the first capture must still be the latest AlertDialog, so the failed
        // capture opened none at all.
        assertSame(savedDialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
