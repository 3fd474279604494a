/*
 * Visitor for command code 0x0A whose value type stays 0, so visitNode fills it only from items
 * whose value type is 0.
 */
package com.dradania.uart;

import android.util.Log;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class InputSourceParser extends AbstractVisitor {

    private int mVolume;
    private static final String LOG_TAG = "InputSourceParser";

    public InputSourceParser() {
        mVolume = -1;
        this.mCommandCode = 0x0A;
    }

    public int getInputSource() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(Short.SIZE / 8);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);

        Log.d(LOG_TAG, "volume= " + this.mValues.length);

        // Array.getShort widens the one byte at index 0, so {0x05, 0x00} gives 5 and 0x80 gives
        // -128; the buffer round trip leaves the value unchanged.
        short value = Array.getShort(this.mValues, 0);

        byteBuffer.putShort(value);

        byteBuffer.rewind();
        mVolume = byteBuffer.getShort();

        Log.d(LOG_TAG, "volume= " + mVolume);
        byteBuffer.clear();
        return mVolume;
    }

}
