package com.telverel.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Stand-in for the SDK's FFmpeg decoding library (native, can't be had): JPEG blocks are decoded
 * with the JDK's ImageIO. The side-pad receiver stand-in asks senders for JPEG only, so H.264 is a
 * codec this stand-in does not handle.
 */
public class FFMpegUtilJniWrapper
{
	/**
	 * Decodes nDataLen bytes from the start of encodeDataBuf into decodeDataBuf as nWidth x nHeight
	 * pixels, 4 bytes each in R, G, B, A order (the 32-bit format, rgbFmt 1). Returns the bytes
	 * written, 0 when the data is no picture of that size or another format is asked for.
	 */
	public static int DecodeJpeg(ByteBuffer encodeDataBuf, int nDataLen, int nWidth, int nHeight, byte[] decodeDataBuf, int rgbFmt)
	{
		if (rgbFmt != 1)
			return 0;
		byte[] jpeg = new byte[nDataLen];
		encodeDataBuf.duplicate().position(0).get(jpeg);
		BufferedImage img;
		try {
			img = ImageIO.read(new ByteArrayInputStream(jpeg));
		} catch (IOException e) {
			return 0;
		}
		if (img == null || img.getWidth() != nWidth || img.getHeight() != nHeight)
			return 0;
		int i = 0;
		for (int y = 0; y < nHeight; y++) {
			for (int x = 0; x < nWidth; x++) {
				int argb = img.getRGB(x, y);
				decodeDataBuf[i++] = (byte) (argb >> 16);
				decodeDataBuf[i++] = (byte) (argb >> 8);
				decodeDataBuf[i++] = (byte) argb;
				decodeDataBuf[i++] = (byte) (argb >>> 24);
			}
		}
		return i;
	}

	public static int DecodeH264(ByteBuffer encodeDataBuf, int nDataLen, int nWidth, int nHeight, byte[] decodeDataBuf, int rgbFmt)
	{
		return 0;
	}
}
