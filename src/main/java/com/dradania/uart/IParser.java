package com.dradania.uart;

/**
 * These widths repeat the ones in AbstractParser and Parser. All three walk the same frame layout,
 * so a change in width has to be made in each.
 */
interface IParser {

    /**
     * Packet header widths in bytes: 3+5+1+1+1+2 = 13.
     */
    int PROTOCOL = 3;

    int TAG = 5;

    int COMMAND_ID = 1;

    int STATUS = 1; // 0x00: failed 0x01：success 0x02：uart_busy

    int PROJECTOR_RESPONSE = 1; // it means the status of the
                                // projector

    int PROJECT_STATUS = 1;

    int VALUE_SIZE = 2;

    int VALUE_TYPE = 1;

    int UART_COMMAND_LENGTH = 2;

    /**
     * Serial message widths: 2+2+2+2+1 = 9 bytes, so the data group starts at 22.
     */
    int HEADER = 2;

    int MESSAGE_ID = 2;

    int CRC_16 = 2;

    int LENGTH = 2;

    int ACCESS_TYPE = 1; // 0x10: set_request/response 0x20:
                                        // get/query_request/response 0x30:
                                        // update/notify response

    int COMMAND_CODE = 2;

    /**
     * 
     * @param srcByte
     * @param offset
     *            , the begin position of the data for read
     * @param validLen
     *            , it means the max length of the packet that is valid
     */
    public void decodePacket(byte[] srcByte, int offset, int validLen);

    /**
     * this method is used to parse the serial message
     * 
     * @param data
     *            the source data
     * @param offset
     *            the begin position for parse
     * @param validLen
     *            the valid length of the source data
     */
    public void decodeSerialMessage(byte[] data, int offset, int validLen);

    /**
     * this method is used to parse the data group for a command
     * 
     * @param srcByte
     *            the source data
     * @param offset
     *            the begin position for parse
     * @param validLen
     *            the valid length of the source data
     * @return the decoded bytes
     */
    public byte[] decodeDataGroup(byte[] srcByte, int offset, int validLen);

}
