package com.dradania.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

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
        assertTrue(AnnotationTest.reddish(saved.getRGB(100, 100)));
        assertFalse(AnnotationTest.reddish(saved.getRGB(150, 50)));
    }
}
