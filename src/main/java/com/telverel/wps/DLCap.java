package com.telverel.wps;

import android.graphics.Rect;

import com.telverel.util.Size;

import java.nio.ByteBuffer;

/**
 * The screen and view capture engine.
 */
public class DLCap extends DLCapCore
{
    /**
     * Copies the inclusive rectangle rect out of the frame buffer pFB (size.width pixels per
     * row) into dst from its start, rows packed.
     */
    public static void IBMask(ByteBuffer dst, byte[] pFB, Size size, Rect rect, FrameBufferBase.COLOR_FORMAT nColorFormat)
    {
        int nBytes = (nColorFormat == COLOR_FORMAT.CF_16BPP_565 || nColorFormat == COLOR_FORMAT.CF_16BPP_0555) ? 2 : 4;
        int nRowLen = (rect.right - rect.left + 1) * nBytes;
        for (int y = rect.top; y <= rect.bottom; y++) {
            dst.put((y - rect.top) * nRowLen, pFB, (y * size.width + rect.left) * nBytes, nRowLen);
        }
    }
}
