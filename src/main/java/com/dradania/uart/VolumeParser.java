/*
 * Decodes a received frame and keeps the volume from its SET_VOLUME data item. The constructor
 * runs the inherited decoders in order, each returning the offset where the next layer starts, and
 * then scans the decoded items.
 */
package com.dradania.uart;

import android.util.Log;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class VolumeParser extends AbstractParser{

    private static final String LOG_TAG = "VolumeParser";
    private int mVolume;

    public VolumeParser(byte[] bytes, int length) {
        initialize(bytes, length);
    }

    private void initialize(byte[] bytes, int length) {
        int offset = 0;
        offset = decodePacket(bytes, offset, length);
        offset = decodeSerialMessage(bytes, offset, length);
        ArrayList<DataItem> items = decodeDataGroup(bytes, offset, length);
        for (int i = 0; i < items.size(); i++) {
            DataItem item = items.get(i);
            // If several items match, the last one wins; with none, mVolume stays 0.
            if (item.mCommandCode == Uart.COMMAND_CODE.SET_VOLUME) {

                // mValueSize must be at least 2, or putShort throws BufferOverflowException.
                ByteBuffer bb = ByteBuffer.allocate(item.mValueSize);
                bb.order(ByteOrder.BIG_ENDIAN);
                // Array.getShort reads element 0, widening it if the array holds bytes; the
                // big-endian put and get that follow return that same short unchanged.
                short s = Array.getShort(item.mValues, 0);
                bb.putShort(s);
                bb.rewind();
                mVolume= bb.getShort();
                Log.d(LOG_TAG, "volume= "+ mVolume);
            }
        }
    }

    public int getVolume(){
        Log.d(LOG_TAG, "getVolume()::volume=  "+ mVolume);
        return mVolume;
    }


    /**
     * These overrides only delegate, so decoding is done entirely by the superclass.
     */
    @Override
    protected int decodePacket(byte[] bytes, int offset, int length) {
        return super.decodePacket(bytes, offset, length);
    }

    @Override
    protected int decodeSerialMessage(byte[] bytes, int offset, int length) {
        return super.decodeSerialMessage(bytes, offset, length);
    }

    @Override
    protected ArrayList<DataItem> decodeDataGroup(byte[] bytes, int offset, int length) {
        return super.decodeDataGroup(bytes, offset, length);
    }
}
