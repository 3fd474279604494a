/*
 * Writes a blank three-page PDF into the Documents folder, starts logged into a receiver that
 * saves what it gets, and taps through the File screen's grids to the PDF list. Opening the only
 * PDF shows a viewer with three pages and three thumbnails; the first page reaches the receiver as
 * a white picture, is shown at the receiver's 1280 width, and each page has a thumbnail and a play
 * image on disk. Last, any thread named onThumbItemSelected must end within two seconds.
 */
package com.dradania.file;

import static com.dradania.file.PhotoViewerTest.WHITE;
import static com.dradania.file.PhotoViewerTest.click;
import static com.dradania.file.PhotoViewerTest.startLoggedIn;
import static com.dradania.file.PhotoViewerTest.near;
import static com.dradania.file.PhotoViewerTest.received;
import static com.dradania.file.PhotoViewerTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import com.dradania.cassist.Global;
import com.dradania.cassist.MainActivity;
import com.telverel.zoomgallery.ZoomImageView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import jp.co.casio.cassist.R;
import standin.receiver.Receiver;

/** J10: File, documents, a folder, a PDF; its pages are rendered, shown and sent to the receiver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocViewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPdfListsOpensWithItsPagesAndItsPageIsSent() throws Throwable {
        File sent = tmp.newFolder();
        Receiver receiver = new Receiver("127.71.7.2", "Room D", null, sent, 1280, 720);
        receiver.start();
        File folder = new File(Environment.getExternalStorageDirectory(), "Documents");
        folder.mkdirs();
        // A new PDPage has no content, which is why the first received page is expected white.
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                pdf.addPage(new PDPage());
            }
            pdf.save(new File(folder, "talk.pdf"));
        }
        MainActivity activity = startLoggedIn("127.71.7.2");
        // The first tap picks the first entry on the File screen's grid and the second the first
        // entry on the grid it opens, ending on the PDF list.
        click((GridView) shown(activity, 100).getView().findViewById(R.id.gridview), 0);
        click((GridView) shown(activity, 1000).getView().findViewById(R.id.gridview), 0);
        ListView pdfs = ((FileListFragment) shown(activity, 200)).getListView();
        assertEquals(1, pdfs.getCount());
        assertEquals("talk.pdf", pdfs.getItemAtPosition(0));
        click(pdfs, 0);

        DocViewerFragment viewer = (DocViewerFragment) shown(activity, 3000);
        assertEquals(3, viewer.m_numPage);
        assertEquals(3, viewer.m_thumbPhotoGallery.getCount());
        BufferedImage first = received(sent, 1);
        assertEquals(1280, ((ZoomImageView) viewer.m_photoViewerGallery.getSelectedView()).getImageWidth());
        assertEquals(WHITE, near(first.getRGB(100, 100)));
        for (int page = 0; page < 3; page++) {
            // formatName, given the page index as a string, names that page's file in both the
            // thumbnail and play folders.
            assertTrue(new File(Global.OfficeThumbFolder, viewer.formatName("" + page)).exists());
            assertTrue(new File(Global.OfficePlayFolder, viewer.formatName("" + page)).exists());
        }
        // the thumbnail monitor ends once the strip's thumbnails are there
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().contains("onThumbItemSelected")) {
                t.join(2000);
                assertFalse(t.getName(), t.isAlive());
            }
        }
        receiver.stop();
    }
}
