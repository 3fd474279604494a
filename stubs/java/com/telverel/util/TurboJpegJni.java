/*
 * Stand-in for the SDK's native JPEG encoder TurboJpegJni, which can't be had: plain Java that
 * encodes through javax.imageio.
 */
package com.telverel.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class TurboJpegJni
{
    /**
     * Encodes width by height pixels of src into dst as a JPEG of the given quality (1 to 100)
     * and returns its length, or -1 when it does not fit in dstSize bytes. Pixel formats, by byte
     * order in memory: 2 RGBA, 3 BGRA, 4 ARGB, 5 ABGR, 6 16-bit 565 (blue in the low bits,
     * little-endian).
     */
    public static int EncodeJpeg(int width, int height, int pixelFormat, byte[] src, int quality, byte[] dst, int dstSize)
    {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = pixel(src, i, pixelFormat);
        }
        img.setRGB(0, 0, width, height, rgb, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        } catch (IOException e) {
            return -1;
        } finally {
            writer.dispose();
        }
        if (out.size() > dstSize) {
            return -1;
        }
        System.arraycopy(out.toByteArray(), 0, dst, 0, out.size());
        return out.size();
    }

    private static int pixel(byte[] src, int i, int fmt)
    {
        if (fmt == 6) {
            int v = (src[2 * i] & 0xff) | ((src[2 * i + 1] & 0xff) << 8);
            return ((v >> 11 & 0x1f) * 255 / 31) << 16 | ((v >> 5 & 0x3f) * 255 / 63) << 8 | (v & 0x1f) * 255 / 31;
        }
        int o = 4 * i;
        int r, g, b;
        switch (fmt) {
            case 3: b = src[o]; g = src[o + 1]; r = src[o + 2]; break;
            case 4: r = src[o + 1]; g = src[o + 2]; b = src[o + 3]; break;
            case 5: b = src[o + 1]; g = src[o + 2]; r = src[o + 3]; break;
            default: r = src[o]; g = src[o + 1]; b = src[o + 2]; break;
        }
        return (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
    }
}
