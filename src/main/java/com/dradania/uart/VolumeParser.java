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
        int in = 0;
        in = decodePacket(bytes, in, length);
        in = decodeSerialMessage(bytes, in, length);
        ArrayList<DataItem> array = decodeDataGroup(bytes, in, length);
        for (int i = 0; i < array.size(); i++) {
            DataItem item = array.get(i);
            if (item.mCommandCode == Uart.COMMAND_CODE.SET_VOLUME) {

                ByteBuffer bb = ByteBuffer.allocate(item.mValueSize);
                bb.order(ByteOrder.BIG_ENDIAN);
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


    @Override
    protected int decodePacket(byte[] bytes, int in, int length) {
        return super.decodePacket(bytes, in, length);
    }

    @Override
    protected int decodeSerialMessage(byte[] bytes, int in, int length) {
        return super.decodeSerialMessage(bytes, in, length);
    }

    @Override
    protected ArrayList<DataItem> decodeDataGroup(byte[] bytes, int in, int length) {
        return super.decodeDataGroup(bytes, in, length);
    }
}
