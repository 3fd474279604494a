/*
 * Routes the capture settings and Open to a frame source, which callers reach through dlcap.
 * SetFileName makes the choice: a non-empty name picks StillImage and an empty one DLCap, and Open
 * falls back to DLCap when no choice was made. StillImage renders its picture once per Open into a
 * frame buffer of the set bit depth and sends it as a single image block on a thread of its own,
 * each send waiting for the one before. The capture settings are forwarded only to DLCap, so they
 * do not affect the still picture.
 */
package com.telverel.wps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Chooses the frame source for the image block channel: a still image for file mode and the
 * image buffer mode (a non-empty file name), the capture engine DLCap otherwise. The capture
 * settings go to DLCap.
 */
public class DLCapPool
{
    /**
     * The chosen source; null until SetFileName or Open picks one.
     */
    public FrameBufferBase dlcap = null;

    private final DLCap m_Cap = new DLCap();
    private final StillImage m_Still = new StillImage();

    public void SetFileName(String szFileName)
    {
        m_Still.m_strFileName = szFileName;
        // szFileName must not be null, since its length is read. The name is stored even when
        // empty, and SetImageBuffer alone does not switch to StillImage.
        dlcap = (szFileName.length() > 0) ? m_Still : m_Cap;
    }

    /**
     * Once a buffer is set, StillImage reads its size and pixels from the buffer rather than from
     * the file; the buffer must hold width * height pixels at the given bpp.
     */
    public void SetImageBuffer(ByteBuffer imgBuf, int width, int height, int bpp)
    {
        m_Still.m_ImageBuffer = imgBuf;
        m_Still.m_nImgWidth = width;
        m_Still.m_nImgHeight = height;
        m_Still.m_nImgBpp = bpp;
    }

    /**
     * DLCapCore always captures the whole frame, every layer included: nothing to choose.
     */
    public void SetCapLayer(boolean bCapLayer)
    {
    }

    public void Set16BitRGB(boolean bRGB565)
    {
        m_Cap.Set16BitRGB(bRGB565);
    }

    public void SetRectDist(int nRectDist)
    {
        m_Cap.SetRectDist(nRectDist);
    }

    public void SetMaxFrameTime(int nMaxFrameTime)
    {
        m_Cap.SetMaxFrameTime(nMaxFrameTime);
    }

    public void SetMaxFPS(int nMaxFPS)
    {
        m_Cap.SetMaxFPS(nMaxFPS);
    }

    public void SetWindowCapture(View hCapWnd, boolean bBitBltCap)
    {
        m_Cap.SetWindowCapture(hCapWnd);
    }

    public void SetScreenCapture(int nCapScr)
    {
        m_Cap.SetScreenCapture(nCapScr);
    }

    public void SetCursorMode(boolean bCursorMode)
    {
        m_Cap.SetCursorMode(bCursorMode);
    }

    public void SetRotateDegree(int degree)
    {
        m_Cap.SetRotateDegree(degree);
    }

    public void SetSelectFmt(IBClient.IB_FORMAT SelectFmt)
    {
        m_Cap.SetSelectFmt(SelectFmt);
    }

    /**
     * Before a source is chosen, these ask DLCap.
     */
    public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight)
    {
        ((dlcap != null) ? dlcap : m_Cap).GetWindowSize(nWidth, nHeight);
    }

    public void SetBitCount(short biBitCount)
    {
        ((dlcap != null) ? dlcap : m_Cap).SetBitCount(biBitCount);
    }

    public int Open(DLCAP_IB_FUNC IBFunc, byte[] pParameter, int nOutWidth, int nOutHeight) throws WPSException
    {
        // Without an earlier SetFileName, the capture engine is used.
        if (dlcap == null) {
            dlcap = m_Cap;
        }
        return dlcap.Open(IBFunc, pParameter, nOutWidth, nOutHeight);
    }

    /**
     * A picture from a file or from an image buffer, fitted into the output frame with its
     * aspect kept on black, and sent whole: once on start, and again on refresh and resume.
     * 32-bit frames hold BGRA bytes, 16-bit frames 565 pixels. An image buffer holds
     * m_nImgWidth by m_nImgHeight pixels, BGRA at 32 bits or 565 at 16.
     */
    static class StillImage extends FrameBufferBase
    {
        String m_strFileName = "";
        ByteBuffer m_ImageBuffer = null;
        int m_nImgWidth;
        int m_nImgHeight;
        int m_nImgBpp;

        /**
         * Depth of the frame that is built: 16 gives 565 pixels, any other value 4-byte pixels. It
         * must be set before Open, which builds the frame at this depth.
         */
        private short m_biBitCount = 32;
        private int m_nWidth;
        private int m_nHeight;
        private ByteBuffer m_pFB = null;
        private DLCAP_IB_FUNC m_IBFunc = null;
        private byte[] m_pParameter = null;
        /**
         * Volatile because a send thread sets it to stopped on failure, while the caller's thread
         * reads and sets it.
         */
        private volatile STATUS m_nStatus = STATUS.STATUS_STOP;
        /**
         * The most recent send thread; each new send thread joins this one first.
         */
        private Thread m_hSendThread = null;

        @Override
        public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight)
        {
            // From a file only the bounds are decoded, not the pixels.
            if (m_ImageBuffer == null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(m_strFileName, opts);
                nWidth.put(0, opts.outWidth);
                nHeight.put(0, opts.outHeight);
                return;
            }
            nWidth.put(0, m_nImgWidth);
            nHeight.put(0, m_nImgHeight);
        }

        @Override
        public void SetBitCount(short biBitCount)
        {
            m_biBitCount = biBitCount;
        }

        @Override
        public void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight)
        {
            // These are relative puts, unlike GetWindowSize's put at index 0, so each value lands
            // at the buffer's position and moves the position on.
            nWidth.put(m_nWidth);
            nHeight.put(m_nHeight);
        }

        @Override
        public int Open(DLCAP_IB_FUNC IBFunc, byte[] pParameter, int nOutWidth, int nOutHeight) throws WPSException
        {
            // Close first waits for running sends and drops the old frame, so every send of the
            // last run is done before the new frame is built.
            Close();
            m_IBFunc = IBFunc;
            m_pParameter = pParameter;
            m_nWidth = nOutWidth;
            m_nHeight = nOutHeight;

            Bitmap src = LoadPicture();
            if (src == null) {
                // A file that cannot be opened or decoded ends Open here.
                throw new WPSException(Error.IB_OPEN_JPGRD, m_strFileName, null, null);
            }
            Bitmap frame = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.ARGB_8888);
            // The smaller ratio fits both sides: a 1600x1200 picture in an 800x480 frame gives
            // scale min(0.5, 0.4) = 0.4, so it is drawn at 640x480 from x 80 to 720, with black
            // bars left and right.
            float scale = Math.min((float) m_nWidth / src.getWidth(), (float) m_nHeight / src.getHeight());
            int w = Math.round(src.getWidth() * scale);
            int h = Math.round(src.getHeight() * scale);
            Rect dst = new Rect((m_nWidth - w) / 2, (m_nHeight - h) / 2, (m_nWidth - w) / 2 + w, (m_nHeight - h) / 2 + h);
            Canvas canvas = new Canvas(frame);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(src, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));

            int[] argb = new int[m_nWidth * m_nHeight];
            frame.getPixels(argb, 0, m_nWidth, 0, 0, m_nWidth, m_nHeight);
            // Little-endian, so putInt of an ARGB int writes B, G, R, A; an 800x480 frame at 32
            // bits takes 800 * 480 * 32 / 8 = 1536000 bytes.
            ByteBuffer fb = ByteBuffer.allocate(argb.length * m_biBitCount / 8).order(ByteOrder.LITTLE_ENDIAN);
            for (int c : argb) {
                if (m_biBitCount == 16) {
                    // Keeps the top 5 bits of red, 6 of green and 5 of blue: white 0xFFFFFFFF
                    // becomes 0xFFFF.
                    fb.putShort((short) ((c >> 8 & 0xF800) | (c >> 5 & 0x07E0) | (c >> 3 & 0x001F)));
                } else {
                    fb.putInt(c);
                }
            }
            m_pFB = fb;
            return 0;
        }

        /**
         * The picture: the file decoded, or the image buffer's pixels.
         */
        private Bitmap LoadPicture()
        {
            if (m_ImageBuffer == null) {
                try (FileInputStream in = new FileInputStream(m_strFileName)) {
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Log.e("AWSENDER", "DLCapPool:: " + e);
                    return null;
                }
            }
            // Reads by absolute index from a little-endian duplicate, so the image buffer's own
            // position and byte order are left as they were.
            ByteBuffer buf = m_ImageBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            int[] argb = new int[m_nImgWidth * m_nImgHeight];
            for (int i = 0; i < argb.length; i++) {
                if (m_nImgBpp == 16) {
                    int v = buf.getShort(2 * i);
                    // getShort sign-extends, but the masks keep only the 16 pixel bits; the low
                    // bits of each channel stay 0, so 0xFFFF gives 0xFFF8FCF8.
                    argb[i] = 0xFF000000 | (v & 0xF800) << 8 | (v & 0x07E0) << 5 | (v & 0x001F) << 3;
                } else {
                    // Alpha is forced to opaque, whatever the fourth byte holds.
                    argb[i] = buf.getInt(4 * i) | 0xFF000000;
                }
            }
            return Bitmap.createBitmap(argb, m_nImgWidth, m_nImgHeight, Bitmap.Config.ARGB_8888);
        }

        @Override
        public boolean Start()
        {
            m_nStatus = STATUS.STATUS_PLAY;
            Send();
            return true;
        }

        private void Send()
        {
            final IMAGE_BLOCK block = new IMAGE_BLOCK();
            block.pFB = m_pFB;
            // rectIB is inclusive, so the whole frame ends at width - 1 and height - 1, and the
            // block is the only one of its frame (1 of 1).
            block.lBytes = m_nWidth * m_nHeight * m_biBitCount / 8;
            block.rectIB.set(0, 0, m_nWidth - 1, m_nHeight - 1);
            block.bRefresh = true;
            block.bClear = true;
            block.usIbSerialNum = 1;
            block.usIbTotalNum = 1;
            block.nColorFormat = (m_biBitCount == 16) ? COLOR_FORMAT.CF_16BPP_565 : COLOR_FORMAT.CF_32BPP_0888;
            final DLCAP_IB_FUNC func = m_IBFunc;
            // Held in an array so that the new thread can drop its reference to the previous
            // thread once it has joined it.
            final Thread[] prev = { m_hSendThread };
            m_hSendThread = new Thread("StillImage") {
                @Override
                public void run() {
                    try {
                        Thread p = prev[0];
                        prev[0] = null;
                        if (p != null) {
                            // Waiting for the previous send keeps blocks in the order they were
                            // made, and one at a time.
                            p.join();
                        }
                        func.performFunction(block, m_pParameter);
                    } catch (WPSException e) {
                        Log.e("AWSENDER", "DLCapPool:: ", e);
                        // A failed send stops the still image, so RefreshScreen sends nothing more
                        // until Start or Resume; an interruption leaves the status as it was.
                        m_nStatus = STATUS.STATUS_STOP;
                    } catch (InterruptedException e) {
                        Log.e("AWSENDER", "DLCapPool:: ", e);
                    }
                }
            };
            m_hSendThread.start();
        }

        @Override
        public void RefreshScreen()
        {
            // Sends only while playing; after Pause or Stop, a refresh sends nothing.
            if (m_nStatus == STATUS.STATUS_PLAY) {
                Send();
            }
        }

        @Override
        public void Pause()
        {
            // Sets only the status; a send that has already started still runs.
            m_nStatus = STATUS.STATUS_PAUSE;
        }

        @Override
        public void Resume()
        {
            m_nStatus = STATUS.STATUS_PLAY;
            Send();
        }

        @Override
        public STATUS GetStatus()
        {
            return m_nStatus;
        }

        @Override
        public void Stop()
        {
            m_nStatus = STATUS.STATUS_STOP;
            Thread t = m_hSendThread;
            // Joining the last send thread also waits for every earlier one, since each joined its
            // predecessor; when a send thread calls Stop itself, the join is skipped, because a
            // thread joining itself would never return.
            if (t != null && t != Thread.currentThread()) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    Log.e("AWSENDER", "DLCapPool:: ", e);
                }
            }
            m_hSendThread = null;
        }

        @Override
        public void Close()
        {
            Stop();
            m_pFB = null;
        }
    }
}
