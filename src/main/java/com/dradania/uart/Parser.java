/*
 * Turns a response whose payload is a newline-separated list of tab-separated id and name pairs
 * into localized Projector entries. The constructor loads fifteen localized strings and copies the
 * packet header fields at fixed offsets while advancing mPosition. parseSerialMessage then skips
 * the serial-message header, and parseData decodes the payload from index 28 up to length. Each
 * accepted line becomes a Projector whose name changeToMultiLangs translates. Callers read the
 * list with getProjectors and release it with Destroy, after which getProjectors returns null.
 */
package com.dradania.uart;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.casio.cassist.R;

public class Parser {

    private byte[] mProtoName;

    private byte[] mTag;

    private byte[] mCommandId;

    private byte[] mStatus;
    private byte[] mProjectStatus;

    private short mUartCommandLength;

    private short mHeader;

    private short mMessageID;

    private short mCRC16;

    private short mLength;

    private short mAccessType;

    private short mCommandCode;

    private byte mValueType;

    private short mValueSize;

    private int mPosition;

    private static final String LOG_TAG = "Parser";

    private ArrayList<String> mStringArrayList;

    private static final String COMPUTER_1 = "computer1";

    private static final String COMPUTER_2 = "computer2";

    private static final String COMPUTER_1_AUTO = "computer1(Auto)";

    private static final String COMPUTER_1_RGB = "computer1(RGB)";

    private static final String COMPUTER_1_COMPONENT = "computer1(component)";

    private static final String COMPUTER_2_AUTO = "computer2(Auto)";

    private static final String COMPUTER_2_RGB = "computer2(RGB)";

    private static final String COMPUTER_2_COMPONENT = "computer2(component)";

    private static final String S_VIDEO = "s-video";

    private static final String VIDEO = "video";

    private static final String NETWORK = "network";

    private static final String COMPUTER_AUTO = "computer(Auto)";

    private static final String COMPUTER_RGB = "computer(RGB)";

    private static final String COMPUTER_COMPONENT = "computer(component)";

    private static final String HDMI = "hdmi";

    /**
     * Order matters: changeToMultiLangs picks entries by their position in this array through
     * mStringArrayList, so inserting or reordering an id changes which text each source name maps
     * to.
     */
    private static final int[] mInputSourceStrings = { R.string.MSG_ID056,
            R.string.MSG_ID057, R.string.MSG_ID058, R.string.MSG_ID059,
            R.string.MSG_ID060, R.string.MSG_ID061, R.string.MSG_ID204,
            R.string.MSG_ID205, R.string.MSG_ID206, R.string.MSG_ID207,
            R.string.MSG_ID208, R.string.MSG_ID209, R.string.MSG_ID210,
            R.string.MSG_ID211, R.string.MSG_ID212, };

    private ArrayList<Projector> mProjectors;

    private Context mContext;

    /**
     * These widths repeat the ones in IParser and AbstractParser and describe the same wire
     * layout; editing one set does not change the others.
     */
    private static final int COMMAND_ID = 1;

    private static final int STATUS = 1;

    private static final int PROJECT_STATUS = 1;

    private static final int PROTOCOL = 3;

    private static final int TAG = 5;

    private static final int UART_COMMAND_LENGTH = 2;

    private static final int HEADER = 2;

    private static final int MESSAGE_ID = 2;

    private static final int LENGTH = 2;

    private static final int VALUE_SIZE = 2;

    private static final int VALUE_TYPE = 1;

    private static final int CRC_16 = 2;

    private static final int ACCESS_TYPE = 1; // 0x10: set_request/response
                                                // 0x20:
                                                // get/query_request/response
                                                // 0x30:
                                                // update/notify response

    private static final int COMMAND_CODE = 2;

    public Parser(Context context, byte[] data, int length) {
        // Concatenating the array logs its type and identity hash, not its bytes.
        Log.d(LOG_TAG, "data@" + data + "[length=" + length + "]");

        this.mContext = context;

        mPosition = 0;

        // Must run before parsing because parseData needs mStringArrayList; the buffers it
        // allocates are replaced by the copies below.
        init(context);

        mProtoName = Arrays.copyOfRange(data, mPosition,
                (mPosition += PROTOCOL));
        printASCII(mProtoName);

        // 存储tag的情報
        mTag = Arrays.copyOfRange(data, mPosition, (mPosition += TAG));
        printASCII(mTag);

        // Each pre-increment copies exactly one byte and moves on: command id at 8, status at 9,
        // projector status at 10.
        mCommandId = Arrays.copyOfRange(data, mPosition, ++mPosition);
        mStatus = Arrays.copyOfRange(data, mPosition, ++mPosition);
        mProjectStatus = Arrays.copyOfRange(data, mPosition, ++mPosition);

        // The two-byte UART command length at 11 and 12 is skipped unread, which leaves mPosition
        // at 13.
        mPosition += UART_COMMAND_LENGTH;

        parseSerialMessage(context, data, mPosition, length);

    }

    private void init(Context context) {
        // load the String[]
        // init the String[]

        mStringArrayList = new ArrayList<String>();

        // Built in the same order as mInputSourceStrings so that the indexes in changeToMultiLangs
        // line up.
        for (int i = 0; i < mInputSourceStrings.length; i++) {
            mStringArrayList.add(context.getString(mInputSourceStrings[i]));
        }

        this.mProtoName = new byte[PROTOCOL];

        this.mTag = new byte[TAG];

        this.mCommandId = new byte[COMMAND_ID];

        this.mStatus = new byte[STATUS];

        this.mProjectStatus = new byte[STATUS];

        this.mProjectors = new ArrayList<Projector>();

    }

    private void printASCII(byte[] protoName) {
        for (int i = 0; i < protoName.length; i++) {
            Log.d(LOG_TAG, "" + (char) protoName[i]);
        }
    }

    private void parseSerialMessage(Context context, byte[] data, int pos,
            int length) {
        Log.d(LOG_TAG, "data@" + data + "[position= " + pos + " length= "
                + length + "]");

        // parse the data
        pos += HEADER;
        // Together with the header step above, these skip nine bytes unread, so a start of 13
        // reaches the data group at 22.
        pos += MESSAGE_ID;
        pos += CRC_16;
        pos += LENGTH;
        pos += ACCESS_TYPE;

        parseData(data, pos, length);

        return;
    }

    /**
     * 
     * @param data
     * @param pos
     * @param length
     *            this parameter specifies the valid length for @param data
     */
    private void parseData(byte[] data, int pos, int length) {
        // command code
        pos += COMMAND_CODE;
        // value type
        pos += VALUE_TYPE;
        // value size
        pos += VALUE_SIZE;
        // projector response
        pos += 1;

        // Command code, value type, value size and projector response take six bytes, so the
        // payload starts at 28. length must be at least 28 or copyOfRange throws, and a length
        // past the array end pads the copy with zero bytes.
        byte[] payload = Arrays.copyOfRange(data, pos, length);

        String msg = null;
        try {
            // US-ASCII is a charset every Java platform must support, so msg is set here.
            msg = new String(payload, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A payload such as 1\tvideo\n2\thdmi gives two lines; with \r\n endings the \r stays on
        // the end of the name.
        String[] lines = msg.split("\n");

        for (int i = 0; i < lines.length; i++) {
            String[] fields = lines[i].split("\t");
            // Only lines with exactly two fields are kept. split drops trailing empty strings, so
            // 1\t yields one field and is skipped, and a line with three fields is skipped too.
            if (fields.length == 2) {
                Projector p = new Projector();

                // Stores the code of the first character in the platform charset, so "1" gives 49
                // and "12" also gives 49; an empty first field has no byte 0 and throws.
                p.mProjectorID = fields[0].getBytes()[0]; // eg 1

                Log.d(LOG_TAG,
                        "projector ID: bytes = "
                                + Arrays.toString(fields[0].getBytes()));

                Log.d(LOG_TAG, "projector name: " + fields[1].toString());

                p.mProjectorName = changeToMultiLangs(fields[1].toString());

                mProjectors.add(p);
            }
        }

    }

    /**
     * Compares the name, ignoring case, with the fixed source names and returns the string at that
     * name's index in mStringArrayList, e.g. "HDMI" gives entry 4. Any other name, including one
     * with a trailing space or \r, comes back unchanged.
     */
    public String changeToMultiLangs(String sourceName) {
        String localizedName = "";

        if (sourceName.equalsIgnoreCase(VIDEO)) {
            localizedName = this.mStringArrayList.get(2);
        } else if (sourceName.equalsIgnoreCase(S_VIDEO)) {
            localizedName = this.mStringArrayList.get(3);
        } else if (sourceName.equalsIgnoreCase(HDMI)) {
            localizedName = this.mStringArrayList.get(4);
        } else if (sourceName.equalsIgnoreCase(NETWORK)) {
            localizedName = this.mStringArrayList.get(5);
        } else if (sourceName.equalsIgnoreCase(COMPUTER_1)) {
            localizedName = this.mStringArrayList.get(0);
        } else if (sourceName.equalsIgnoreCase(COMPUTER_2)) {
            localizedName = this.mStringArrayList.get(1);
        } else if (sourceName.equalsIgnoreCase(COMPUTER_RGB)) {
            localizedName = this.mStringArrayList.get(6);
        } else if (sourceName.equalsIgnoreCase(COMPUTER_AUTO)) {
            localizedName = this.mStringArrayList.get(7);
        } else if (sourceName.equalsIgnoreCase(COMPUTER_COMPONENT)) {
            localizedName = this.mStringArrayList.get(8);
        } else if (sourceName.equalsIgnoreCase(COMPUTER_1_RGB)) {
            localizedName = this.mStringArrayList.get(9);
        } else if (sourceName.equalsIgnoreCase(COMPUTER_1_AUTO)) {
            localizedName = this.mStringArrayList.get(10);
        } else if (sourceName.equalsIgnoreCase(COMPUTER_1_COMPONENT)) {
            localizedName = this.mStringArrayList.get(11);
        } else if (sourceName.equalsIgnoreCase(COMPUTER_2_RGB)) {
            localizedName = this.mStringArrayList.get(12);
        } else if (sourceName.equalsIgnoreCase(COMPUTER_2_AUTO)) {
            localizedName = this.mStringArrayList.get(13);
        } else if (sourceName.equalsIgnoreCase(COMPUTER_2_COMPONENT)) {
            localizedName = this.mStringArrayList.get(14);
        } else {
            localizedName = sourceName; // unknown name, keep as is
        }

        return localizedName;
    }

    /**
     * Returns the live list, not a copy, so the caller sees what Destroy does to it.
     */
    public ArrayList<Projector> getProjectors() {
        return this.mProjectors;
    }

    /**
     * Empties the list first, so holders of the reference from getProjectors see it empty, then
     * drops it. Parsing only runs in the constructor, so this Parser cannot be filled again.
     */
    public void Destroy() {
        if (mProjectors != null) {
            mProjectors.clear();
        }
        mProjectors = null;
    }

    /**
     * An inner class, so each Projector keeps a reference to the Parser that created it.
     */
    public class Projector {

        public byte mProjectorID;

        public String mProjectorName;
    }
}
