/*
 * Matches command code 0x05 with value type 0x03 through CompositeParser.visitNode and reads the
 * first matched value byte as a hide flag.
 */
package com.dradania.uart;

import android.util.Log;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HideVisitor extends AbstractVisitor {
    private int mHide;

    private static final String LOG_TAG = "HideVisitor";

    public HideVisitor() {
        mHide = -1;
        this.mCommandCode = 0x05;
        this.mValueType = 0x03;
    }

    public boolean isHide() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(Byte.SIZE / 8);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);

        // mValues stays null until visitNode finds a matching item, so call this only after a
        // match.
        byte value = Array.getByte(this.mValues, 0);

        byteBuffer.put(value);

        byteBuffer.rewind();
        mHide = byteBuffer.get();

        Log.d(LOG_TAG, "is hide = " + mHide);
        byteBuffer.clear();
        // 1, and any value not listed, gives false; only 2 gives true.
        switch (mHide) {
        case 1:
            return false;
        case 2:
            return true;
        }
        return false;
    }
}
