/*
 * Stand-in for the SDK's native pixel routines ImageUtilJni, which can't be had: plain Java doing
 * the same moves and conversions. Names follow the frame buffer's words: BGR565 is a
 * little-endian 16-bit pixel with blue in the low bits; BGRA8888 and RGBA8888 give the byte
 * order in memory. Each routine works in place, on the array or, when that is null, on the
 * direct buffer.
 */
package com.telverel.util;

import java.nio.ByteBuffer;

public class ImageUtilJni
{
    private static final int YUV420_PLANAR = 19;
    private static final int YUV420_SEMI_PLANAR = 21;

    public static void BGR565ToBGRA8888(byte[] buf, int width, int height)
    {
        for (int i = width * height - 1; i >= 0; i--) {
            int v = (buf[2 * i] & 0xff) | ((buf[2 * i + 1] & 0xff) << 8);
            buf[4 * i] = (byte) ((v & 0x1f) * 255 / 31);
            buf[4 * i + 1] = (byte) ((v >> 5 & 0x3f) * 255 / 63);
            buf[4 * i + 2] = (byte) ((v >> 11 & 0x1f) * 255 / 31);
            buf[4 * i + 3] = (byte) 0xff;
        }
    }

    public static void BGRA8888ToBGR565(byte[] array, ByteBuffer direct, int width, int height)
    {
        to565(array, direct, width, height, 2, 0);
    }

    /** The pixels a Bitmap wrote: RGBA on a device, but in the host's order here (FbJni says which). */
    public static void RGBA8888ToBGR565(byte[] array, ByteBuffer direct, int width, int height)
    {
        boolean bgra = FbJni.BitmapIsBGRA();
        to565(array, direct, width, height, bgra ? 2 : 0, bgra ? 0 : 2);
    }

    /**
     * Turns the pixels a Bitmap wrote into the B,G,R,A the SDK reads: a device's Bitmap writes
     * RGBA, so the first and third byte of each pixel swap; a host whose Bitmap already writes
     * BGRA (FbJni says which) needs no swap.
     */
    public static void BGRAtoRGBA(byte[] buf, int width, int height)
    {
        swapRB(buf, 0, width * height);
    }

    public static void BGRAtoRGBAforDirectBuf(ByteBuffer buf, int width, int height)
    {
        byte[] a = load(null, buf, width * height * 4);
        swapRB(a, 0, width * height);
        store(a, buf, a.length);
    }

    /**
     * Turns width by height pixels clockwise by degree (a multiple of 90); after 90 or 270 the
     * image is height pixels wide.
     */
    public static void rotateBitmap(byte[] array, ByteBuffer direct, int width, int height, int bpp, int degree)
    {
        int deg = ((degree % 360) + 360) % 360;
        int bytes = bpp / 8;
        if (deg == 0 || bytes == 0) {
            return;
        }
        byte[] a = load(array, direct, width * height * bytes);
        byte[] src = a.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int to;
                if (deg == 90) {
                    to = x * height + (height - 1 - y);
                } else if (deg == 180) {
                    to = (height - 1 - y) * width + (width - 1 - x);
                } else {
                    to = (width - 1 - x) * height + y;
                }
                System.arraycopy(src, (y * width + x) * bytes, a, to * bytes, bytes);
            }
        }
        store(a, direct, a.length);
    }

    /**
     * Moves the block (inclusive bounds) of a width-wide image to the start of buf, rows packed.
     * A 32-bit block also gets the red/blue swap of BGRAtoRGBA, which the unzoomed path does, so
     * either way the buffer holds B,G,R,A.
     */
    public static void moveImageBlockToStartingPoint(byte[] buf, int width, int height, int top, int left,
                                                     int bottom, int right, int bpp)
    {
        int bytes = bpp / 8;
        int rowLen = (right - left + 1) * bytes;
        for (int r = 0; r <= bottom - top; r++) {
            System.arraycopy(buf, ((top + r) * width + left) * bytes, buf, r * rowLen, rowLen);
        }
        if (bytes == 4) {
            swapRB(buf, 0, (right - left + 1) * (bottom - top + 1));
        }
    }

    /**
     * Converts width by height pixels of frame buffer format rgbFormat (0 RGB565, 1 BGR565,
     * 2 RGBA8888, 3 BGRA8888, 4 ARGB8888, 5 ABGR8888) to YUV 4:2:0, planar (19) or
     * semi-planar (21), and returns its size, or -1 for another format.
     */
    public static int RGBToYUV(byte[] array, ByteBuffer direct, int width, int height, int rgbFormat, int yuvFormat,
                               int isNeon)
    {
        if (yuvFormat != YUV420_PLANAR && yuvFormat != YUV420_SEMI_PLANAR) {
            return -1;
        }
        int bytes = (rgbFormat <= 1) ? 2 : 4;
        byte[] a = load(array, direct, width * height * bytes);
        byte[] src = a.clone();
        int frame = width * height;
        int quarter = frame / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixel(src, y * width + x, rgbFormat);
                int r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
                a[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * (width / 2) + x / 2;
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    if (yuvFormat == YUV420_PLANAR) {
                        a[frame + c] = u;
                        a[frame + quarter + c] = v;
                    } else {
                        a[frame + 2 * c] = u;
                        a[frame + 2 * c + 1] = v;
                    }
                }
            }
        }
        store(a, direct, frame + 2 * quarter);
        return frame + 2 * quarter;
    }

    private static void to565(byte[] array, ByteBuffer direct, int width, int height, int red, int blue)
    {
        byte[] a = load(array, direct, width * height * 4);
        for (int i = 0; i < width * height; i++) {
            int r = a[4 * i + red] & 0xff, g = a[4 * i + 1] & 0xff, b = a[4 * i + blue] & 0xff;
            int v = (r >> 3) << 11 | (g >> 2) << 5 | (b >> 3);
            a[2 * i] = (byte) v;
            a[2 * i + 1] = (byte) (v >> 8);
        }
        store(a, direct, width * height * 2);
    }

    /** Swaps red and blue in Bitmap pixels unless the host's Bitmap order is BGRA already. */
    private static void swapRB(byte[] a, int from, int pixels)
    {
        if (FbJni.BitmapIsBGRA()) {
            return;
        }
        for (int i = from; i < from + pixels * 4; i += 4) {
            byte t = a[i];
            a[i] = a[i + 2];
            a[i + 2] = t;
        }
    }

    /** The pixel at index i as 0xRRGGBB. */
    private static int pixel(byte[] a, int i, int fmt)
    {
        if (fmt <= 1) {
            int v = (a[2 * i] & 0xff) | ((a[2 * i + 1] & 0xff) << 8);
            int lo = (v & 0x1f) * 255 / 31, g = (v >> 5 & 0x3f) * 255 / 63, hi = (v >> 11 & 0x1f) * 255 / 31;
            return (fmt == 0) ? lo << 16 | g << 8 | hi : hi << 16 | g << 8 | lo;
        }
        int o = 4 * i;
        int[] rgb;
        switch (fmt) {
            case 3: rgb = new int[] {o + 2, o + 1, o}; break;
            case 4: rgb = new int[] {o + 1, o + 2, o + 3}; break;
            case 5: rgb = new int[] {o + 3, o + 2, o + 1}; break;
            default: rgb = new int[] {o, o + 1, o + 2}; break;
        }
        return (a[rgb[0]] & 0xff) << 16 | (a[rgb[1]] & 0xff) << 8 | (a[rgb[2]] & 0xff);
    }

    private static byte[] load(byte[] array, ByteBuffer direct, int n)
    {
        if (array != null) {
            return array;
        }
        byte[] a = new byte[n];
        direct.get(0, a, 0, n);
        return a;
    }

    private static void store(byte[] a, ByteBuffer direct, int n)
    {
        if (direct != null) {
            direct.put(0, a, 0, n);
        }
    }
}
