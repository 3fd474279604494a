package com.telverel.wps;

import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * One changed rectangle of a frame: the frame buffer it lies in, its inclusive bounds, size in
 * bytes, colour format, and its place among the blocks of the frame.
 */
public class IMAGE_BLOCK
{
    public ByteBuffer pFB;
    public int lMilliseconds;
    public int lBytes;
    public Rect rectIB = new Rect();
    public boolean bRefresh;
    public boolean bClear;
    public short usIbSerialNum;
    public short usIbTotalNum;
    public FrameBufferBase.COLOR_FORMAT nColorFormat;

    public IMAGE_BLOCK()
    {
    }

    /**
     * Copies the fields; the rectangle is a copy of its own, the frame buffer is shared.
     */
    public IMAGE_BLOCK(IMAGE_BLOCK other)
    {
        pFB = other.pFB;
        lMilliseconds = other.lMilliseconds;
        lBytes = other.lBytes;
        rectIB = new Rect(other.rectIB);
        bRefresh = other.bRefresh;
        bClear = other.bClear;
        usIbSerialNum = other.usIbSerialNum;
        usIbTotalNum = other.usIbTotalNum;
        nColorFormat = other.nColorFormat;
    }
}
