package com.dradania.uart;

import java.util.ArrayList;

/**
 * Decodes the whole frame in the constructor. Visitors then copy values out of the decoded items.
 */
public class CompositeParser extends AbstractParser {
    private ArrayList<DataItem> mDataItems = null;

    /**
     * The constructor
     * 
     * @param srcByte
     * @param validLen
     *            the valid length of @param srcByte
     */
    public CompositeParser(byte[] srcByte, int validLen) {
        initialize(srcByte, validLen);
    }

    /**
     * visit the node specified by the command code.
     * @param visitor
     */
    public void visitNode(AbstractVisitor visitor) {
        // mDataItems is null when the projector status was failed, and then the visitor is left
        // untouched.
        if (this.mDataItems != null) {
            // When several items match, the last one wins because each match overwrites mValues.
            // With no match, mValues keeps its previous value.
            for (int index = 0; index < this.mDataItems.size(); index++) {
                // here must also check the value type
                if ((visitor.mCommandCode == this.mDataItems.get(index).mCommandCode)
                        && (this.mDataItems.get(index).mValueType == visitor.mValueType)) {
                    // clone is must used
                    visitor.mValues = this.mDataItems.get(index).mValues.clone();
                }
            }
        }
    }

    private void initialize(byte[] srcByte, int validLen) {
        int offset = 0;
        // The serial message and data group are decoded only when decodePacket did not return -1.
        if ((offset = decodePacket(srcByte, offset, validLen)) != -1) {
            offset = decodeSerialMessage(srcByte, offset, validLen);
            this.mDataItems = decodeDataGroup(srcByte, offset,
                    validLen);
        }
        return;
    }

    /**
     * These run from the constructor, so an override runs before a subclass's own field
     * initializers.
     */
    @Override
    protected int decodePacket(byte[] srcByte, int offset, int validLen) {
        return super.decodePacket(srcByte, offset, validLen);
    }

    @Override
    protected int decodeSerialMessage(byte[] srcByte, int offset, int validLen) {
        return super.decodeSerialMessage(srcByte, offset, validLen);
    }

    @Override
    protected ArrayList<DataItem> decodeDataGroup(byte[] srcByte, int offset,
            int validLen) {
        return super.decodeDataGroup(srcByte, offset, validLen);
    }

}
