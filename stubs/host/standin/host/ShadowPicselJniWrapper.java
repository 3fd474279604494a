/*
 * Stand-in for the document renderer behind PicselJniWrapper's natives (a native library that
 * can't be had); the renderer itself is not rebuilt. Loading a PDF reads its page count, and each
 * page asked for is written as a plain picture (its page number on white) of the asked size, as
 * page-NNNN.jpg in the asked folder, where the page services and the viewer look for it.
 */
package standin.host;

import com.telverel.wifidocutil.PicselJniWrapper;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

@Implements(PicselJniWrapper.class)
public class ShadowPicselJniWrapper {

    @RealObject
    private PicselJniWrapper engine;

    private int pageCount = 0;

    /** Returns the document's page count, or 0 when it can't be read. */
    @Implementation
    protected int picselDocumentLoad(String filePath, String fontFolders) {
        engine.PicselState = PicselJniWrapper.STATE_PICSEL_DOCLOADING;
        try (PDDocument document = Loader.loadPDF(new File(filePath))) {
            pageCount = document.getNumberOfPages();
        } catch (IOException e) {
            pageCount = 0;
        }
        engine.PicselState = PicselJniWrapper.STATE_PICSEL_DOCLOADDONE;
        return pageCount;
    }

    /** Writes pages firstPage..lastPage (0-based); returns 0, or -1 when one can't be written. */
    @Implementation
    protected int picselGenThumb(int quality, int firstPage, int lastPage, int width, int height,
            String folder, boolean cache) {
        engine.PicselState = PicselJniWrapper.STATE_PICSEL_GENING;
        int result = 0;
        for (int page = firstPage; page <= lastPage; page++) {
            File file = new File(folder, String.format("page-%04d.jpg", page));
            try {
                if (page < 0 || page >= pageCount) {
                    throw new IOException("no page " + page);
                }
                writePage(page, width, height, file);
                engine.onThumbDone(file.getPath(), page, 0);
            } catch (IOException e) {
                result = -1;
            }
        }
        engine.PicselState = PicselJniWrapper.STATE_PICSEL_GENDONE;
        return result;
    }

    @Implementation
    protected int getPicselState() {
        return engine.PicselState;
    }

    @Implementation
    protected void picselFinalise() {
        pageCount = 0;
        engine.PicselState = PicselJniWrapper.STATE_PICSEL_STANDBY;
    }

    /** Written aside and moved in, so a reader polling for the file never sees half of it. */
    private static void writePage(int page, int width, int height, File file) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 3));
        g.drawString(Integer.toString(page + 1), width / 3, height * 2 / 3);
        g.dispose();
        file.getParentFile().mkdirs();
        File part = File.createTempFile("page", ".part", file.getParentFile());
        ImageIO.write(image, "jpg", part);
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
