package com.dradania.uart;

/**
 * Holds the command code and value type a parser matches on, and receives the values of the
 * matching item.
 */
public abstract class AbstractVisitor {

    private static final String LOG_TAG = "AbstractVisitor";
    
    /**
     * the status for response packet
     */
    int mStatus;

    /**
     * it means the command code in the table that defines the command in the
     * command table
     */
    short mCommandCode;

    /**
     * the bytes structure for the command
     */
    byte mValueType;

    /**
     * it means the length of the @mValues
     */
    short mValueSize;

    /**
     * the real bytes value for value_type and value_size
     */
    byte[] mValues;


    /**
     * determine whether the command succeeds.
     * @return true if the status is success
     */
    public final boolean isSuccess() {
        // 0x01 is the success code; 0x00 (failed) and 0x02 (busy) both return false.
        return this.mStatus == Uart.STATUS.SUCCESS;
    }
    
}
