package com.telverel.util;

public class UnsignedByte
{
    /**
     * Reads a byte as the unsigned value it carries on the wire: (byte) 0xFF gives 255.
     */
    public static int unsignedByteToInt(byte b)
    {
        return b & 0xFF;
    }
}
