package com.dradania.uart;

import android.util.Log;

/**
 * Thin wrapper over native CRC16 routines in the "hello-jni" library.
 */
public class Crc {
    private static final int LENGTH_HI_BYTE = 7;
    private static final int LENGTH_LOW_BYTE = 6;
    /**
     * the hi byte and low byte is from the high bit to low bit
     */
    private static final int CRC_HI_BYTE = 4;
    private static final int CRC_LOW_BYTE = 5;
    private static Crc sCrc = null;

    private final static String TAG = "Crc";

    private Crc() {
        // default constructor
    }

    public static Crc getInstance() {
        if (sCrc == null) {
            sCrc = new Crc();
        }

        return sCrc;
    }

    /**
     * To add CRC16 to the byte stream.
     * 
     * @param schSrc
     *            the original bytes
     * @param schSrcBegin
     *            at which index we should begin to generate the CRC16
     * @param schSrcDest
     *            add CRC16 to which destination
     * @param schSrcOffset
     *            the initial offset in @param schSrcDest
     * @param validLen
     *            the valid length for @param schSrcDest
     */
    public static void encryptionCRC16(byte[] schSrc, int schSrcBegin,
            byte[] schSrcDest, int schSrcOffset, int validLen) {
        // All work is done natively, so this call needs the library loaded by the static block.
        encryptionNativeCRC16(schSrc, schSrcBegin, schSrcDest, schSrcOffset,
                validLen);
    }

    private native static void encryptionNativeCRC16(byte[] schSrc,
            int schSrcBegin, byte[] schSrcDest, int schSrcOffset, int validLen);

    private native static byte[] decryptionNativeCRC16(byte[] data, int offset,
            int validLen);

    private native static String stringFromJNI();

    static {

        // A failed load is only logged, so the class still initializes; the native methods then
        // throw UnsatisfiedLinkError when called.
        try {
            System.loadLibrary("hello-jni");
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "can not load the library of crc");
        }
    }

}
