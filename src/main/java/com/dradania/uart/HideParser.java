/*
 * Pulls one hide-status byte out of a response packet by stepping over fixed field widths taken
 * from IParser. The constructor calls decodePacket, which reads the packet header and passes its
 * end offset to decodeSerialMessage. That skips the serial-message header and passes on to
 * decodeDataGroup, which stores the projector response and the hide-status byte. From offset 0 the
 * hide status sits at index 28, so the array needs at least 29 bytes. validLen is passed down, but
 * the positions do not depend on it.
 */
package com.dradania.uart;

import android.util.Log;

import java.lang.reflect.Array;
import java.util.Arrays;

public class HideParser implements IParser {

    private byte[] mProtocolName;

    private byte[] mTag;
    
    private byte[] mCommandId;

    private byte[] mStatus;
    private byte[] mProjectStatus;

    private short mUartCommandLength;

    private byte mPJResponse;

    private byte[] mHideStatus;

    private static final String LOG_TAG = "HideParser";

    public HideParser(byte[] data, int validLen) {
        Log.d(LOG_TAG, "HideParser::constructor");
        if (data == null) {
            Log.w(LOG_TAG, "the data argument should not be null");
        } else {
            // A negative validLen stands for the whole array; a null array leaves every field
            // null.
            init(data, validLen < 0 ? data.length : validLen);
        }
    }

    private void init(byte[] data, int validLen) {
        Log.d(LOG_TAG, "HideParser::init()");
        int offset = 0;
        decodePacket(data, offset, validLen);
    }

    @Override
    public void decodePacket(byte[] srcByte, int offset, int validLen) {
        Log.d(LOG_TAG,
                "HideParser::decode the data in the format of response packet");
        int pos = offset;
        mProtocolName = Arrays
                .copyOfRange(srcByte, pos, (pos += PROTOCOL));
        
        mTag = Arrays.copyOfRange(srcByte, pos, (pos += TAG));
        
        mCommandId = Arrays.copyOfRange(srcByte, pos, ++pos);
        mStatus = Arrays.copyOfRange(srcByte, pos, ++pos);
        mProjectStatus = Arrays.copyOfRange(srcByte, pos,
                ++pos);
        
        // Bytes 11 and 12 are read low byte first and stored, but the walk always moves on by two
        // bytes whatever the value is.
        mUartCommandLength = AbstractParser.getShortLowByteFirst(srcByte, pos);
        pos += UART_COMMAND_LENGTH;
        decodeSerialMessage(srcByte, pos , validLen);
    }

    @Override
    public void decodeSerialMessage(byte[] data, int offset, int validLen) {
        Log.d(LOG_TAG,
                "HideParser::decode the data in the format of serial message");
        int pos = offset;

        // Only the widths matter here: the nine bytes of header, message id, CRC, length and
        // access type are skipped unread, so starting at 13 the data group begins at 22.
        pos += HEADER;
        pos += MESSAGE_ID;
        pos += CRC_16;
        pos += LENGTH;
        // the length of ACCESS_TYPE is 1byte, so the next postion should add 1
        pos += ACCESS_TYPE;

        decodeDataGroup(data, pos, validLen);

    }

    @Override
    public byte[] decodeDataGroup(byte[] srcByte, int offset, int validLen) {
        Log.d(LOG_TAG,
                "HideParser::decode the data in the format of data group");
        int pos = offset;

        pos += COMMAND_CODE;
        pos += VALUE_TYPE;
        pos += VALUE_SIZE;
        mPJResponse = Array.getByte(srcByte, pos);
        pos += PROJECTOR_RESPONSE;

        mHideStatus = Arrays.copyOfRange(srcByte, pos, ++pos);

        return mHideStatus;
    }

    private void printASCII(byte[] protoName) {
        for (int i = 0; i < protoName.length; i++) {
            Log.d(LOG_TAG, "" + (char) protoName[i]);
        }
    }

}
