/*
 * Captures the screen, either from the device framebuffer through native calls or from a given
 * View's drawing cache, and delivers the pixels or an encoded H.264/JPEG frame to a DLCAP_IB_FUNC
 * callback as image blocks. Callers set the options first, then Open measures the source, works
 * out the output sizes and allocates buffers through InitFrameBuffer, and Start runs CapFunc on
 * its own thread. Each pass of that loop grabs a frame with GrabFullScreen, finds changed
 * rectangles, copies m_pFBNew into m_pFBOld and hands blocks to SendImageBlock. Pause, Resume and
 * Stop only change the volatile m_nStatus, which the loop polls. Close stops and joins the thread,
 * then releases the buffers, and the Global flags choose the capture and encode path at every
 * stage.
 */
package com.telverel.wps;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.telverel.util.Am264CapJniWrapper;
import com.telverel.util.CheckNeonJni;
import com.telverel.util.EncodeDecodeVideo;
import com.telverel.util.FbJni;
import com.telverel.util.ImageUtilJni;
import com.telverel.util.Tools;
import com.telverel.util.VirtualFBSurfaceView;
import com.telverel.util.WpsJni;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

public class DLCapCore extends FrameBufferBase {

    // [Variables on capturing framebuffer]
    private ByteBuffer m_pFBOld = null;
    /**
     * m_pFBNew is the working frame. It is passed to FbJni.initBuffer each time it is allocated,
     * and the rotation, conversion and scaling steps all act on it in place. m_pFBOld is
     * heap-backed because the dirty-rect scan and the direct-capture paths call array() on it, and
     * it is the buffer handed to the callback.
     */
    private ByteBuffer m_pFBNew = null;

    /**
     * Receives the dirty rectangles from WpsJni.scanDirtyRect as four 4-byte ints each (16 bytes
     * per rectangle), so these 512 bytes hold 32 rectangles.
     */
    private ByteBuffer vecRectBlk = ByteBuffer.allocate(512);
    public IMAGE_BLOCK m_ImageBlock = new IMAGE_BLOCK();

    /**
     * Holds the value returned by FbJni.openX264 and is only logged as JpegFd.
     */
    private int fbDevFd = 0;
    /**
     * SetRotateDegree post-rotates this matrix on every call, so repeated calls add their angles
     * together instead of replacing them.
     */
    private Matrix mtx = new Matrix();
    private boolean m_bSameRectSize;
    /**
     * Degrees of rotation. A value where % 180 is not zero swaps width and height in the size, YUV
     * and scaling steps, and a value where % 360 is not zero makes the capture paths call
     * ImageUtilJni.rotateBitmap.
     */
    private int m_nRotateDegree;
    private int m_nOutHeight;
    private int m_nOutWidth;
    private View m_hCapWnd = null;

    private byte[] m_pParameter;

    int i = 0;

    public void SetErrorEventListener(OnErrorEventListener listener) {
        this.errorEventListener = listener;
    }
    private OnErrorEventListener errorEventListener = null;

    /**
     * Forwards an error code to the listener if one is set. CapFunc calls this from a new thread
     * after a WPSException has stopped capture.
     */
    public void OnError(int nReason) {
        if( errorEventListener != null ) {
            errorEventListener.OnError(nReason);
        }
    }


    // framebuffer parameters
    static long[] smem_len = null;
    /**
     * These static one-element arrays serve as out-parameters for FbJni.getFbInfo. Every instance
     * shares them, and each constructor call replaces them with new zeroed arrays.
     * GetFbColorFormat and the stride arithmetic in GrabFullScreen read index 0.
     */
    static long[] line_length = null;
    static int[] xres = null;
    static int[] yres = null;
    static long[] xoffset = null;
    static long[] yoffset = null;
    static int[] bits_per_pixel = null;
    static int[] roffset = null;
    static int[] goffset = null;
    static int[] boffset = null;

    /**
     * Allocates the framebuffer-info arrays. Until GrabFullScreen calls getFbInfo they hold zeros,
     * so GetFbColorFormat falls through to its error branch and returns 0.
     */
    public DLCapCore()
    {
        smem_len = new long[1];
        line_length = new long[1];
        xres = new int[1];
        yres = new int[1];
        xoffset = new long[1];
        yoffset = new long[1];
        bits_per_pixel = new int[1];
        roffset = new int[1];
        goffset = new int[1];
        boffset = new int[1];
    }

    // 0: RGB565, 1: BGR565, 2: RGBA8888, 3: BGRA8888, 4: ARGB8888, 5: ABGR8888
    public static int GetFbColorFormat()
    {
        // Maps bits per pixel and the red/green/blue bit offsets to a format code. For example, 32
        // bpp with red at 16, green at 8 and blue at 0 gives 3 (BGRA8888). An unmatched layout
        // falls back to 1 at 16 bpp or 2 at 32 bpp, and any other depth logs an error and leaves
        // 0.
        int fb_format = 0;
        if(bits_per_pixel[0] == 16 && roffset[0] == 0 && goffset[0] == 5 && boffset[0] == 11)
            fb_format = 0;
        else if(bits_per_pixel[0] == 16 && boffset[0] == 0 && goffset[0] == 5 && roffset[0] == 11)
            fb_format = 1;
        else if(bits_per_pixel[0] == 32 && roffset[0] == 0 && goffset[0] == 8 && boffset[0] == 16)
            fb_format = 2;
        else if(bits_per_pixel[0] == 32 && boffset[0] == 0 && goffset[0] == 8 && roffset[0] == 16)
            fb_format = 3;
        else if(bits_per_pixel[0] == 32 && roffset[0] == 8 && goffset[0] == 16 && boffset[0] == 24)
            fb_format = 4;
        else if(bits_per_pixel[0] == 32 && boffset[0] == 8 && goffset[0] == 16 && roffset[0] == 24)
            fb_format = 5;
        else
        {
            Log.w("AWSENDER", String.format("DLCapCore:: Frame buffer color foramt unknown: red-off: %d, green-off: %d, blue-off: %d", roffset[0], goffset[0], boffset[0]));
            if(bits_per_pixel[0] == 16)
            {
                Log.i("AWSENDER", "DLCapCore:: Auto set to BGR565");
                fb_format = 1;
            }
            else if(bits_per_pixel[0] == 32)
            {
                Log.i("AWSENDER", "DLCapCore:: Auto set to RGBA8888");
                fb_format = 2;
            }
            else
                Log.e("AWSENDER", "DLCapCore:: Unknown color format and incompatible color depth will cause a fatal error soon!");
        }
        return fb_format;
    }

    /**
     * Swaps the red and blue bytes of m_pFBNew over m_nWndWidth × m_nWndHeight pixels. The array
     * variant is used when the buffer exposes a backing array, and the direct-buffer variant
     * otherwise.
     */
    public void ConvertBufferColor()
    {
        m_pFBNew.rewind();
        // Convert form RGBA to BGRA
        if( m_pFBNew.hasArray() )
            ImageUtilJni.BGRAtoRGBA(m_pFBNew.array(), m_nWndWidth, m_nWndHeight);
        else
            ImageUtilJni.BGRAtoRGBAforDirectBuf(m_pFBNew, m_nWndWidth, m_nWndHeight);
    }

    @Override
    public void SetWindowCapture(View hCapWnd) {
        Log.d("AWSENDER", String.format("DLCapCore:: SetWindowCapture %s", (hCapWnd == null) ? "null" : hCapWnd));
        m_hCapWnd = hCapWnd;
    }

    @Override
    public void SetRotateDegree(int degree) {
        Log.d("AWSENDER", String.format("DLCapCore:: SetRotateDegree %d", degree));
        m_nRotateDegree = degree;
        mtx.postRotate(m_nRotateDegree);
    }

    private IBClient.IB_FORMAT m_SelectFmt;

    @Override
    public void SetSelectFmt(IBClient.IB_FORMAT SelectFmt) {
        Log.d("AWSENDER", String.format("DLCapCore:: SetSelectFmt %s", SelectFmt));
        m_SelectFmt = SelectFmt;
    }

    @Override
    public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight) {
        Log.v("AWSENDER", "DLCapCore:: GetWindowSize");
        int nTries = 0;

        if (m_hCapWnd == null) {
            do {
                nTries++;
                nWidth.rewind();
                nHeight.rewind();
                int w, h;

                if ((m_nRotateDegree % 180) == 0) {
                    int bpp = FbJni.getFbBpp();
                    int linelen = (int)FbJni.getFbLineLen();
                    Log.d("AWSENDER", String.format("DLCapCore:: bpp = %d, linelen = %d",
                            bpp, linelen));
                    if (bpp != 0) {
                        // A zero bpp would divide by zero, so the width is set to -1 instead,
                        // which keeps the retry loop going.
                        w = (int) (FbJni.getFbLineLen() / (FbJni.getFbBpp() / 8));
                    } else {
                        w = -1;
                    }
                    h = FbJni.getFbYRes();

                    if (Global.bUseH264) {
                        if (Global.bUseAm264) {
                            nWidth.put(Global.Am264Width);
                            nHeight.put(Global.Am264Height);
                        } else if (Global.bUseKitkat264) {
                            nWidth.put(Global.KitkatWidth);
                            nHeight.put(Global.KitkatHeight);
                        } else {
                            nWidth.put(w);
                            nHeight.put(h);
                        }
                    } else {
                        nWidth.put(w);
                        nHeight.put(h);
                    }

                    Log.d("AWSENDER", String.format("DLCapCore:: GetWindowSize rotate: %d w:%d, h:%d",
                            m_nRotateDegree, w, h));
                } else {
                    w = FbJni.getFbYRes();
                    int bpp = FbJni.getFbBpp();
                    h = (bpp != 0) ? (int) (FbJni.getFbLineLen() / (bpp / 8)) : -1;

                    if (Global.bUseH264) {
                        if (Global.bUseAm264) {
                            nWidth.put(Global.Am264Width);
                            nHeight.put(Global.Am264Height);
                        } else if (Global.bUseKitkat264) {
                            nWidth.put(Global.KitkatWidth);
                            nHeight.put(Global.KitkatHeight);
                        } else {
                            nWidth.put(w);
                            nHeight.put(h);
                        }
                    } else {
                        nWidth.put(w);
                        nHeight.put(h);
                    }

                    Log.d("AWSENDER", String.format("DLCapCore:: GetWindowSize rotate: %d w:%d, h:%d",
                            m_nRotateDegree, w, h));
                }

                // The loop gives up after 1001 tries spaced about 10 ms apart and returns whatever
                // was last written, which can be -1.
                if (nTries > 1000) {
                    Log.e("AWSENDER", "DLCapCore:: Can not get window size");
                    return;
                }

                // Rewinding at the top of each try makes every put overwrite index 0, and the loop
                // condition reads index 0 with absolute gets.
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (InterruptedException e) {
                    Log.e("AWSENDER", "DLCapCore:: ", e);
                }

            } while ((nWidth.get(0) < 0) || (nHeight.get(0) < 0));
        }
        else {
            nWidth.rewind();
            nHeight.rewind();
            nWidth.put(m_hCapWnd.getWidth());
            nHeight.put(m_hCapWnd.getHeight());
        }
    }


    public int GetWindowBitCount()
    {
        Log.v("AWSENDER", "DLCapCore:: GetWindowBitCount");
        int biBitCount = 16;

        if (m_hCapWnd == null) {
            biBitCount = FbJni.getFbBpp();
            Log.d("AWSENDER", String.format("DLCapCore:: GetWindowBitCount %d",
                    biBitCount));
        } else {

            m_hCapWnd.setDrawingCacheEnabled(true);

            Bitmap bm = m_hCapWnd.getDrawingCache();

            Bitmap.Config cfg = (bm != null) ? bm.getConfig() : null;

            if (cfg == Bitmap.Config.RGB_565) {
                biBitCount = 16;
            } else if (cfg == Bitmap.Config.ARGB_8888) {
                biBitCount = 32;
            }
        }

        return biBitCount;
    }


    /**
     * First opens the capture source that the Global flags select, but only when no View is set.
     * Then it sizes the buffers as m_nFbWidth × m_nOutHeight × m_biBitCount / 8; for example, 1088
     * × 1920 × 32 / 8 = 8,355,840 bytes. A failure to open the source becomes IB_OPEN_SCR_CAP
     * "-1", a buffer failure becomes "-2", and running out of memory becomes JAVA_EXCEPTION.
     */
    private int InitFrameBuffer() throws WPSException {
        Log.v("AWSENDER", "DLCapCore:: InitFrameBuffer");

        try {
            if (m_hCapWnd == null) {
                if (Global.bGetFrameDirectly) {
                    if (Global.bUseH264) {
                        if (Global.bUseAm264) {
                            // De-initialising before initialising makes sure an encoder left from
                            // an earlier Open is released before a new one is created at the
                            // configured size.
                            Am264CapJniWrapper.JavaDeInit();
                            Am264CapJniWrapper.JavaInit(Global.Am264Width, Global.Am264Height);
                        } else if (Global.bUseKitkat264) {
                            FbJni.initFb();
                            FbJni.setFbMaxFps(0);
                            FbJni.openKitkatCap(Global.KitkatWidth, Global.KitkatHeight, Global.KitkatBitRate, 0);
                        } else if (Global.bUseMediaCodec) {
                            EncodeDecodeVideo.h264_init("video/avc", m_nFbWidth, m_nOutHeight, 20, 2000000); // TODO: parameterize the hard-coded value
                        } else
                            fbDevFd = FbJni.openX264(m_nRotateDegree % 360, Global.nQuality);
                    }

                    Log.d("AWSENDER", "DLCapCore:: JpegFd =" + fbDevFd);
                } else {
                    // In the raw framebuffer path, the native framebuffer is initialised and its
                    // frame rate capped at the value from Tools.getSFMaxFPS.
                    FbJni.initFb();
                    FbJni.setFbMaxFps (Tools.getSFMaxFPS());
                }
            }
        } catch (Exception e) {
            Log.e("AWSENDER", "DLCapCore:: ", e);
            throw new WPSException(Error.IB_OPEN_SCR_CAP,
                    Integer.toString(-1), null, null);
        }

        try {
            Log.d("AWSENDER", "DLCapCore:: Use native to read fb and allocate direct buffer (m_pFBNew) size=" + (m_nFbWidth * m_nOutHeight * m_biBitCount / 8));

            // An existing m_pFBNew whose limit already covers the new size is reused with a
            // smaller limit. Otherwise it is replaced, and the new buffer has to be registered
            // again with FbJni.initBuffer.
            if (m_pFBNew != null) {
                if (m_pFBNew.limit() >= m_nFbWidth * m_nOutHeight * m_biBitCount / 8) {
                    (m_pFBNew).limit(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
                } else {
                    // The old reference is dropped and a GC is requested before the replacement is
                    // allocated, so the two large direct buffers need not exist at the same time.
                    m_pFBNew = null;
                    System.gc();
                    m_pFBNew = ByteBuffer.allocateDirect(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
                    Log.v("AWSENDER", "DLCapCore:: Pass m_pFBNew to Native");

                    FbJni.initBuffer(m_pFBNew);
                }
            } else {
                m_pFBNew = ByteBuffer.allocateDirect(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
                Log.v("AWSENDER", "DLCapCore:: Pass m_pFBNew to Native");

                FbJni.initBuffer(m_pFBNew);
            }

            // This buffer is always allocated
            Log.d("AWSENDER", "DLCapCore:: allocate buffer (m_pFBOld) size=" + (m_nFbWidth * m_nOutHeight * m_biBitCount / 8));
            // m_pFBOld is allocated fresh on every call, so its capacity always matches the
            // current output size.
            m_pFBOld = ByteBuffer.allocate(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);

        } catch (Exception e) {
            Log.e("AWSENDER", "DLCapCore:: ", e);
            throw new WPSException(Error.IB_OPEN_SCR_CAP, Integer.toString(-2), null, null);

        } catch (OutOfMemoryError e) {
            Log.e("AWSENDER", "DLCapCore:: ", e);
            throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
        }

        return 0;
    }


    private void ReleaseFrameBuffer()
    {
        Log.v("AWSENDER", "DLCapCore:: ReleaseFrameBuffer");

        if (Global.bGetFrameDirectly)
        {
            if (Global.bUseH264) {
                if(!Global.bUseAm264)
                {
                    if(Global.bUseKitkat264)
                        FbJni.closeKitkatCap();
                    else if(Global.bUseMediaCodec)
                        EncodeDecodeVideo.h264_exit();
                    else
                        FbJni.closeX264();
                }
                else
                    Am264CapJniWrapper.JavaDeInit();
            }
        }
        FbJni.cleanUpFb();

        if (m_pFBNew != null) {
            m_pFBNew = null;
        }
        if (m_pFBOld != null) {
            m_pFBOld = null;
        }
    }

    private boolean m_bSameSize = false;

    private void GrabFullScreen() throws WPSException {
        // Captures one frame. With equal size and depth it takes an encoded frame into m_pFBOld
        // (direct mode), raw framebuffer pixels into m_pFBNew, or a View copy into m_pFBNew.
        // Otherwise it captures at the window size and then converts depth, fixes channel order,
        // scales and rotates m_pFBNew into the output layout.
        Log.i("AWSENDER", "DLCapCore:: GrabFullScreen m_bSameSize = " + m_bSameSize
                + " GetFbColorFormat = " + GetFbColorFormat());

        // Framebuffer info is re-read every frame except in the direct encoded paths, other than
        // MediaCodec, which needs the stride and height for its own RGB-to-YUV step. A failure is
        // only logged, and the old values stay in use.
        if(m_hCapWnd == null && !(Global.bGetFrameDirectly && m_bSameSize && !Global.bUseMediaCodec))
        {
            int ret = FbJni.getFbInfo(smem_len, line_length, xres, yres, xoffset, yoffset, bits_per_pixel, roffset, goffset, boffset);

            if(ret < 0)
            {
                Log.e("AWSENDER", "DLCapCore:: Failed to get frame buffer information.");
            }
        }
        m_pFBNew.rewind();
        try {
            if (m_bSameSize) {
                if (m_hCapWnd == null) {

                    Log.i("AWSENDER",
                            "DLCapCore:: GetFbColorFormat = " + GetFbColorFormat()
                                    + " bGetFrameDirectly = "
                                    + Global.bGetFrameDirectly);

                    if (Global.bGetFrameDirectly) {
                        int size = 0;

                        if (Global.bUseH264) {
                            if(Global.bUseKitkat264) {
                                // Polls the encoder until it returns something other than 0 or -3,
                                // or until capture is stopped. Only a 0 result sleeps for 100 ms;
                                // -3 is retried at once. The returned byte count is then copied
                                // from m_pFBNew into m_pFBOld.
                                while ((size == 0 || size == -3) && STATUS.STATUS_STOP != m_nStatus) {
                                    size = FbJni.getKitkatH264(m_pFBNew);
                                    if (size == 0) {
                                        TimeUnit.MILLISECONDS.sleep(100);
                                    }
                                }
                                m_pFBNew.rewind();
                                m_pFBNew.get(m_pFBOld.array(), 0, size);
                            }
                            else if(Global.bUseMediaCodec) {
                                // Each try grabs the screen, rotates it if needed, converts it to
                                // the encoder's YUV format and encodes from m_pFBNew into
                                // m_pFBOld. A result of 0 or more is the encoded size. A result of
                                // -1 is retried, and more than 30 in a row sets size to -1. A
                                // result of -4 is kept as the size, and other negative results
                                // loop again.
                                int ret = -1, cnt = 0;
                                while(ret < 0)
                                {
                                    long T0 = System.currentTimeMillis();
                                    FbJni.updateScreen();
                                    long T1 = System.currentTimeMillis();
                                    // The width is taken from the stride (line length / bytes per
                                    // pixel), not from xres, because the native pixels are laid
                                    // out per framebuffer line.
                                    int w = (int) (line_length[0] / (bits_per_pixel[0] / 8));
                                    int h = yres[0];

                                    // Use our api to rotate the image for encoding
                                    if (((m_nRotateDegree % 360)) != 0)
                                        ImageUtilJni.rotateBitmap(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null, w, h, m_biBitCount, m_nRotateDegree);
                                    long T2 = System.currentTimeMillis();
                                    int rgbFmt = GetFbColorFormat();
                                    int yuvFmt = EncodeDecodeVideo.get_color_format();
                                    int isNeon = CheckNeonJni.IsNeonSupport();
                                    // For 90/270 degrees the frame has already been rotated, so
                                    // RGBToYUV receives the height and width swapped.
                                    if ((m_nRotateDegree % 180) == 0)
                                        size = ImageUtilJni.RGBToYUV(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null, w, h, rgbFmt, yuvFmt, isNeon);
                                    else
                                        size = ImageUtilJni.RGBToYUV(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null, h, w, rgbFmt, yuvFmt, isNeon);
                                    // The limit is set to the YUV byte count so that h264_encode
                                    // sees exactly the converted frame.
                                    m_pFBNew.limit(size);

                                    long T3 = System.currentTimeMillis();
                                    ret = EncodeDecodeVideo.h264_encode(m_pFBNew, m_pFBOld);
                                    if(ret >= 0) {
                                        size = ret;
                                        cnt = 0;
                                        long T4 = System.currentTimeMillis();
                                        // Logs the timing only when the current millisecond
                                        // happens to be a multiple of 50, which samples roughly
                                        // one frame in fifty.
                                        if (T4 % 50 == 0)
                                            Log.d("AWSENDER", String.format("Cap:%d, Rot:%d, NV12:%d, Enc:%d",
                                                    T1-T0, T2-T1, T3-T2, T4-T3));
                                    } else if (ret == -1) {
                                        cnt++;
                                        if(cnt > 30) {
                                            size = -1;
                                            break;
                                        }
                                    } else if(ret == -4) {
                                        size = ret;
                                        break;
                                    }
                                }
                            }
                            else
                                size = FbJni.getX264Frame(m_pFBOld.array(), m_nRotateDegree%360, Global.nQuality);
                        } else if (Global.bUseCameraJpegCap) {
                            size = VirtualFBSurfaceView.getInstance().getJPEG(m_pFBOld.array());
                        }
                        // A positive size marks the valid encoded bytes in m_pFBOld through its
                        // limit. A size of 0 leaves the limit unchanged, and any negative size
                        // aborts capture with IB_START_SCR_CAP.
                        if (size > 0) {
                            m_pFBOld.limit(size);
                        } else if (size < 0) {
                            throw new WPSException(
                                    Error.IB_START_SCR_CAP,
                                    null, null, null);
                        }
                    }
                    else {
                        // In the raw same-size path the frame is captured, rotated in place if
                        // needed, and for LZO output swapped from RGBA to BGRA. For ARGB and ABGR
                        // the code only logs.
                        FbJni.updateScreen();

                        // Use our api to rotate the image
                        if (((m_nRotateDegree % 360)) != 0)
                            ImageUtilJni.rotateBitmap(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null, (int) (line_length[0] / (bits_per_pixel[0] / 8)), yres[0], m_biBitCount, m_nRotateDegree);


                        // Convert form RGBA to BGRA, just for LZO only. (H.264 don't need)
                        if(GetFbColorFormat() == 2 && m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) {
                            Log.w("AWSENDER", "DLCapCore:: Format is RGBA8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
                            ConvertBufferColor();
                        }
                        else if(GetFbColorFormat() == 4 && m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) {
                            Log.w("AWSENDER", "DLCapCore:: Format is ARGB8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
                            Log.e("AWSENDER", "DLCapCore:: Not implemented yet..");
                        }
                        else if(GetFbColorFormat() == 5 && m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) {
                            Log.w("AWSENDER", "DLCapCore:: Format is ABGR8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
                            Log.e("AWSENDER", "DLCapCore:: Not implemented yet..");
                        }
                    }
                } else {

                    // The drawing cache is duplicated with createBitmap before copying, and
                    // copyPixelsToBuffer writes into m_pFBNew from its rewound position.
                    if (!m_hCapWnd.isDrawingCacheEnabled()) {
                        m_hCapWnd.setDrawingCacheEnabled(true);
                    }

                    Bitmap bm = m_hCapWnd.getDrawingCache();
                    if (bm != null)
                        bm = Bitmap.createBitmap(bm);

                    if (bm != null) {
                        bm.copyPixelsToBuffer(m_pFBNew);
                    }
                }
            } else {
                try {
                    Log.i("AWSENDER",
                            "DLCapCore:: m_nWndWidth * m_nWndHeight * m_biWndBitCount/8  = "
                                    + m_nWndWidth * m_nWndHeight * m_biWndBitCount
                                    / 8 + " m_pFBNew.capacity() = " + m_pFBNew.capacity()
                                    + " m_biWndBitCount = " + m_biWndBitCount);

                    // This is the size-mismatch path. The frame is captured at the window size and
                    // bit depth, then brought to the output size and depth in m_pFBNew in the
                    // numbered steps below.
                    long t1 = System.currentTimeMillis();
                    // [1] m_pFBNew Header Treatment
                    if ((m_nWndWidth * m_nWndHeight * m_biWndBitCount / 8) > m_pFBNew
                            .capacity()) {
                        Log.i("AWSENDER",
                                "DLCapCore:: The size of m_pFBNew (device frame buffer size) is smaller than the screen buffer size (WxHxBpp). We have to re-allocate.");
                        Log.d("AWSENDER", "DLCapCore:: re-allocate size: " + (m_nWndWidth * m_nWndHeight * m_biWndBitCount / 8));
                        if (m_pFBNew != null) {
                            m_pFBNew = null;
                            System.gc();
                        }

                        m_pFBNew = ByteBuffer.allocateDirect(m_nWndWidth
                                * m_nWndHeight * m_biWndBitCount / 8);

                        FbJni.initBuffer(m_pFBNew);
                    }

                    m_pFBNew.limit(m_nWndWidth * m_nWndHeight * m_biWndBitCount / 8);

                    long t2 = System.currentTimeMillis();

                    // [2] Fill (or capture by JNI) screen-pixels into m_pFBNew
                    if (Global.bUseCameraJpegCap) {
                        // Camera frames give no reliable old/new comparison here, so dirty-rect
                        // scanning is forced on and the bitmap is copied straight into m_pFBNew,
                        // then recycled.
                        Global.bEnableScanDirtyRect = true; // Force it to true (assume there always are some change)

                        Bitmap cmBmp = VirtualFBSurfaceView.getInstance()
                                .getBitmap();
                        if (cmBmp != null) {
                            cmBmp.copyPixelsToBuffer(m_pFBNew);
                            cmBmp.recycle();
                        }
                    } else {
                        FbJni.updateScreen();
                    }

                    long t3 = System.currentTimeMillis();

                    // [3] Converting color space if necessary
                    if (!m_bSameBitCount) {
                        int fmt = GetFbColorFormat();
                        if (fmt == 2) {
                            ImageUtilJni.RGBA8888ToBGR565(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null, m_nWndWidth, m_nWndHeight);
                        } else if (fmt == 3) {
                            ImageUtilJni.BGRA8888ToBGR565(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null, m_nWndWidth, m_nWndHeight);
                        } else if (fmt == 4) {
                            Log.e("AWSENDER", "DLCapCore:: Need to convert ARGB to BGR565 but not implemented");
                        } else if (fmt == 5) {
                            Log.e("AWSENDER", "DLCapCore:: Need to convert ABGR to BGR565 but not implemented");
                        } else if (fmt == 0) {
                            Log.i("AWSENDER", "DLCapCore:: FbJni.FMT_RGB565 Rare to go here. ");
                        } else if (fmt == 1) {
                            Log.i("AWSENDER", "DLCapCore:: FbJni.FMT_RGB565 Rare to go here. ");
                        }
                        // Example: 1080 × 1920 converted from 32 to 16 bits shrinks the limit from
                        // 8,294,400 to 4,147,200 bytes.
                        m_pFBNew.limit(m_nWndWidth * m_nWndHeight * m_biBitCount / 8);
                    }
                    // Convert form RGBA to BGRA, just for LZO only. (H.264 don't need)
                    else if(GetFbColorFormat() == 2 && m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) {
                            Log.w("AWSENDER", "DLCapCore:: Format is RGBA8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
                            ConvertBufferColor();
                    }
                    else if(GetFbColorFormat() == 4 && m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) {
                        Log.w("AWSENDER", "DLCapCore:: Format is ARGB8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
                        Log.e("AWSENDER", "DLCapCore:: Not implemented yet..");
                    }
                    else if(GetFbColorFormat() == 5 && m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) {
                        Log.w("AWSENDER", "DLCapCore:: Format is ABGR8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
                        Log.e("AWSENDER", "DLCapCore:: Not implemented yet..");
                    }

                    long t4 = System.currentTimeMillis();

                    // Scaling is done with Bitmap unless the output is 32-bit and NEON is
                    // reported. The source bitmap uses window dimensions, swapped for 90/270
                    // degrees, and is scaled to m_nFbWidth × m_nOutHeight, also swapped, before
                    // the result is copied back into m_pFBNew.
                    if (!m_bSameRectSize) {
                        // [4] Android API - Scaling
                        if (!(m_biBitCount == 32 && CheckNeonJni.IsNeonSupport() == 1)) {
                            Bitmap bm = null;
                            if ((m_nRotateDegree % 180) == 0) {
                                bm = Bitmap.createBitmap(m_nWndWidth, m_nWndHeight, m_biBitCount == 32 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                            } else {
                                bm = Bitmap.createBitmap(m_nWndHeight, m_nWndWidth, m_biBitCount == 32 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                            }
                            m_pFBNew.rewind();
                            bm.copyPixelsFromBuffer(m_pFBNew);

                            if ((m_nRotateDegree % 180) == 0) {
                                bm = Bitmap.createScaledBitmap(bm, m_nFbWidth, m_nOutHeight, true);
                            } else {
                                bm = Bitmap.createScaledBitmap(bm, m_nOutHeight, m_nFbWidth, true);
                            }
                            // The limit is set to the scaled size and the buffer rewound first, so
                            // that copyPixelsToBuffer writes exactly the scaled pixels from offset
                            // 0.
                            m_pFBNew.limit(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
                            m_pFBNew.rewind();
                            bm.copyPixelsToBuffer(m_pFBNew);

                            bm.recycle();
                            System.gc();
                        }
                    }

                    long t5 = System.currentTimeMillis();

                    // [5] Rotate
                	// Use our api to rotate the image
                    if (((m_nRotateDegree % 360)) != 0) {
                        if ((m_nRotateDegree % 180) == 0) {
                            ImageUtilJni.rotateBitmap(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null, m_nFbWidth, m_nOutHeight, m_biBitCount, m_nRotateDegree);
                        } else {
                            ImageUtilJni.rotateBitmap(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null, m_nOutHeight, m_nFbWidth, m_biBitCount, m_nRotateDegree);
                        }
                    }

                    long t6 = System.currentTimeMillis();
                } catch (Exception e) {
                    throw new WPSException(
                            Error.JAVA_EXCEPTION, null, null, e);
                } catch (OutOfMemoryError e) {
                    Log.e("AWSENDER", "DLCapCore:: ", e);
                    throw new WPSException(
                            Error.COMM_OUT_OF_MEM,
                            "TOO LARGE", null, null);
                }
            }
        } catch (WPSException e) {
            // WPSException is rethrown as it is, so the specific codes raised above are not turned
            // into JAVA_EXCEPTION by the generic catch below.
            throw e;
        } catch (Exception e) {
            throw new WPSException(
                    Error.JAVA_EXCEPTION, null, null,
                    e);
        } catch (OutOfMemoryError e) {
            Log.e("AWSENDER", "DLCapCore:: ", e);
            throw new WPSException(
                    Error.COMM_OUT_OF_MEM, "TOO LARGE",
                    null, null);
        }
    }

    /**
     * m_nWndWidth and m_nWndHeight are the source size from GetWindowSize. m_nFbWidth is the
     * output width padded to a 4-byte row. m_nMaxFPS must stay positive because FrameTimeControl
     * divides 1000 by it.
     */
    private int m_nWndWidth;
    private int m_nWndHeight;
    private short m_biWndBitCount;
    private int m_nFbWidth;
    private int m_nMaxFPS = 50;
    private boolean m_bCursorMode = false;
    private short m_biBitCount = 16;
    /**
     * Volatile because Pause, Resume, Stop and Start write it on caller threads while the capture
     * thread polls it.
     */
    private volatile STATUS m_nStatus = STATUS.STATUS_STOP;
    private DLCAP_IB_FUNC m_IBFunc = null;

    /**
     * m_nRectDist is passed to the native dirty-rect scan. m_nDozeCount goes up every loop pass
     * and is reset whenever a block is sent.
     */
    private int m_nDozeCount = 0;
    private int m_nRectDist = 32;
    private int m_nMaxFrameTime = 250;
    private int m_nCapScr = 0;
    private boolean m_bSameBitCount;
    /**
     * m_bRefreshing and m_bClear both start true, so the first frame after Open is sent as one
     * full, clearing block instead of as a diff.
     */
    private boolean m_bRefreshing = true;
    private boolean m_bClear = true;
    private boolean m_bCursorOnly = false;

    /**
     * m_timeLastCap is stamped at the start of each capture and m_timeLastSend after each send.
     * Their gap gives an image block's lMilliseconds and sets off idle throttling after 5 seconds.
     */
    private long m_timeLastCap = 0;
    private long m_timeLastSend = 0;
    /**
     * The capture thread sets m_bPauseReady while it idles in pause and clears it when it captures
     * again. Pause waits on this handshake.
     */
    private boolean m_bPauseReady;
    private Thread m_hCapThread = null;

    @Override
    public void SetCursorMode(boolean bCursorMode) {
        m_bCursorMode = bCursorMode;
        Log.d("AWSENDER", String.format("DLCapCore:: SetCursorMode %s.", m_bCursorMode));
    }

    public void SetScreenCapture(int hCapScr) {
        m_nCapScr = hCapScr;
        Log.d("AWSENDER", String.format("DLCapCore:: SetScreenCapture %d.", m_nCapScr));
    }

    @Override
    public void SetMaxFPS(int nMaxFPS) {
        m_nMaxFPS = nMaxFPS;
        Log.d("AWSENDER", String.format("DLCapCore:: SetMaxFPS %d.", m_nMaxFPS));
    }

    private COLOR_FORMAT m_nColorFormat = COLOR_FORMAT.CF_32BPP_0888;

    @Override
    public void SetColorFormat(COLOR_FORMAT nColorFormat) {
        m_nColorFormat = nColorFormat;
        switch (m_nColorFormat) {
            case CF_32BPP_0888:
            case CF_32BPP_8888:
            case CF_32BPP_X888:
                m_biBitCount = 32;
                break;
            case CF_16BPP_0555:
            case CF_16BPP_565:
                m_biBitCount = 16;
                m_bRGB565 = (COLOR_FORMAT.CF_16BPP_565 == m_nColorFormat);
                break;
        }
        Log.d("AWSENDER",
                String.format("DLCapCore:: SetColorFormat ColorFormat=%s BitCount=%d RGB565=%s.",
                        m_nColorFormat, m_biBitCount, m_bRGB565));
    }

    @Override
    public void SetBitCount(short biBitCount) {
        m_biBitCount = biBitCount;
        if (32 == m_biBitCount) {
            m_nColorFormat = COLOR_FORMAT.CF_32BPP_8888;
        } else if (16 == m_biBitCount) {
            if (m_bRGB565)
                m_nColorFormat = COLOR_FORMAT.CF_16BPP_565;
            else
                m_nColorFormat = COLOR_FORMAT.CF_16BPP_0555;
        }
        Log.d("AWSENDER",
                String.format("DLCapCore:: SetBitCount ColorFormat=%s BitCount=%d RGB565=%s.",
                        m_nColorFormat, m_biBitCount, m_bRGB565));
    }

    private boolean m_bRGB565 = false;

    @Override
    public void Set16BitRGB(boolean bRGB565) {
        m_bRGB565 = bRGB565;
        if (32 == m_biBitCount) {
            m_nColorFormat = COLOR_FORMAT.CF_32BPP_8888;
        } else if (16 == m_biBitCount) {
            if (m_bRGB565)
                m_nColorFormat = COLOR_FORMAT.CF_16BPP_565;
            else
                m_nColorFormat = COLOR_FORMAT.CF_16BPP_0555;
        }
        Log.d("AWSENDER",
                String.format("DLCapCore:: Set16BitRGB ColorFormat=%s BitCount=%d RGB565=%s.",
                        m_nColorFormat, m_biBitCount, m_bRGB565));
    }

    @Override
    public void SetRectDist(int nRectDist) {
        m_nRectDist = nRectDist;
        Log.d("AWSENDER", String.format("DLCapCore:: SetRectDist %d.", m_nRectDist));
    }

    @Override
    public void SetMaxFrameTime(int nMaxFrameTime) {
        m_nMaxFrameTime = nMaxFrameTime;
        Log.d("AWSENDER", String.format("DLCapCore:: SetMaxFrameTime %d.", m_nMaxFrameTime));
    }

    @Override
    public void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight) {
        nWidth.put(m_nFbWidth);
        nHeight.put(m_nOutHeight);
        Log.d("AWSENDER", String.format("DLCapCore:: GetFrameBufSize Width=%d Height=%d.",
                        m_nFbWidth, m_nOutHeight));
    }

    @Override
    public int Open(DLCAP_IB_FUNC IBFunc, byte[] pParameter, int nOutWidth, int nOutHeight) throws WPSException {
        Log.v("AWSENDER", "DLCapCore:: Open");
        Close();

        m_IBFunc = IBFunc;
        m_pParameter = pParameter;

        IntBuffer nWndWidth = IntBuffer.allocate(1);
        IntBuffer nWndHeight = IntBuffer.allocate(1);

        GetWindowSize(nWndWidth, nWndHeight);
        m_nWndWidth = nWndWidth.get(0);
        m_nWndHeight = nWndHeight.get(0);
        Log.d("AWSENDER", String.format("DLCapCore:: GetWindowSize Width=%d Height=%d.",
                m_nWndWidth, m_nWndHeight));

        m_biWndBitCount = (short)GetWindowBitCount();
        Log.d("AWSENDER", String.format("DLCapCore:: GetWindowBitCount BitCount=%d.",
                m_biWndBitCount));

        // Check OutWidth and OutHeight
        if (nOutWidth <= 0)
            m_nOutWidth = m_nWndWidth;
        else
            m_nOutWidth = nOutWidth;

        if (nOutHeight <= 0)
            m_nOutHeight = m_nWndHeight;
        else
            m_nOutHeight = nOutHeight;

        // Pads each output row to a multiple of 4 bytes and expresses it back in pixels. Example:
        // 16 bpp and width 1081 give 2162 bytes, then (2162 + 3) / 4 = 541 ints, so 541 × 32 / 16
        // = 1082. At 32 bpp the width never changes.
        int nBytesPerPixel = m_biBitCount / 8;
        int nIntPerLine = (m_nOutWidth * nBytesPerPixel + 3) / 4;
        m_nFbWidth = nIntPerLine * 32 / m_biBitCount;

        if (m_bCursorMode) {
        }

        // The raw arguments are compared, not m_nOutWidth and m_nOutHeight. Passing 0 to mean the
        // window size therefore counts as a different size unless the window size itself is 0.
        if ((nOutWidth == m_nWndWidth) && (nOutHeight == m_nWndHeight)) {
            m_bSameRectSize = true;
        } else {
            m_bSameRectSize = false;
        }

        if (m_biWndBitCount != m_biBitCount) {
            m_bSameBitCount = false;
        } else {
            m_bSameBitCount = true;
        }

        m_bSameSize = m_bSameRectSize & m_bSameBitCount;

        Log.d("AWSENDER",
                String.format(
                        "DLCapCore:: SameSize = %s nOutWidth = %d, m_nWndWidth = %d, nOutHeight = %d, m_nWndHeight = %d, m_biWndBitCount = %d, m_biBitCount = %d",
                        m_bSameSize, nOutWidth, m_nWndWidth, nOutHeight,
                        m_nWndHeight, m_biWndBitCount, m_biBitCount));

        // Direct encoded capture only works when no resizing or depth conversion is needed, so it
        // is switched off here. The Global marker lets CapFunc switch it back on when the loop
        // ends.
        if (!m_bSameSize) {
            if(Global.bGetFrameDirectly) {
                Global.m_bAutoDisableGetJpegDirectly = true;
                Global.bGetFrameDirectly = false;
                Log.w("AWSENDER", String.format(
                        "DLCapCore:: GetJpegDirectly option can't use in different size pair! Auto disable it."
                        ));
            }
        }

        return InitFrameBuffer();
    }

    @Override
    public boolean Start() {
        Log.v("AWSENDER", "DLCapCore:: Start");
        boolean bRet = true;

        if (STATUS.STATUS_PLAY != m_nStatus) {
            EndThreadTender();
            m_nStatus = STATUS.STATUS_STOP;

            if (StartThreadTender() != 0) {
                bRet = false;
            } else {
                m_nStatus = STATUS.STATUS_PLAY;
            }
        }

        return bRet;
    }

    @Override
    public void RefreshScreen() {
        m_bRefreshing = true;
        Log.v("AWSENDER", "DLCapCore:: Set RefreshScreen.");
    }

    @Override
    public void Pause() {
        m_nStatus = STATUS.STATUS_PAUSE;

        for (int i = 0; i < 30; i++) {
            try {
                if ((m_nStatus == STATUS.STATUS_PAUSE && m_bPauseReady)
                        || m_nStatus != STATUS.STATUS_PAUSE) {
                    break;
                } else {
                    if ((m_nStatus == STATUS.STATUS_PAUSE && !m_bPauseReady)) {
                        TimeUnit.MILLISECONDS.sleep(100);
                    }
                }
            } catch (InterruptedException e) {
                Log.e("AWSENDER", "DLCapCore::" + e);
            }
        }

        Log.v("AWSENDER", "DLCapCore:: Set Pause.");
    }

    @Override
    public void Resume() {
        m_nStatus = STATUS.STATUS_PLAY;
        m_bRefreshing = true;
        Log.v("AWSENDER", "DLCapCore:: Resume.");
    }

    @Override
    public STATUS GetStatus() {
        return m_nStatus;
    }

    @Override
    public void Stop() {
        m_nStatus = STATUS.STATUS_STOP;
        Log.v("AWSENDER", "DLCapCore:: Set Stop.");
        EndThreadTender();
    }

    @Override
    public void Close() {
        Stop();
        ReleaseFrameBuffer();
        Log.v("AWSENDER", "DLCapCore:: Close.");
    }

    /**
     * Runs until the status is stop or a WPSException occurs. initFps and initSFFps keep the rates
     * in force at start, so idle throttling can put them back.
     */
    private int CapFunc() {
        long dwT0;
        long dwT1;

        int initFps = m_nMaxFPS;
        int initSFFps = Tools.getSFMaxFPS();

        RectAlgebra lRectList = new RectAlgebra();
        Global.screenBenchmark.setInit();
        Global.screenBenchmark.setStartTime(System.currentTimeMillis());

        while (true) {
            try {
                if (STATUS.STATUS_STOP == m_nStatus) {
                    break;
                }

                // While paused, the loop idles and reports that it is ready. A pending refresh
                // request still lets one frame through.
                if ((STATUS.STATUS_PAUSE == m_nStatus) && !m_bRefreshing) {
                    try {
                        m_bPauseReady = true;
                        TimeUnit.MILLISECONDS.sleep(100);
                        continue;
                    } catch (InterruptedException e) {
                        Log.w("AWSENDER", e);
                        continue;
                    }
                }

                m_bPauseReady = false;

                boolean bRefreshing = false;
                boolean bClear = false;
                m_nDozeCount++;

                m_timeLastCap = System.currentTimeMillis();
                dwT1 = System.currentTimeMillis();
                dwT0 = System.currentTimeMillis();

                // [1] Grab FullScreen
                if (m_bCursorOnly && m_bCursorMode) {
                    m_bCursorOnly = false;
                } else {
                    lRectList.Clear();

                    // If nothing has been sent for more than 5 seconds, both the send rate and the
                    // native rate drop to 1 fps. Example: last send at 10,000 ms and capture at
                    // 15,500 ms gives a gap of 5,500, so the rates drop. The first send afterwards
                    // brings the gap back under 5 seconds, and the original rates return.
                    if(!Global.bGetFrameDirectly && Global.bEnableScanDirtyRect)
                    {
                        if(m_timeLastCap - m_timeLastSend > 5000) {
                            bRefreshing = m_bRefreshing;
                            if(m_nMaxFPS > 1) {
                                SetMaxFPS(1);
                                Log.i("AWSENDER", "DLCapCore:: Change fps to " + m_nMaxFPS);
                                if (initSFFps > 1) {
                                    FbJni.setFbMaxFps(1);
                                    Log.i("AWSENDER", "DLCapCore:: Change sffps to 1");
                                }
                            }
                        }
                        else
                        {
                            bRefreshing = m_bRefreshing;
                            if(initFps != m_nMaxFPS) {
                                SetMaxFPS(initFps);
                                FbJni.setFbMaxFps(initSFFps);
                                Log.i("AWSENDER", "DLCapCore:: Restore fps to " + m_nMaxFPS);
                                Log.i("AWSENDER", "DLCapCore:: Restore sffps to " + initSFFps);
                            }
                        }
                    }
                    else
                    {
                        // Without dirty scanning, or in direct mode, every frame is handled as a
                        // full refresh.
                        bRefreshing = true;
                    }
                    // The shared request flags are read into locals and cleared before the grab,
                    // so a request arriving during the grab is kept for the next pass.
                    m_bRefreshing = false;
                    bClear = m_bClear;
                    m_bClear = false;

                    GrabFullScreen();
                }
                dwT1 = System.currentTimeMillis();

                // [2] DZ Engine
                if (!Global.bGetFrameDirectly) {
                    lRectList.Clear();

                    // A refresh or clear sends the whole output area. Otherwise only the changed
                    // rectangles found by the native scan are sent.
                    if (bRefreshing || bClear) {
                        lRectList.Add(new Rect(0, 0, m_nOutWidth - 1,
                                m_nOutHeight - 1));
                    } else {
                        ScanDirtyRect(lRectList);
                    }
                }

                dwT1 = System.currentTimeMillis();

                // [3] Refresh
                if (lRectList.GetRectList().size() > 0 && !Global.bGetFrameDirectly) {
                    m_pFBNew.rewind();
                    m_pFBNew.get(m_pFBOld.array(), 0, Math.min(m_nFbWidth
                            * m_nOutHeight * m_biBitCount / 8, m_pFBNew.limit()));
                }

                dwT1 = System.currentTimeMillis();

                // [4] Send Image Block
                if (STATUS.STATUS_STOP != SendImageBlock(lRectList,
                        bRefreshing, bClear)) {
                    m_bClear = false;
                    // The sleep allowance is measured from dwT0, so time spent capturing and
                    // sending counts against the frame budget.
                    FrameTimeControl(System.currentTimeMillis() - dwT0);
                    lRectList.Clear();
                } else
                    break;

                long dwT5 = System.currentTimeMillis();

                // Benchmark samples are recorded only for passes that sent some area.
                if (m_nDiffArea > 0) {
                    Global.screenBenchmark.setValue(dwT5 - dwT0);
                }

            } catch (WPSException e) {
                Global.screenBenchmark.setEndTime(System.currentTimeMillis());
                Log.e("AWSENDER", "DLCapCore:: ", e);
                // An error stops the loop. OnError runs on a separate thread, so a listener that
                // calls Stop or Close, which join this thread, does not make the thread join
                // itself.
                m_nStatus = STATUS.STATUS_STOP;

                final WPSException e2 = e;
                Thread thr = new Thread() {
                    public void run() {
                        OnError(e2.getErrorCode());
                    }
                };
                thr.start();
                break;
            }
        }
        Global.screenBenchmark.setEndTime(System.currentTimeMillis());

        // Puts back the direct-capture option that Open switched off because of a size mismatch.
        if (Global.m_bAutoDisableGetJpegDirectly) {
            Log.i("AWSENDER", "DLCapCore:: Save back GetJpegDirectly to TRUE.");
            Global.bGetFrameDirectly = true;
            Global.m_bAutoDisableGetJpegDirectly = false;

        }
        return 0;
    }

    private void ScanDirtyRect(RectAlgebra lRectList) {

        vecRectBlk.rewind();

        int numRect = WpsJni.scanDirtyRect(m_pFBOld.array(), m_pFBNew, m_nFbWidth, m_nOutWidth, m_nOutHeight, m_biBitCount, m_nRectDist, vecRectBlk.array());

        vecRectBlk.rewind();
        // The byte order has to be set before the getInt calls, because ByteBuffer defaults to
        // big-endian.
        vecRectBlk.order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < numRect; i++) {
            int left = vecRectBlk.getInt();
            int top = vecRectBlk.getInt();
            int right = vecRectBlk.getInt();
            int bottom = vecRectBlk.getInt();
            lRectList.Join(new Rect(left, top, right, bottom));
        }
    }

    private int m_nDiffArea = 0;

    private STATUS SendImageBlock(RectAlgebra lRectList, boolean bRefreshing,
                                                            boolean bClear) throws WPSException {
        Rect rect;

        m_nDiffArea = 0;
        if (lRectList.GetRectList().size() == 0 && STATUS.STATUS_PAUSE != m_nStatus && !Global.bGetFrameDirectly) {
            m_ImageBlock.pFB = m_pFBOld;
            m_ImageBlock.lMilliseconds = 0;
            m_ImageBlock.lBytes = 0;
            m_ImageBlock.rectIB.left = -1;
            m_ImageBlock.rectIB.top = -1;
            m_ImageBlock.rectIB.right = -1;
            m_ImageBlock.rectIB.bottom = -1;
            m_ImageBlock.bRefresh = false;
            m_ImageBlock.bClear = false;
            m_ImageBlock.usIbSerialNum = 1;
            m_ImageBlock.usIbTotalNum = 1;
            m_ImageBlock.nColorFormat = m_nColorFormat;

            if (STATUS.STATUS_STOP == m_nStatus) {
                return STATUS.STATUS_STOP;
            }

            if (null != m_IBFunc) {
                if (m_IBFunc.performFunction(m_ImageBlock, m_pParameter) < 0) {
                    m_bClear = true;
                }
            }
        } else
        {

            if( !Global.bGetFrameDirectly) {
                ListIterator<Rect> li = lRectList.GetRectList().listIterator(0);

                for (int i = 0; li.hasNext(); i++) {
                    rect = li.next();

                    int x, y, x2, y2;

                    // Each rectangle is grown by one pixel within bounds, then aligned so that
                    // left and top are even and right and bottom odd, which makes both sides an
                    // even length. Example: (5,7,10,12) becomes (4,6,11,13), an 8 × 8 block that
                    // is 256 bytes at 32 bpp.
                    if(rect.left > 0) rect.left--;
                    if(rect.right < (m_nOutWidth-1)) rect.right++;
                    if(rect.top > 0) rect.top--;
                    if(rect.bottom < (m_nOutHeight-1)) rect.bottom++;

                    if(rect.left % 2 != 0) rect.left--;
                    if(rect.right % 2 == 0 && rect.right < (m_nOutWidth-1)) rect.right++;
                    if(rect.top % 2 != 0) rect.top--;
                    if(rect.bottom % 2 == 0 && rect.bottom < (m_nOutHeight-1)) rect.bottom++;

                    x = rect.left;
                    y = rect.top;
                    x2 = rect.right;
                    y2 = rect.bottom;

                    // Before the first send m_timeLastSend is 0, so it is seeded here to make the
                    // first block's elapsed time 0 rather than the whole epoch time.
                    if (m_timeLastSend == 0) {
                        m_timeLastSend = m_timeLastCap;
                    }

                    m_ImageBlock.pFB = m_pFBOld;
                    m_ImageBlock.lMilliseconds = (int) (m_timeLastCap - m_timeLastSend);
                    m_ImageBlock.lBytes = (x2 - x + 1) * (y2 - y + 1)
                            * m_biBitCount / 8;
                    m_ImageBlock.rectIB.left = x;
                    m_ImageBlock.rectIB.top = y;
                    m_ImageBlock.rectIB.right = x2;
                    m_ImageBlock.rectIB.bottom = y2;
                    m_ImageBlock.bRefresh = bRefreshing;
                    m_ImageBlock.bClear = bClear | bRefreshing;
                    m_ImageBlock.usIbSerialNum = (short) (i + 1);
                    m_ImageBlock.usIbTotalNum = (short) lRectList.GetRectList()
                            .size();
                    m_ImageBlock.nColorFormat = m_nColorFormat;

                    m_nDiffArea += (x2 - x + 1) * (y2 - y + 1);

                    // Stopping returns at once. A pause without a refresh sends no more rectangles
                    // from this frame.
                    if (STATUS.STATUS_STOP == m_nStatus) {
                        return STATUS.STATUS_STOP;
                    } else if ((STATUS.STATUS_PAUSE == m_nStatus)
                            && !bRefreshing) {
                        break;
                    }

                    if (null != m_IBFunc) {
                        // A negative result from the callback sets m_bClear.
                        if (m_IBFunc.performFunction(m_ImageBlock, m_pParameter) < 0) {
                            m_bClear = true;
                        }
                    }
                    m_timeLastSend = m_timeLastCap;

                    m_nDozeCount = 0;
                }
            }
            else
            {
                int x, y, x2, y2;

                // With the full-frame bounds (0 and width − 1), the growing and parity steps below
                // leave the rectangle unchanged. lBytes is the raw pixel size of the frame, while
                // the encoded length is in the limit of m_pFBOld.
                x = 0;
                y = 0;
                x2 = m_nOutWidth - 1;
                y2 = m_nOutHeight - 1;

                if(x > 0) x--;
                if(x2 < (m_nOutWidth-1)) x2++;
                if(y > 0) y--;
                if(y2 < (m_nOutHeight-1)) y2++;

                if(x % 2 != 0) x--;
                if(x2 % 2 == 0 && x2 < (m_nOutWidth-1)) x2++;
                if(y % 2 != 0) y--;
                if(y2 % 2 == 0 && y2 < (m_nOutHeight-1)) y2++;

                if (m_timeLastSend == 0) {
                    m_timeLastSend = m_timeLastCap;
                }

                m_ImageBlock.pFB = m_pFBOld;
                m_ImageBlock.lMilliseconds = (int) (m_timeLastCap - m_timeLastSend);
                m_ImageBlock.lBytes = (x2 - x + 1) * (y2 - y + 1)
                        * m_biBitCount / 8;
                m_ImageBlock.rectIB.left = x;
                m_ImageBlock.rectIB.top = y;
                m_ImageBlock.rectIB.right = x2;
                m_ImageBlock.rectIB.bottom = y2;
                m_ImageBlock.bRefresh = bRefreshing;
                m_ImageBlock.bClear = bClear | bRefreshing;
                m_ImageBlock.usIbSerialNum = 1;
                m_ImageBlock.usIbTotalNum = 1;
                m_ImageBlock.nColorFormat = m_nColorFormat;

                m_nDiffArea += (x2 - x + 1) * (y2 - y + 1);

                if (STATUS.STATUS_STOP == m_nStatus) {
                    return STATUS.STATUS_STOP;
                }

                if (null != m_IBFunc) {
                    if (m_IBFunc.performFunction(m_ImageBlock, m_pParameter) < 0) {
                        m_bClear = true;
                    }
                }
                m_timeLastSend = m_timeLastCap;

                m_nDozeCount = 0;
            }
        }

        // The current status is returned, so a pause that began during sending is reported back to
        // CapFunc.
        return m_nStatus;
    }

    private void FrameTimeControl(long timeSpend) {
        // The bUseKitkat264 path always sleeps 10 ms. Other paths sleep for what remains of 1000 /
        // m_nMaxFPS: at 50 fps the budget is 20 ms, so a 12 ms pass sleeps 8 ms, and a pass over
        // budget does not sleep. An interrupt just ends the sleep.
        try {
            if(Global.bUseKitkat264) {
                TimeUnit.MILLISECONDS.sleep(10);
            }
            else {
                long sleepTime = (1000 / m_nMaxFPS) - timeSpend;
                if (sleepTime > 0) {
                    TimeUnit.MILLISECONDS.sleep(sleepTime);
                }
            }
        } catch (InterruptedException e) {
        }
    }

    protected void CapThread(ThreadGroup group, String threadName) {
        m_hCapThread = new Thread(group, threadName) {
            @Override
            public void run() {
                // In bUseAm264 mode, the thread waits 2 seconds before its first capture.
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                try {
                    if(Global.bUseAm264)
                        TimeUnit.MILLISECONDS.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                CapFunc();
            }
        };

        m_hCapThread.start();
    }

    private int StartThreadTender() {
        int nRet = -1;

        try {
            // The status is set to play before the thread starts. Otherwise CapFunc could see stop
            // on its first check and exit at once.
            m_nStatus = STATUS.STATUS_PLAY;
            CapThread(null, "CapThread");

            Log.v("AWSENDER", "DLCapCore:: StartThread succeed.");
            nRet = 0;
        } catch (Exception ex) {

        }

        return nRet;
    }

    private int EndThreadTender() {
        // Sets stop, which the capture loop checks each pass, and then waits for the thread. The
        // reference is kept, and joining a thread that has already finished returns at once.
        Log.v("AWSENDER", "DLCapCore:: EndThreadTender.");
        m_nStatus = STATUS.STATUS_STOP;
        try {
            if (m_hCapThread != null) {
                m_hCapThread.join();
            }

        } catch (Exception e) {
            Log.e("AWSENDER", "DLCapCore:: ", e);
        }

        return 0;
    }

}
