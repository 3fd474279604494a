/*
 * Stand-in for the SDK's native frame buffer library FbJni, which can't be had: plain Java.
 * Server type 3, the virtual frame buffer that projects a View, works as the native one does:
 * it calls back into the class named through getPackageName (VirtualFBImpl) for the size,
 * format and pixels of each frame. This machine has no device screen, so the other server types
 * (the device frame buffer) and the H.264 encoders are not available and report failure.
 */
package com.telverel.util;

import android.graphics.Bitmap;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class FbJni
{
    public static String FB_DEF_PATH = "/dev/graphics/fb0";

    private static final int SERVER_VIRTUAL = 3;

    private static int sServerType = 0;
    private static String sSourceClass = null;
    private static ByteBuffer sBuffer = null;

    public static void setFbServerType(int type)
    {
        sServerType = type;
    }

    /**
     * The device frame buffer is not available here, so its path changes nothing.
     */
    public static void setFbPath(String path)
    {
    }

    /**
     * Names the class, in slash form, that serves the virtual frame buffer.
     */
    public static void getPackageName(String classPath)
    {
        sSourceClass = classPath;
    }

    /**
     * The virtual frame buffer is read on demand by updateScreen, so there is no rate to cap.
     */
    public static void setFbMaxFps(int fps)
    {
    }

    public static int initFb()
    {
        return (sServerType == SERVER_VIRTUAL && source() != null) ? 0 : -1;
    }

    public static void initBuffer(ByteBuffer buffer)
    {
        sBuffer = buffer;
    }

    public static void cleanUpFb()
    {
        sBuffer = null;
    }

    public static void stopFbServer()
    {
        cleanUpFb();
    }

    public static int getFbBpp()
    {
        if (sServerType != SERVER_VIRTUAL || source() == null) {
            return -1;
        }
        return (call("GetFormat") == 0) ? 16 : 32;
    }

    public static long getFbLineLen()
    {
        int bpp = getFbBpp();
        return (bpp < 0) ? 0 : (long) call("GetWidth") * (bpp / 8);
    }

    public static int getFbYRes()
    {
        return (getFbBpp() < 0) ? 0 : call("GetHeight");
    }

    /**
     * Fills the frame buffer details. The virtual frame buffer holds the View's pixels as
     * Bitmap.copyPixelsToBuffer writes them, 32-bit in the platform's byte order (RGBA on a
     * device), or BGR565 (blue in the low bits) for format 0.
     */
    public static int getFbInfo(long[] smem_len, long[] line_length, int[] xres, int[] yres, long[] xoffset,
                                long[] yoffset, int[] bits_per_pixel, int[] roffset, int[] goffset, int[] boffset)
    {
        int bpp = getFbBpp();
        if (bpp < 0) {
            return -1;
        }
        xres[0] = call("GetWidth");
        yres[0] = call("GetHeight");
        line_length[0] = (long) xres[0] * (bpp / 8);
        smem_len[0] = line_length[0] * yres[0];
        xoffset[0] = 0;
        yoffset[0] = 0;
        bits_per_pixel[0] = bpp;
        boolean bgra = (bpp == 32) && BitmapIsBGRA();
        goffset[0] = (bpp == 16) ? 5 : 8;
        roffset[0] = (bpp == 16) ? 11 : (bgra ? 16 : 0);
        boffset[0] = (bpp == 16) ? 0 : (bgra ? 0 : 16);
        return 0;
    }

    static boolean BitmapIsBGRA()
    {
        Bitmap bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFFFF0000);
        ByteBuffer px = ByteBuffer.allocate(4);
        bm.copyPixelsToBuffer(px);
        return px.get(0) == 0;
    }

    /**
     * Copies the source's current frame into the buffer given to initBuffer and returns the
     * number of bytes, or -1 when there is no frame.
     */
    public static int updateScreen()
    {
        Object src = source();
        ByteBuffer target = sBuffer;
        if (sServerType != SERVER_VIRTUAL || !(src instanceof VirtualFBBase) || target == null) {
            return -1;
        }
        ByteBuffer frame = ((VirtualFBBase) src).CapturedImage();
        if (frame == null) {
            return -1;
        }
        int n = Math.min(frame.limit(), target.limit());
        byte[] bytes = new byte[n];
        frame.get(0, bytes, 0, n);
        target.put(0, bytes, 0, n);
        return n;
    }

    public static int openX264(int rotateDegree, int quality)
    {
        return -1;
    }

    public static int getX264Frame(byte[] out, int rotateDegree, int quality)
    {
        return -1;
    }

    public static void closeX264()
    {
    }

    public static int openKitkatCap(int width, int height, int bitRate, int flags)
    {
        return -1;
    }

    public static int getKitkatH264(ByteBuffer out)
    {
        return -1;
    }

    public static void closeKitkatCap()
    {
    }

    private static Object source()
    {
        if (sSourceClass == null) {
            return null;
        }
        try {
            return Class.forName(sSourceClass.replace('/', '.')).getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static int call(String method)
    {
        Object src = source();
        try {
            Method m = src.getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            return (Integer) m.invoke(src);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }
}
