/*
 * Visitor keyed on Uart's SET_INPUT_SOURCE code and UNSIGNED_CHAR type; getInputSource returns the
 * first byte of the matched value.
 */
package com.dradania.uart;

import android.util.Log;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class InputSourceVisitor extends AbstractVisitor {

    private int mInputSource;
    private static final String LOG_TAG = "InputSourceParser";

    public InputSourceVisitor() {
        mInputSource = -1;
        this.mCommandCode = Uart.COMMAND_CODE.SET_INPUT_SOURCE;
        this.mValueType = Uart.VALUE_TYPE.UNSIGNED_CHAR;
    }

    public int getInputSource() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(Byte.SIZE / 8);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);

        // Needs mValues filled by a matching visitNode. The byte passes through a one-byte buffer
        // unchanged and widens with its sign, so 0xFF returns -1, the same as the unset value.
        byte value = Array.getByte(this.mValues, 0);

        byteBuffer.put(value);

        byteBuffer.rewind();
        mInputSource = byteBuffer.get();

        Log.d(LOG_TAG, "input source = " + mInputSource);
        byteBuffer.clear();
        return mInputSource;
    }

}
