/*
 * Builds little-endian command frames for a remote device, writes them over one shared TCP socket
 * and reads back replies. Each send method fills a DataGroup (command code, value type, size,
 * payload), which SerialMessage wraps in a 9-byte header and passes through Crc.encryptionCRC16,
 * and Packet prefixes with an 11-byte name, tag, id and length block. establish() must run first:
 * it blocks until EstablishThread has tried to connect mSocket, which every send and receive path
 * reads. Replies are read by a ReceiverThread that the caller waits on, then handed to Parser or
 * to the visitors, whose results the getters return later.
 */
package com.dradania.uart;

import android.content.Context;
import android.util.Log;
import android.widget.SeekBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Used as a singleton through getInstance(); the private constructor leaves every field null until
 * establish() and the receive methods set them.
 */
public class Uart {
    private final String TAG = "Uart";

    /**
     * Shared across threads: assigned by EstablishThread.run, read by the send and receive
     * threads, and closed and nulled by disconnect().
     */
    private Socket mSocket;

    private static Uart sUart;
    private String mServerIP;
    private int mServerPort;
    /**
     * Replaced on each send by a new wrapper around the socket's stream; disconnect() flushes and
     * closes whichever one was stored last.
     */
    private BufferedOutputStream out = null;
    /**
     * Recreated by each ReceiverThread run and given a copy of the bytes that run read.
     */
    private ByteArrayOutputStream outputStream = null;
    /**
     * Set by receiveCommand(Context); getProjectors() dereferences it, so that receive must come
     * first.
     */
    private Parser mParser;
    /**
     * These three are set by receiveCommand(int); isHide, getInputSource and getVolume read them
     * and throw NullPointerException if the matching receive has not run.
     */
    private HideVisitor mHideVisitor;
    private InputSourceVisitor mInputSourceVisitor;
    private VolumeVisitor mVolumeVisitor;
    /**
     * Registered by getVolume(SeekBar) and refreshed later by getInputSource().
     */
    private SeekBar mSeekBar;

    /**
     * Values for the command id byte, which sits at offset 8 of a Packet, after the 3-byte name
     * and the 5-byte tag.
     */
    public static class UART_COMMAND_ID {
        public static final byte MOBILE_AND_PAD = 0x60;
        public static final byte DEVICE_RESPONSE = 0x61;
    }

    /**
     * Values written as the message id, the second short of a SerialMessage header.
     */
    public static class MESSAGE {
        public static final short UART = 0x31;
        public static final short MOBILE_AND_PAD = 0x33;
        public static final short PROJECTOR = 0x32;
    }

    /**
     * Written as the single access-type byte that ends the SerialMessage header; each response
     * code is its request code shifted up one nibble, for example 0x02 becomes 0x20.
     */
    public static class ACCESS_TYPE {
        public static final byte SET = 0x01;
        public static final byte GET_OR_QUERY = 0x02;
        public static final byte UPDATE_OR_NOTIFY = 0x03;
        public static final byte SET_RESPONSE = 0x10;
        public static final byte GET_OR_QUERY_RESPONSE = 0x20;
        public static final byte UPDATA_OR_NOFIFY_RESPONSE = 0x30;
    }

    /**
     * Written as the value-type byte of a DataGroup; it labels the payload, but DataGroup sizes
     * the payload only from valueSize.
     */
    public static class VALUE_TYPE {
        public static final byte NONE = 0x00;

        public static final byte CHAR = 0x01;
        public static final byte SIGNED_CHAR = 0x02;
        public static final byte UNSIGNED_CHAR = 0x03;

        public static final byte SIGNED_SHORT_INT = 0x04;
        public static final byte UNSIGNED_SHORT_INT = 0x05;

        public static final byte INT = 0x06;

        public static final byte UNSIGNED_INT = 0x07;

        public static final byte FLOAT = 0x08;
        public static final byte UNSIGNED_FLOAT = 0x09;
    }

    public static class STATUS {
        public static final byte FAIL = 0x00;
        public static final byte SUCCESS = 0x01;
        public static final byte BUSY = 0x02;
    }

    /**
     * Format of value please refer to {@link VALUE_TYPE}
     */
    public static class COMMAND_CODE {
        public static final short SET_INPUT_SOURCE = 0x08;
        public static final short HIDE = 0x04;
        public static final short FREEZE = 0x05;
        public static final short SET_VOLUME = 0x0A;
        public static final short QUERY_INPUT_SOURCE = 0x0F;
    }

    public static class VALUE {
        public static final byte VGA_INPUT_1 = 0x01;
        public static final byte VGA_INPUT_2 = 0x02;
        public static final byte VIDEO_INPUT = 0x03;
        public static final byte S_VIDEO_INPUT = 0x04;
        public static final byte HDMI_INPUT_1 = 0x06;
        public static final byte COMPUTER_1 = 0x08;
        public static final byte NETWORK_WPS = 0x11;
        public static final byte COMPUTER_1_AUTO = 0x14;

        public static final byte COMPUTER_2_AUTO = 0x15;
        public static final byte COMPUTER_2_COMPONENT = 0x16;
    }

    /**
     * Holds the outer fields of a reply packet, with the name and tag kept in fixed-size arrays.
     */
    public static class RetUartCMDPacket {
        private static final String TAG = "RetUartCMDPacket";

        public byte[] mProtoName;
        public byte[] mTag;
        public byte mCmdId;
        public SerialMessage mUartCmd;
        public short mUartCmdLen;
        public byte mStatus;
        public byte mProjectStatus;

        public RetUartCMDPacket(byte[] protoName, byte[] tag, byte cmdId,
                                byte status, byte ProjectStatus, short uartCmdLen, short packetHeader,
                                MESSAGE messageId, short crcPacket, short packetLen, ACCESS_TYPE accessType,
                                short commandCode, VALUE_TYPE valueType, short valueSize, byte[] rawData) {
            Log.d(TAG, "RetUartCMDPacket instance");
            init(protoName, tag, cmdId, status, ProjectStatus, uartCmdLen);
        }

        private void init(byte[] protoName, byte[] tag, byte cmdId, byte status, byte ProjectStatus, short uartCmdLen) {
            // Three bytes to match Packet's name field; a protoName longer than that makes
            // arraycopy throw IndexOutOfBoundsException, and a shorter one leaves the remaining
            // bytes zero.
            mProtoName = new byte[3];
            if (protoName != null) // a null name stays three zero bytes
                System.arraycopy(protoName, 0, mProtoName, 0, protoName.length);

            // Same rule with five bytes, matching Packet's tag field.
            mTag = new byte[5];
            if (tag != null)
                System.arraycopy(tag, 0, mTag, 0, tag.length);

            mCmdId = cmdId;
            mStatus = status;
            mProjectStatus = ProjectStatus;
            mUartCmdLen = uartCmdLen;
        }

    }

    /**
     * Outer frame: 3-byte name, 5-byte tag, 1-byte command id and a 2-byte little-endian length,
     * followed by the SerialMessage bytes.
     */
    public static class Packet {
        private static final String TAG = "packet";

        public byte[] mProtoName;
        public byte[] mTag;
        public byte mCmdId;
        public SerialMessage mMessage;
        public short mUartCmdLen;

        public Packet(byte[] protoName, byte[] tag, byte cmdId,
                      short packetHeader, short messageId, short crcPacket, byte accessType,
                      short commandCode, byte valueType, short valueSize, byte[] rawData) {
            // The message is built first because its length is what configure stores in
            // mUartCmdLen.
            mMessage = new SerialMessage(packetHeader, messageId, crcPacket, accessType,
                    commandCode, valueType, valueSize, rawData);
            configure(protoName, tag, cmdId, (short) mMessage.length());
        }

        public void configure(byte[] protoName, byte[] tag, byte cmdId, short uartCmdLen) {
            mProtoName = protoName;
            mTag = tag;
            mCmdId = cmdId;
            mUartCmdLen = uartCmdLen;
        }

        /**
         * 11 header bytes plus the message; for sendHideOnCommand that is 11 + (9 + 6) = 26.
         */
        public int length() {
            return 6 + 2 + 1 + 2 + mMessage.length();
        }

        public byte[] getBytes() {
            ByteBuffer buffer = ByteBuffer.allocate(length());
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // copyOf pads with zeros or truncates, so the field is exactly 3 bytes whatever array
            // configure stored; a null array throws here.
            buffer.put(Arrays.copyOf(mProtoName, 3));
            buffer.put(Arrays.copyOf(mTag, 5));
            buffer.put(mCmdId);
            // The length field holds the whole packet's size from length(), not mUartCmdLen.
            buffer.putShort((short) length());
            buffer.put(mMessage.getBytes());


            return buffer.array();
        }
    }

    /**
     * Middle layer: packet header, message id, CRC field and total length as little-endian shorts,
     * then the access-type byte, then the DataGroup.
     */
    public static class SerialMessage {
        public Short mPacketHeader;
        public Short mMessageId;
        public Short mCRCPacket;
        public Byte mAccessType;
        public DataGroup mGroup;

        public SerialMessage(short packetHeader, short messageId, short crcPacket, byte accessType,
                             short commandCode, byte valueType, short valueSize, byte[] rawData) {
            configure(packetHeader, messageId, crcPacket, accessType);
            mGroup = new DataGroup(commandCode, valueType, valueSize, rawData);
        }

        public void configure(short packetHeader, short messageId, short crcPacket, byte accessType) {
            mPacketHeader = packetHeader;
            mMessageId = messageId;
            mCRCPacket = crcPacket;
            mAccessType = accessType;
        }

        /**
         * Return the size of this message: a 9-byte header
         * (2 + 2 + 2 + 2 + 1) followed by the data group.
         */
        public int length() {
            return 9 + mGroup.length();
        }

        public byte[] getBytes() {
            ByteBuffer buffer = ByteBuffer.allocate(length());
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putShort(mPacketHeader);
            buffer.putShort(mMessageId);
            buffer.putShort(mCRCPacket);
            // The length counts the 9 header bytes too; with an empty data group it is 9 + 5 = 14.
            buffer.putShort((short) length());
            buffer.put(mAccessType);
            buffer.put(mGroup.getBytes());

            // The finished frame goes through Crc.encryptionCRC16 into a same-sized array, and
            // that output, not the plain buffer, is returned and nested into Packet.
            byte[] dest = new byte[buffer.capacity()];
            Crc.encryptionCRC16(buffer.array(), 0, dest, 0, buffer.capacity());

            return dest;
        }
    }

    /**
     * Innermost layer: command code short, value type byte, value size short, then the payload.
     */
    public static class DataGroup {
        private Short mCmdCode;
        private Byte mValueType;
        private Short mValueSize;
        private byte[] mRawData;

        public DataGroup(short commandCode, byte valueType, short valueSize, byte[] rawData) {
            configure(commandCode, valueType, valueSize, rawData);
        }

        public void configure(short commandCode, byte valueType, short valueSize, byte[] rawData) {
            mCmdCode = commandCode;
            mValueType = valueType;
            mValueSize = valueSize;
            mRawData = rawData;
        }

        public int length() {
            // The size comes from mValueSize, not from mRawData, so a longer rawData makes put
            // throw BufferOverflowException, while a shorter or null one leaves trailing zero
            // bytes.
            return 2 + 1 + 2 + mValueSize;
        }

        public byte[] getBytes() {
            ByteBuffer buffer = ByteBuffer.allocate(length());
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putShort(mCmdCode);
            buffer.put(mValueType);
            buffer.putShort(mValueSize);
            if (mRawData != null)
                buffer.put(mRawData);

            return buffer.array();
        }
    }

    private Uart() {
    }


    /**
     * Sends a GET_OR_QUERY frame with command code 0x31 and no payload, 5 + 9 + 11 = 25 bytes in
     * all.
     */
    public void sendEmptyCommand() {
        byte[] packet = null;
        String protoName = "";
        String tag = "";

        // Every send method passes this same packet header 0x24 and a CRC field of 0.
        packet = sendCommand(protoName.getBytes(), tag.getBytes(), UART_COMMAND_ID.MOBILE_AND_PAD, (short) 0x24,
                MESSAGE.MOBILE_AND_PAD, (short) 0,
                ACCESS_TYPE.GET_OR_QUERY, (short) 0x31, (byte) 0, (short) 0, null);
        for (int i = 0; i < packet.length; i++) {
            // toHexString widens the byte to int, so a negative byte prints as eight hex digits,
            // for example ffffff9a.
            String hex = Integer.toHexString(packet[i]);
            Log.d(TAG, "buffer [" + i + "] = " + hex);
        }
        // Returns at once; the bytes are written on a separate thread, and only if the socket is
        // connected.
        sendCommand(packet);
    }


    public void sendHideOnCommand() {
        byte[] packet = null;
        String protoName = "";
        String tag = "";
        // One UNSIGNED_CHAR payload byte: 0x01 here and 0x02 in sendHideOffCommand, otherwise
        // identical 26-byte frames.
        byte[] data = new byte[1];
        data[0] = 0x01;

        packet = sendCommand(protoName.getBytes(), tag.getBytes(), UART_COMMAND_ID.MOBILE_AND_PAD, (short) 0x24,
                MESSAGE.MOBILE_AND_PAD, (short) 0,
                ACCESS_TYPE.SET, COMMAND_CODE.HIDE, VALUE_TYPE.UNSIGNED_CHAR, (short) 1, data);
        for (int i = 0; i < packet.length; i++) {
            String hex = Integer.toHexString(packet[i]);
            Log.d(TAG, "buffer [" + i + "] = " + hex);
        }

        sendCommand(packet);
    }

    public void sendHideOffCommand() {
        byte[] packet = null;
        String protoName = "";
        String tag = "";
        byte[] data = new byte[1];
        data[0] = 0x02;

        packet = sendCommand(protoName.getBytes(), tag.getBytes(), UART_COMMAND_ID.MOBILE_AND_PAD, (short) 0x24,
                MESSAGE.MOBILE_AND_PAD, (short) 0,
                ACCESS_TYPE.SET, COMMAND_CODE.HIDE, VALUE_TYPE.UNSIGNED_CHAR, (short) 1, data);
        for (int i = 0; i < packet.length; i++) {
            String hex = Integer.toHexString(packet[i]);
            Log.d(TAG, "buffer [" + i + "] = " + hex);
        }
        sendCommand(packet);
    }

    /**
     * Same frame as the hide commands but with command code FREEZE; 0x02 here and 0x01 in
     * sendFreezeOnCommand.
     */
    public void sendFreezeOffCommand() {
        byte[] packet = null;
        String protoName = "";
        String tag = "";
        byte[] data = new byte[1];
        data[0] = 0x02;

        packet = sendCommand(protoName.getBytes(), tag.getBytes(), UART_COMMAND_ID.MOBILE_AND_PAD, (short) 0x24,
                MESSAGE.MOBILE_AND_PAD, (short) 0,
                ACCESS_TYPE.SET, COMMAND_CODE.FREEZE, VALUE_TYPE.UNSIGNED_CHAR, (short) 1, data);
        for (int i = 0; i < packet.length; i++) {
            String hex = Integer.toHexString(packet[i]);
            Log.d(TAG, "buffer [" + i + "] = " + hex);
        }
        sendCommand(packet);
    }

    public void sendFreezeOnCommand() {
        byte[] packet = null;
        String protoName = "";
        String tag = "";
        byte[] data = new byte[1];
        data[0] = 0x01;

        packet = sendCommand(protoName.getBytes(), tag.getBytes(), UART_COMMAND_ID.MOBILE_AND_PAD, (short) 0x24,
                MESSAGE.MOBILE_AND_PAD, (short) 0,
                ACCESS_TYPE.SET, COMMAND_CODE.FREEZE, VALUE_TYPE.UNSIGNED_CHAR, (short) 1, data);
        for (int i = 0; i < packet.length; i++) {
            String hex = Integer.toHexString(packet[i]);
            Log.d(TAG, "buffer [" + i + "] = " + hex);
        }
        sendCommand(packet);
    }

    /**
     * src is sent as the payload with a declared size of 1, so it must hold at most one byte or
     * DataGroup.getBytes throws.
     */
    public void sendInputSourceCommand(byte[] src) {
        byte[] packet = null;
        String protoName = "";
        String tag = "";


        packet = sendCommand(protoName.getBytes(), tag.getBytes(), UART_COMMAND_ID.MOBILE_AND_PAD, (short) 0x24,
                MESSAGE.MOBILE_AND_PAD, (short) 0,
                ACCESS_TYPE.SET, COMMAND_CODE.SET_INPUT_SOURCE, VALUE_TYPE.UNSIGNED_CHAR, (short) 1, src);
        for (int i = 0; i < packet.length; i++) {
            String hex = Integer.toHexString(packet[i]);
            Log.d(TAG, "buffer [" + i + "] = " + hex);
        }
        sendCommand(packet);
    }


    /**
     * Declares a 3-byte SIGNED_CHAR payload, so volume may hold at most three bytes, with fewer
     * zero-padded; the frame is 11 + 9 + 8 = 28 bytes.
     */
    public void sendVolumeCommand(byte[] volume) {
        byte[] packet = null;
        String protoName = "";
        String tag = "";


        packet = sendCommand(protoName.getBytes(), tag.getBytes(), UART_COMMAND_ID.MOBILE_AND_PAD, (short) 0x24,
                MESSAGE.MOBILE_AND_PAD, (short) 0,
                ACCESS_TYPE.SET, COMMAND_CODE.SET_VOLUME, VALUE_TYPE.SIGNED_CHAR, (short) 3, volume);
        for (int i = 0; i < packet.length; i++) {
            String hex = Integer.toHexString(packet[i]);
            Log.d(TAG, "buffer [" + i + "] = " + hex);
        }
        sendCommand(packet);
    }

    /**
     * The send runs on its own thread while receiveCommand blocks the caller, so the reply is read
     * only if it is available by the end of the receiver's 500 ms pause.
     */
    public void inputSourceProcess(Context context) {
        sendQueryInputSource();
        receiveCommand(context);
    }

    /**
     * GET_OR_QUERY with no payload, 25 bytes in all.
     */
    public void sendQueryInputSource() {
        byte[] packet = null;
        String protoName = "";
        String tag = "";


        packet = sendCommand(protoName.getBytes(), tag.getBytes(), UART_COMMAND_ID.MOBILE_AND_PAD, (short) 0x24,
                MESSAGE.MOBILE_AND_PAD, (short) 0,
                ACCESS_TYPE.GET_OR_QUERY, COMMAND_CODE.QUERY_INPUT_SOURCE, VALUE_TYPE.NONE, (short) 0, null);
        for (int i = 0; i < packet.length; i++) {
            String hex = Integer.toHexString(packet[i]);
            Log.d(TAG, "buffer [" + i + "] = " + hex);
        }
        sendCommand(packet);
    }

    /**
     * Only builds and returns the framed bytes; nothing is written to the socket here.
     */
    public byte[] sendCommand(byte[] protoName, byte[] tag, byte cmdId,
                              short packetHeader, short messageId, short crcPacket, byte accessType,
                              short commandCode, byte valueType, short valueSize, byte[] rawData) {
        Packet packet = new Packet(protoName, tag, cmdId,
                packetHeader, messageId, crcPacket, accessType,
                commandCode, valueType, valueSize, rawData);
        return packet.getBytes();
    }


    /**
     * Creates the single shared instance on the first call, with no locking.
     */
    public static Uart getInstance() {
        if (sUart == null) {
            sUart = new Uart();
        }
        return sUart;
    }

    /**
     * Each call starts a new thread and returns before writing, and IOExceptions are only printed;
     * with a null or unconnected socket the bytes are dropped without notice.
     */
    private void sendCommand(final byte[] buffer) {
        new Thread() {
            public void run() {
                if (mSocket != null) {
                    if (mSocket.isConnected()) {
                        try {

                            // A new wrapper for every send, replacing the field that disconnect()
                            // closes.
                            out = new BufferedOutputStream(mSocket.getOutputStream());
                            if (out != null) {
                                out.write(buffer);
                                out.flush();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Blocks until the receiver finishes, reads at most 1024 bytes and parses them with
     * CompositeParser; index 0 feeds a HideVisitor, 1 feeds the volume and input-source visitors,
     * and any other value parses nothing but still returns the byte count.
     */
    public int receiveCommand(int index) {

        if (mSocket != null && mSocket.isConnected()) {

            ReceiverThread receiver = new ReceiverThread(1024);
            byte[] ret = receiver.getBytes();
            // mLength stays 0 when no bytes were available after the receiver's 500 ms pause.
            if (receiver.mLength <= 0) {
                Log.w(TAG, "Receiver has nothing!");
                return 0;
            } else {
                for (int i = 0; i < receiver.mLength; i++) {
                    String hex = Integer.toHexString(ret[i]);
                    Log.d(TAG, "bytes [" + i + "] = " + hex);
                }

                CompositeParser mCompositor = new CompositeParser(ret, receiver.mLength);
                if (index == 0) {
                    mHideVisitor = new HideVisitor();
                    mCompositor.visitNode(mHideVisitor);
                } else if (index == 1) {
                    mVolumeVisitor = new VolumeVisitor();
                    mInputSourceVisitor = new InputSourceVisitor();

                    mCompositor.visitNode(mVolumeVisitor);
                    mCompositor.visitNode(mInputSourceVisitor);
                }

                return receiver.mLength;
            }
        } else
            return 0;

    }

    /**
     * Needs receiveCommand(0) to have run, otherwise mHideVisitor is null.
     */
    public boolean isHide() {
        return mHideVisitor.isHide();
    }

    /**
     * Besides returning the input source, this pushes the last parsed volume to the seek bar that
     * getVolume registered; it needs receiveCommand(1) first.
     */
    public int getInputSource() {
        if (mSeekBar != null) {
            mSeekBar.setProgress(mVolumeVisitor.getVolume());
            mSeekBar.requestLayout();
        }
        return mInputSourceVisitor.getInputSource();
    }

    /**
     * Only delegates to Destroy(); mParser itself stays set.
     */
    public void ClearInputSourceArray() {
        if (mParser != null)
            mParser.Destroy();
    }

    /**
     * Stores the bar so that later getInputSource calls can refresh it.
     */
    public int getVolume(SeekBar mVolumeBar) {
        mSeekBar = mVolumeBar;
        return mVolumeVisitor.getVolume();
    }

    /**
     * Unlike receiveCommand(int) this does not check the socket first; ReceiverThread.run does,
     * returns with mLength 0, and the result here is then null.
     */
    public byte[] receiveCommand(Context context) {

        ReceiverThread receiver = new ReceiverThread(1024);
        byte[] ret = receiver.getBytes();
        if (receiver.mLength <= 0) {
            Log.w(TAG, "Receiver has nothing!");
            ret = null;
        } else {
            for (int i = 0; i < receiver.mLength; i++) {
                String hex = Integer.toHexString(ret[i]);
                Log.d(TAG, "bytes [" + i + "] = " + hex);
            }
            // Parser receives mLength together with the 1024-byte buffer, whose bytes past mLength
            // stay zero.
            mParser = new Parser(context, ret, receiver.mLength);
        }

        // The returned array is the whole 1024-byte buffer, not trimmed to mLength.
        return ret;
    }

    public ArrayList<Parser.Projector> getProjectors() {
        return mParser.getProjectors();
    }

    /**
     * Reports 0 instead of throwing when no reply was parsed or the socket is gone or unconnected.
     */
    public int getProjectorCount() {
        return mParser != null && mSocket != null && mSocket.isConnected() ? mParser.getProjectors().size() : 0;
    }

    /**
     * An inner, non-static thread so it can reach mSocket and outputStream; each instance is
     * started once, through getBytes().
     */
    class ReceiverThread extends Thread {
        private static final String TAG = "ReceiverThread";
        private static final int THREAD_WAIT_TIME = 10 * 1000;

        private byte[] mData;
        int mLength;

        public ReceiverThread(int size) {
            mData = new byte[size];
        }

        public byte[] getBytes() {
            synchronized (this) { // held until finish() waits, so the thread's notify can't come first
                this.start();
                this.finish();
            }
            return mData;
        }

        public void run() {
            BufferedInputStream in = null;
            // Notifies even on this early exit, or the caller waiting in finish() would never
            // wake.
            if (mSocket == null || !mSocket.isConnected()) {
                synchronized (this) {
                    this.notifyAll();
                }
                return;
            }
            try {
                in = new BufferedInputStream(mSocket.getInputStream());
                outputStream = new ByteArrayOutputStream();
            } catch (IOException e1) {
                e1.printStackTrace();
                synchronized (this) {
                    this.notifyAll();
                }
                return;
            }
            try {
                // Gives the device time to answer before available() is checked; bytes arriving
                // later stay in the stream for the next receive.
                Thread.sleep(500);
                int size = in.available();
                Log.d(TAG, "input stream available number= " + size);
                if (size > 0) {
                    // A single read of up to mData.length bytes, which may return fewer bytes than
                    // the device eventually sends.
                    mLength = in.read(mData);
                    outputStream.write(mData, 0, mLength);
                }
                synchronized (this) {
                    this.notifyAll();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Block the caller thread until the receiver thread notifies it
         */
        private void finish() {
            synchronized (this) {
                try {
                    this.wait();
                    Log.d(TAG, "invoked by receiver thread");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the blocking connect on its own thread while the caller waits on it, so establish()
     * returns only after the attempt ends.
     */
    class EstablishThread extends Thread {
        private String mServerIP;
        private int mServerPort;

        public void establishChannel(String ip, int port) {
            mServerIP = ip;
            mServerPort = port;
            synchronized (this) { // held until finish() waits, so the thread's notify can't come first
                this.start();
                this.finish();
            }
        }

        public void run() {

            InetSocketAddress address = new InetSocketAddress(mServerIP, mServerPort);
            // mSocket is assigned before connecting, so after a failed connect it is non-null but
            // isConnected() is false, which the send and receive paths check.
            mSocket = new Socket();
            try {
                // No timeout is passed, so this waits as long as the system's own connect does.
                mSocket.connect(address);
                Log.d(TAG, mSocket.getClass() + " is connected " + mSocket.isConnected());
            } catch (IOException e1) {
                e1.printStackTrace();
                Log.d(TAG, mSocket.getClass() + " is connected " + mSocket.isConnected());
            } catch (IllegalArgumentException e2) {
                e2.printStackTrace();
                Log.d(TAG, mSocket.getClass() + " is connected " + mSocket.isConnected());
            }

            // Reached on success and after either caught exception, so the waiting caller wakes in
            // those cases.
            synchronized (this) {
                this.notifyAll();
            }
        }

        private void finish() {
            synchronized (this) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closing and nulling the socket makes later sends and receives see null; the last output
     * wrapper is then flushed and closed, but the field keeps its reference.
     */
    public void disconnect() {
        if (mSocket != null) {
            try {
                mSocket.close();
                mSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (out != null) {
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the address and blocks until the connection attempt ends; call it before any send or
     * receive.
     */
    public void establish(String ip, int port) {
        mServerIP = ip;
        mServerPort = port;
        Log.d(TAG, "establish a channel with a remote server@[serverIP: " + ip + " ,serverPort:" + port + "]");
        EstablishThread establishThread = new EstablishThread();
        establishThread.establishChannel(ip, port);
    }

}
