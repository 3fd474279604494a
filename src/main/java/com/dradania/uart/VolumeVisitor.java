/*
 * Holds the volume found in a visited SET_VOLUME item, reading it from the inherited mValues
 * whenever asked.
 */
package com.dradania.uart;

import android.util.Log;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VolumeVisitor  extends AbstractVisitor{
    private static final String LOG_TAG = "VolumeVisitor";
    private int mVolume;

    public VolumeVisitor() {
        super();
        // The -1 is replaced on every getVolume() call.
        mVolume = -1;
        mCommandCode=Uart.COMMAND_CODE.SET_VOLUME;
        mValueType = Uart.VALUE_TYPE.SIGNED_SHORT_INT;
    }


    public int getVolume(){
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        // Element 0 of mValues, widened to short; mValues must be non-null and non-empty, or this
        // throws.
        short s = Array.getShort(mValues, 0);
        bb.putShort(s);
        bb.rewind();
        mVolume= bb.getShort();
        Log.d(LOG_TAG, "volume= "+ mVolume);
        bb.clear();
        return mVolume;
    }
}
