package com.telverel.wps;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * A receiver's capabilities from the DEVICE_CAP answer: 41 bytes of display, feature and volume
 * fields, the count and list of image formats it decodes (IB_FORMAT ordinals), the count and
 * 20-byte entries of its video formats, then 256 bytes holding its video file extension.
 */
public class DeviceCapType
{
    public short CUR_DISP_W;
    public short CUR_DISP_H;
    public byte CUR_DISP_BPP;
    public byte CUR_DISP_ACTUAL_BPP;
    public byte[] CUR_DISP_BPP_FMT = new byte[3];
    public short INIT_DISP_W;
    public short INIT_DISP_H;
    public byte INIT_DISP_ACTUAL_BPP;
    public byte FUNC_BIT_FLAG;
    public byte FUNC_BIT_FLAG2;
    public byte FUNC_BIT_FLAG3;
    public byte MAX_VOL_LEVEL;
    public byte CURRENT_VOL_LEVEL;
    public Vector<Byte> IFMT_SUPPORTS = new Vector<Byte>();
    public byte[] VIDEO_EXT = new byte[0];

    public void setData(ByteBuffer buf)
    {
        ByteBuffer b = buf.duplicate();
        b.rewind();
        CUR_DISP_W = b.getShort();
        CUR_DISP_H = b.getShort();
        CUR_DISP_BPP = b.get();
        CUR_DISP_ACTUAL_BPP = b.get();
        b.get(CUR_DISP_BPP_FMT);
        INIT_DISP_W = b.getShort();
        INIT_DISP_H = b.getShort();
        INIT_DISP_ACTUAL_BPP = b.get();
        FUNC_BIT_FLAG = b.get();
        FUNC_BIT_FLAG2 = b.get();
        FUNC_BIT_FLAG3 = b.get();
        MAX_VOL_LEVEL = b.get();
        CURRENT_VOL_LEVEL = b.get();
        b.position(41);
        int nIFMT = b.get() & 0xFF;
        IFMT_SUPPORTS.clear();
        for (int i = 0; i < nIFMT; i++) {
            IFMT_SUPPORTS.add(b.get());
        }
        b.get();
        int nVFMT = b.get() & 0xFF;
        b.position(b.position() + nVFMT * 20);
        int len = 0;
        while (len < 256 && b.get(b.position() + len) != 0) {
            len++;
        }
        VIDEO_EXT = new byte[len];
        b.get(VIDEO_EXT);
    }
}
