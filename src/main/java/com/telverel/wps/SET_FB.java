package com.telverel.wps;

import java.nio.ByteBuffer;

/**
 * The SET_FRAME_BUFFER answer, 21 bytes: result (0 when accepted), then the width, height,
 * bit depth, colour space and codec the receiver settled on.
 */
public class SET_FB
{
    public int RET;
    public short m_usWidth;
    public short m_usHeight;
    public byte m_ucActualBpp;
    public byte m_ucColorSpace;
    public byte m_ucCodecType;

    public void setData(ByteBuffer buf)
    {
        ByteBuffer b = buf.duplicate();
        b.rewind();
        RET = b.get() & 0xFF;
        m_usWidth = b.getShort();
        m_usHeight = b.getShort();
        m_ucActualBpp = b.get();
        m_ucColorSpace = b.get();
        m_ucCodecType = b.get();
    }
}
