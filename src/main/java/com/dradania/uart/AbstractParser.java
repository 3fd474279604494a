package com.dradania.uart;

import android.util.Log;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Decodes a response frame in three stages, each starting at the offset the previous one returned:
 * packet header, serial message, then the data group of command items.
 */
public class AbstractParser {

    private static final String LOG_TAG = "AbstractParser";

    static final int PROTOCOL = 3;

    static final int TAG = 5;

    static final int COMMAND_ID = 1;

    static final int STATUS = 1; // 0x00: failed 0x01：success 0x02：uart_busy

    static final int PROJECTOR_RESPONSE = 1; // it means the status of the
                                                // projector

    static final int PROJECT_STATUS = 1;

    static final int VALUE_SIZE = 2;

    static final int VALUE_TYPE = 1;

    static final int UART_COMMAND_LENGTH = 2;

    static final int HEADER = 2;

    static final int MESSAGE_ID = 2;

    static final int CRC_16 = 2;

    static final int LENGTH = 2;

    static final int ACCESS_TYPE = 1; // 0x10: set_request/response 0x20:
                                        // get/query_request/response 0x30:
                                        // update/notify response

    static final int COMMAND_CODE = 2;

    private byte[] mProtocolName;

    private byte[] mTag;

    private short mCommandId;

    private byte[] mStatus;

    private byte[] mProjectStatus;

    private short mUartCommandLength;

    private byte mPJResponse;

    private byte mHideStatus;

    private short mHeader;

    private short mMessageId;

    private byte[] mCRC16;

    private short mLength;

    private byte mAccessType;

    /**
     * this class stands for a command code in the command table
     * 
     */
    class DataItem {
        short mCommandCode;

        byte mValueType;

        short mValueSize;

        byte[] mValues;

    }

    private ArrayList<DataItem> mDataArray;

    /**
     * The two bytes at pos as a short, low byte first, as the packets carry their two-byte
     * lengths, command codes and value sizes.
     */
    static short getShortLowByteFirst(byte[] srcByte, int pos) {
        return (short) ((srcByte[pos] & 0xff) | ((srcByte[pos + 1] & 0xff) << 8));
    }

    /**
     * 
     * @param srcByte
     * @param offset
     *            , the begin position of the data for read
     * @param validLen
     *            , it means the max length of the packet that is valid
     * @return next offset after decoding the packet, or -1 if the projector
     *         status is failed
     */
    protected int decodePacket(byte[] srcByte, int offset, int validLen) {
        Log.d(LOG_TAG, "start decoding the packet: ");
        Log.d(LOG_TAG, "raw data: position " + offset + " length "
                + validLen);
        // The packet header is 3+5+1+1+1+2 = 13 bytes, so decoding from offset 0 returns 13.
        int pos = offset;
        mProtocolName = Arrays
                .copyOfRange(srcByte, pos, (pos += PROTOCOL));

        mTag = Arrays.copyOfRange(srcByte, pos, (pos += TAG));

        mCommandId = Array.getShort(srcByte, pos);
        // The command id takes COMMAND_ID (one) byte, so the position moves by one.
        pos++;

        // Status and projector status are one byte each; the pre-increment in the end index moves
        // pos past the copied byte.
        mStatus = Arrays.copyOfRange(srcByte, pos, ++pos);
        mProjectStatus = Arrays.copyOfRange(srcByte, pos,
                ++pos);
        mUartCommandLength = getShortLowByteFirst(srcByte, pos);
        pos += UART_COMMAND_LENGTH;
        printChar("protocol", mProtocolName);
        printChar("tag", mTag);
        printShort("comman id", mCommandId);
        // Status values outside 0x00 to 0x02 are not logged, and no status value stops decoding.
        if (mStatus[0] == Uart.STATUS.FAIL) {
            Log.d(LOG_TAG, "status: failed");
        } else if (mStatus[0] == Uart.STATUS.SUCCESS) {
            Log.d(LOG_TAG, "status: success");
        } else if (mStatus[0] == Uart.STATUS.BUSY) {
            Log.d(LOG_TAG, "status: uart busy");
        }
        // Only a projector status of 0x00 aborts. 0x02 and unknown values fall through, and
        // decoding continues.
        if (mProjectStatus[0] == 0x00) {
            Log.d(LOG_TAG, "projector status: failed");

            return -1;
        } else if (mProjectStatus[0] == 0x01) {
            Log.d(LOG_TAG, "projector status: success");

        } else if (mProjectStatus[0] == 0x02) {
            Log.d(LOG_TAG, "projector status: projector busy");
        }
        printShort("command length",
                mUartCommandLength);

        return pos;
    }

    /**
     * this method is used to parse the serial message
     * 
     * @param srcByte
     *            the source data
     * @param offset
     *            the begin position for parse
     * @param validLen
     *            the valid length of the source data
     * @return the next offset pos
     */
    protected int decodeSerialMessage(byte[] srcByte, int offset, int validLen) {
        // The serial message header is 2+2+2+2+1 = 9 bytes. Starting at 13 this returns 22, where
        // the data group begins.
        int pos = offset;

        mHeader = Array.getShort(srcByte, pos);
        pos += HEADER;
        mMessageId = Array.getShort(srcByte, pos);
        pos += MESSAGE_ID;
        mCRC16 = Arrays.copyOfRange(srcByte, pos,
                pos += CRC_16);
        mLength = Array.getShort(srcByte, pos);
        pos += LENGTH;
        mAccessType = Array.getByte(srcByte, pos);
        // the length of ACCESS_TYPE is 1byte, so the next postion should add 1
        pos += ACCESS_TYPE;

        printShort("header: ", mHeader);
        printShort("message id: ", mMessageId);
        printBytes("CRC16: ", mCRC16);
        printShort("length: ", mLength);
        // Other access type values are not logged and do not stop decoding.
        if (mAccessType == Uart.ACCESS_TYPE.SET_RESPONSE) {
            Log.d(LOG_TAG, "access type: set_response");
        } else if (mAccessType == Uart.ACCESS_TYPE.GET_OR_QUERY_RESPONSE) {
            Log.d(LOG_TAG, "access type: get/query response");
        } else if (mAccessType == Uart.ACCESS_TYPE.UPDATA_OR_NOFIFY_RESPONSE) {
            Log.d(LOG_TAG, "access type: update/notify response");
        }

        return pos;
    }

    /**
     * this method is used to parse the data group for a command
     * 
     * @param srcByte
     *            the source data
     * @param offset
     *            the begin position for parse
     * @param validLen
     *            the valid length of the source data
     * @return the decoded data items
     */
    protected ArrayList<DataItem> decodeDataGroup(byte[] srcByte, int offset,
            int validLen) {
        int pos = offset;
        // The same list is cleared and refilled on each call, so the next call on this parser
        // empties a list returned earlier.
        if (mDataArray == null) {
            mDataArray = new ArrayList<DataItem>();
        }
        mDataArray.clear();
        // Bounding by the array length as well keeps a validLen larger than the buffer from
        // reading past its end.
        int limit = Math.min(validLen, srcByte.length);
        while (pos < limit) {
            // Each item starts with a 5-byte header (2 command code, 1 value type, 2 value size).
            // Fewer remaining bytes end the group.
            if (limit - pos < COMMAND_CODE + VALUE_TYPE + VALUE_SIZE) {
                Log.w(LOG_TAG, "incomplete data item at position " + pos);
                break;
            }
            DataItem item = new DataItem();
            item.mCommandCode = getShortLowByteFirst(srcByte, pos);
            pos += COMMAND_CODE;
            item.mValueType = Array.getByte(srcByte, pos);
            pos += VALUE_TYPE;
            item.mValueSize = getShortLowByteFirst(srcByte, pos);
            pos += VALUE_SIZE;
            // A negative size, or one larger than what is left, ends the group and keeps the items
            // already decoded. With limit 30 and pos 27 after the header, sizes 0 to 3 are
            // accepted.
            if (item.mValueSize < 0 || item.mValueSize > limit - pos) {
                Log.w(LOG_TAG, "invalid value size " + item.mValueSize
                        + " at position " + pos);
                break;
            }
            item.mValues = Arrays.copyOfRange(srcByte, pos, (pos += item.mValueSize));

            mDataArray.add(item);

            printShort("command code", item.mCommandCode);
            printByte("value type", item.mValueType);
            printShort("value size", item.mValueSize);
            printBytes("values", item.mValues);

            // A zero-size item is kept but ends the group; bytes after it are not read.
            if (item.mValueSize == 0) {
                break;
            }
        }
        return mDataArray;
    }

    /**
     * Zero bytes are skipped, so padded fixed-width fields log without NUL characters.
     */
    public void printChar(String label, byte[] value) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(label + ": ");
        for (byte val : value) {
            if (val == (byte) 0x00) {
                continue;
            }
            sBuilder.append((char) val);
        }
        Log.d(LOG_TAG, sBuilder.toString());
    }

    public void printByte(String label, byte value) {
        Log.d(LOG_TAG, label + ": " + value);
    }

    public void printBytes(String label, byte[] values) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(label + ": ");
        for (byte val : values) {
            sBuilder.append(val);
            sBuilder.append(" ");
        }
        Log.d(LOG_TAG, sBuilder.toString());
    }

    /**
     * Integer.toHexString sign-extends the short, so (short) -2 prints as fffffffe while 0x1234
     * prints as 1234.
     */
    public void printShort(String label, Short s) {
        Log.d(LOG_TAG, label
                + ": "
                + Integer.toHexString(Short.valueOf(
                        (short) (s.shortValue() & 0xffff)).shortValue()));

    }

}
