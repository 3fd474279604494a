/*
 * Runs the command channel of a client that drives a remote device over a socket: it builds
 * request frames, reads each kind of answer, tracks playback state and reacts to events the device
 * pushes. The constructor fills two 256-slot tables keyed by command byte, one naming the reader
 * that pulls a received command's payload and one naming the handler for device events. Request
 * methods send through RequestCommand and then read the answer that the matching reader left in
 * the shared m_pParameter buffer. After a successful login a keep-alive thread sends ROCK every
 * three seconds and drops the connection when no ROLL reply refreshes m_nAliveTimer in time, while
 * playback starts a helper thread that waits on a lock and condition until a device notice or a
 * stop event signals it. Feature checks compare the version stored by ConnectToDeviceThruIP and
 * the flag bytes stored by GetDeviceCap, so both calls must come before them.
 */
package com.telverel.wps;

import android.util.Log;

import com.telverel.util.UnsignedByte;
import com.telverel.util.WpsJni;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The On* methods are hooks run for device events; the input hooks return -1 by default and are
 * meant to be overridden. Request methods are synchronized because they share m_pParameter,
 * m_pMessage and m_Status, and each one reads its answer from m_pParameter right after sending.
 */
public class CmdClient extends ProtocolBase
{
    /**
     * Extra bytes appended to the next event acknowledgement. Its limit is the number of pending
     * bytes, 0 meaning none, and HandleRetVal sets it back to 0 after building each ack, so staged
     * bytes go out only once.
     */
    protected ByteBuffer m_strAckData;
    /**
     * Shared 8192-byte answer buffer. Every *Param reader fills it from the socket, and the
     * request method that sent the command reads it as soon as RequestCommand returns; a second
     * request before that read would overwrite the answer.
     */
    protected ByteBuffer m_pParameter;
    /**
     * Target for a FORWARD_ANS reply body. In this class it is assigned only in ForwardMessage, as
     * a duplicate of the caller's reply buffer, so the reader writes into the caller's backing
     * array; a FORWARD_ANS before any ForwardMessage call finds it null.
     */
    protected ByteBuffer m_pMessage;
    /**
     * Client-side playback state, set before a request is sent and restored or kept depending on
     * the answer; device events and CloseConnect also change it.
     */
    protected STATUS m_Status = STATUS.STATUS_STOP;

    /**
     * Set by the pre-buffer thread once it holds m_PrebufCotex; InitPreBufThread polls it so the
     * caller does not return before the waiter is in place.
     */
    protected boolean			    m_bThreadInited;
    /**
     * Records whether PlayAudio or PlayVideo ran last, so RepeatMedia replays the same kind of
     * media.
     */
    protected boolean			    m_bMediaIsAudio;
    /**
     * Dual-mode flag of the last PlayAudio call, reused by RepeatMedia.
     */
    protected boolean			    m_bDualModeSave;

    /**
     * Local mute state, flipped by MuteUnmuteVolume; the pre-buffer thread forces it to false
     * before flipping it when mute control was requested.
     */
    protected boolean m_bMute = false;


    // Added for PrebufDone ACK
    protected boolean		m_bIgnoreNCC = false;
    /**
     * Lock around the pre-buffer wait. The waiting thread holds it from setting m_bPrebufWaiting
     * until await releases it, so a signaller that has to take the lock cannot signal before the
     * wait has begun.
     */
    protected Lock      	m_PrebufCotex = new ReentrantLock();
    protected Condition 	m_PrebufCond = m_PrebufCotex.newCondition();
    /**
     * True only while the pre-buffer thread sits in await; OnDeviceNotice spins until it turns
     * true before signalling.
     */
    protected boolean 	    m_bPrebufWaiting = false;
    /**
     * The current pre-buffer thread, reset by InitPreBufThread and OnStopVideo before a new one
     * starts.
     */
    protected Thread        m_PreBufThreadPtr = null;

    // Add for Rock and Roll
	protected long				m_nAliveTimer;


	/**
	 * Seconds allowed without a ROLL reply; the default 20 becomes a 20000 ms limit in
	 * AliveThread.
	 */
	protected int   			m_nRnRTimeout = 20;  // unit is second
	/**
	 * When true, each ROCK sent and ROLL received is logged; otherwise keep-alive traffic stays
	 * out of the log.
	 */
	protected boolean m_bLogAliveMsg = false;

	// Help Remote to handle command themself by ACK
    protected EventAckType m_EventAck = new EventAckType();
    /**
     * Header of every event acknowledgement, written by HandleRetVal in field order: 8 prefix
     * bytes, the ack ID, then the result byte, 10 bytes in all before any staged extra data.
     */
    protected class EventAckType
    {
        /**
         * Handed to SetCmdPrefix in the constructor; HandleRetVal copies all 8 bytes to the start
         * of every ack.
         */
        byte sPrefix[] = new byte[8];
        /**
         * Set to the event code plus one, matching the way each ACK constant sits one above its
         * EVT constant.
         */
        byte ID;
        byte RET;
    };

    // For Product/Build Information from GetDeviceCap
    protected short m_usProtocolVersion;
    /**
     * Feature bit flags copied from the GetDeviceCap answer; the Is* methods test single bits of
     * these bytes once the protocol version is high enough.
     */
    protected byte m_ucFuncBitFlag;
    protected byte m_ucFuncBitFlag2;
    protected byte m_ucFuncBitFlag3;

    // Added for SetPreBufTime
    protected short m_usPreBufTime;

    /**
     * Playback states: image and video each have a play and a pause state, and STOP covers both
     * kinds of media.
     */
    public enum STATUS
    {
        STATUS_STOP, STATUS_PLAY_IMAGE, STATUS_PAUSE_IMAGE, STATUS_PLAY_VIDEO, STATUS_PAUSE_VIDEO
    };

    // LoginEx os values
    public static final int OS_UNKNOWN = 0;
    /**
     * Values for the os byte written at offset 60 of the LoginEx request; the app and poin values
     * below go to offsets 61 and 62.
     */
    public static final int OS_Windows = 10;
    public static final int OS_Android = 20;
    public static final int OS_iOS = 30;
    public static final int OS_BlackBerry = 40;
    public static final int OS_WindowsPhone = 50;
    public static final int OS_Mac = 60;

    // LoginEx app values
    public static final int APP_UNKNOWN = 0;
    public static final int APP_MIRROROP = 10;
    public static final int APP_MOBISHOW = 20;
    public static final int APP_WIFIDOC = 30;
    public static final int APP_PHOTO = 40;
    public static final int APP_SHOT_AND_SHOW = 50;
    public static final int APP_DOUSB = 60;
    public static final int APP_HID_ONLY = 70;

    // LoginEx poin values
    public static final int POIN_UNKNOWN = 0;
    public static final int POIN_TOUCH = 10;
    public static final int POIN_MOUSE = 20;
    public static final int POIN_TOUCH_INJECTION = 30;

    /**
     * Command codes: each request is even and its answer is the request plus one. An EVT shares
     * its REQ's number and an ACK shares its ANS's number, so one table slot serves a command in
     * both directions.
     */
    public static final int DEVICE_CAP_REQ = 128;
    public static final int DEVICE_CAP_ANS = 129;
    public static final int DEVICE_STATUS_REQ = 130;
    public static final int DEVICE_STATUS_ANS = 131;
    public static final int LOGIN_REQ = 132;
    public static final int LOGIN_ANS = 133;
    public static final int START_PLAY_IMAGE_REQ = 134;
    public static final int START_PLAY_IMAGE_EVT = 134;
    public static final int START_PLAY_IMAGE_ANS = 135;
    public static final int START_PLAY_IMAGE_ACK = 135;
    public static final int STOP_PLAY_IMAGE_REQ = 136;
    public static final int STOP_PLAY_IMAGE_EVT = 136;
    public static final int STOP_PLAY_IMAGE_ANS = 137;
    public static final int STOP_PLAY_IMAGE_ACK = 137;
    public static final int CHECK_NCC_REQ = 138;
    public static final int CHECK_NCC_ANS = 139;
    public static final int START_PLAY_ACKIMAGE_REQ = 140;
    public static final int START_PLAY_ACKIMAGE_ANS = 141;
    public static final int SET_PRE_BUF_TIME_REQ = 142;
    public static final int SET_PRE_BUF_TIME_ANS = 143;
    public static final int CONNECT_THRU_IP_REQ = 144;
    public static final int CONNECT_THRU_IP_ANS = 145;
    public static final int LOGIN_EX_REQ = 146;
    public static final int LOGIN_EX_ANS = 147;
	public static final int PAUSE_PLAY_IMAGE_REQ = 148;
	public static final int PAUSE_PLAY_IMAGE_EVT = 148;
	public static final int PAUSE_PLAY_IMAGE_ANS = 149;
	public static final int PAUSE_PLAY_IMAGE_ACK = 149;
    public static final int CHANGE_VALUE_REQ = 150;
    public static final int CHANGE_VALUE_EVT = 150;
    public static final int CHANGE_VALUE_ANS = 151;
    public static final int CHANGE_VALUE_ACK = 151;
    public static final int GET_VALUE_REQ = 152;
    public static final int GET_VALUE_ANS = 153;
    public static final int DEVICE_NOTICE_EVT = 154;
    public static final int DEVICE_NOTICE_ACK = 155;
    public static final int HIDE_SCREEN_REQ = 156;
    public static final int HIDE_SCREEN_ANS = 157;
    public static final int TEST_PORT_REQ = 158;
    public static final int TEST_PORT_ANS = 159;
    public static final int PLAY_VIDEO_REQ = 160;
    public static final int PLAY_VIDEO_ANS = 161;
    public static final int STOP_VIDEO_REQ = 162;
    public static final int STOP_VIDEO_EVT = 162;
    public static final int STOP_VIDEO_ANS = 163;
    public static final int STOP_VIDEO_ACK = 163;
    public static final int PAUSE_VIDEO_REQ = 164;
    public static final int PAUSE_VIDEO_ANS = 165;
    public static final int VIDEO_SPEED_REQ = 166;
    public static final int VIDEO_SPEED_ANS = 167;
    public static final int SET_VIDEO_VOL_REQ = 168;
    public static final int SET_VIDEO_VOL_ANS = 169;
    public static final int SEEK_VIDEO_REQ = 170;
    public static final int SEEK_VIDEO_ANS = 171;
    public static final int GET_VIDEO_POS_REQ = 172;
    public static final int GET_VIDEO_POS_ANS = 173;
    public static final int PLAY_AUDIO_REQ = 174;
    public static final int PLAY_AUDIO_ANS = 175;
    public static final int SUPERVISOR_LOGIN_REQ = 176;
    public static final int SUPERVISOR_LOGIN_ANS = 177;
    public static final int GET_KEY_REQ = 178;
    public static final int GET_KEY_ANS = 179;
    public static final int CLEAR_SCREEN_REQ = 182;
    public static final int CLEAR_SCREEN_ANS = 183;
    public static final int GET_VIDEO_DUR_REQ = 184;
    public static final int GET_VIDEO_DUR_ANS = 185;
    public static final int SET_FRAME_BUFFER_REQ = 186;
    public static final int SET_FRAME_BUFFER_ANS = 187;
	public static final int GET_SENDER_COUNT_REQ = 188;
	public static final int GET_SENDER_COUNT_ANS = 189;
    public static final int SET_PEN_ATTR_REQ = 190;
    public static final int SET_PEN_ATTR_ANS = 191;
    public static final int FORWARD_REQ = 192;
    public static final int FORWARD_EVT = 192;
    public static final int FORWARD_ANS = 193;
    public static final int FORWARD_ACK = 193;


    /**
     * Event codes outside the request range. REFRESH_SCREEN_ACK is one above its event, the same
     * plus-one rule HandleRetVal uses when it forms ack IDs.
     */
    public static final int REFRESH_SCREEN_EVT = 112;
	public static final int REFRESH_SCREEN_ACK = 113;
    public static final int RESERVED_72 = 114;
    public static final int RESERVED_73 = 115;
    public static final int RESERVED_50 = 80;
    public static final int RESERVED_51 = 81;
    public static final int RELAY_EVT = 240;
    public static final int KEYBOARD_EVT = 241;
    public static final int MOUSE_EVT = 242;
    public static final int TOUCH_EVT = 243;
    public static final int STRINGINPUT_EVT = 245;
    public static final int RAW_INPUT_EVT = 246;

    /**
     * Sets the command prefixes, allocates the answer and ack buffers and fills both dispatch
     * tables; nothing here touches the socket.
     */
    CmdClient() throws WPSException {
        System.arraycopy("".getBytes(), 0, m_EventAck.sPrefix, 0, "".getBytes().length);
        SetCmdPrefix(m_EventAck.sPrefix, 8);
        // The custom prefix is the same eight characters that start the ROCK message AliveThread
        // sends.
        SetCustCmdPrefix("wppalive".getBytes());

        m_pParameter = ByteBuffer.allocate(8192);
        m_strAckData = ByteBuffer.allocate(32);
        // Limit 0 marks the ack buffer as empty, so the first ack carries no extra bytes.
        m_strAckData.limit(0);

        // Every one of the 256 slots gets an object before any listener is set, so a code with no
        // registered reader still finds an entry rather than null.
        for (int i = 0; i < 0x100; i++) {
            m_RecvDataTable[i] = new RecvDataPtr();
            m_EventCommandTable[i] = new EventCommandPtr();
        }

        // Answer readers: these fill m_pParameter and ignore the strBuffer they are handed,
        // because the request method that is waiting reads the answer from m_pParameter.
        m_RecvDataTable[DEVICE_CAP_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return RecvDeviceCapParam(strBuffer);
            }
        });
        m_RecvDataTable[DEVICE_STATUS_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv2ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[LOGIN_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[LOGIN_EX_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[START_PLAY_IMAGE_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[STOP_PLAY_IMAGE_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[CHECK_NCC_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[START_PLAY_ACKIMAGE_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[CONNECT_THRU_IP_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return RecvConnectToDeviceThruIPParam(strBuffer);
            }
        });
        m_RecvDataTable[PAUSE_PLAY_IMAGE_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[CHANGE_VALUE_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[GET_VALUE_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return RecvGetValueParam(strBuffer);
            }
        });
        m_RecvDataTable[HIDE_SCREEN_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[CLEAR_SCREEN_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[TEST_PORT_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv2ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[PLAY_VIDEO_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[PLAY_AUDIO_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[STOP_VIDEO_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[PAUSE_VIDEO_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[SET_VIDEO_VOL_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[SEEK_VIDEO_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[GET_VIDEO_POS_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv4ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[GET_SENDER_COUNT_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv4ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[SUPERVISOR_LOGIN_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[GET_KEY_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv4ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[GET_VIDEO_DUR_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return RecvVideoDurationParam(strBuffer);
            }
        });
        m_RecvDataTable[SET_FRAME_BUFFER_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return RecvSetFrameBufferParam(strBuffer);
            }
        });
        m_RecvDataTable[SET_PRE_BUF_TIME_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[FORWARD_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return RecvForwardMessageReplyParam(strBuffer);
            }
        });
        // GET_KEY_ANS gets the same 4-byte reader here as above, so the slot ends up with a
        // Recv4ByteParam listener.
        m_RecvDataTable[GET_KEY_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv4ByteParam(strBuffer);
            }
        });
        m_RecvDataTable[SET_PEN_ATTR_ANS].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteParam(strBuffer);
            }
        });


        // Each device event needs two entries: a reader that pulls its payload and a handler that
        // acts on those bytes and returns the value to acknowledge.
        m_EventCommandTable[START_PLAY_IMAGE_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
            @Override
            public int function(byte[] commandData) throws WPSException {
                return OnStartPlayImage(commandData[0]);
            }
        });
        // Reads the single split byte that OnStartPlayImage receives as commandData[0].
        m_RecvDataTable[START_PLAY_IMAGE_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteData(strBuffer);
            }
        });

        m_EventCommandTable[STOP_PLAY_IMAGE_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
            @Override
            public int function(byte[] commandData) throws WPSException {
                return OnStopPlayImage(commandData[0]);
            }
        });
        m_RecvDataTable[STOP_PLAY_IMAGE_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteData(strBuffer);
            }
        });

        m_EventCommandTable[PAUSE_PLAY_IMAGE_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
                    @Override
                    public int function(byte[] commandData) throws WPSException {
                        return OnPausePlayImage(commandData[0]);
                    }
                }
        );
        m_RecvDataTable[PAUSE_PLAY_IMAGE_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteData(strBuffer);
            }
        });

        m_EventCommandTable[CHANGE_VALUE_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
            @Override
            public int function(byte[] commandData) throws WPSException {
                return OnChangeValueImpl(commandData);
            }
        });
        // Reads 64 bytes: a 32-byte name followed by a 32-byte value, which OnChangeValueImpl
        // splits.
        m_RecvDataTable[CHANGE_VALUE_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return RecvChangeValueData(strBuffer);
            }
        });


        m_EventCommandTable[DEVICE_NOTICE_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
            @Override
            public int function(byte[] commandData) throws WPSException {
                return OnDeviceNotice(commandData);
            }
        });
        // The notice code is a single byte, tested by OnDeviceNotice.
        m_RecvDataTable[DEVICE_NOTICE_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv1ByteData(strBuffer);
            }
        });

        m_EventCommandTable[STOP_VIDEO_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
            @Override
            public int function(byte[] commandData) throws WPSException {
                return OnStopVideoImpl(commandData);
            }
        });
        // Reads 263 bytes, the layout OnStopVideoImpl parses: type, 2-byte length, 256-byte URL, 4
        // stop bytes.
        m_RecvDataTable[STOP_VIDEO_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return RecvStopVideoData(strBuffer);
            }
        });

        m_EventCommandTable[REFRESH_SCREEN_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
            @Override
            public int function(byte[] commandData) throws WPSException {
                return OnRefreshScreen(commandData);
            }
        });
        // Reads 15 payload bytes; OnRefreshScreen ignores them and only stages the data for its
        // ack.
        m_RecvDataTable[REFRESH_SCREEN_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv15ByteData(strBuffer);
            }
        });

        m_EventCommandTable[RELAY_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
            @Override
            public int function(byte[] commandData) throws WPSException {
                return OnRelayCommand(commandData);
            }
        });
        m_RecvDataTable[RELAY_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv7BytesData(strBuffer);
            }
        });

        m_EventCommandTable[KEYBOARD_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
            @Override
            public int function(byte[] commandData) throws WPSException {
                return OnKeyboardCommand(commandData);
            }
        });
        m_RecvDataTable[KEYBOARD_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv19BytesData(strBuffer);
            }
        });


        m_EventCommandTable[MOUSE_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
            @Override
            public int function(byte[] commandData) throws WPSException {
                return OnMouseCommand(commandData);
            }
        });
        m_RecvDataTable[MOUSE_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv7BytesData(strBuffer);
            }
        });

        m_EventCommandTable[TOUCH_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
            @Override
            public int function(byte[] commandData) throws WPSException {
                return OnTouchEventImpl(commandData);
            }
        });
        // Reads 7 bytes; OnTouchEventImpl uses the first six as id, x, y and state.
        m_RecvDataTable[TOUCH_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return Recv7BytesData(strBuffer);
            }
        });

        m_EventCommandTable[STRINGINPUT_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
            @Override
            public int function(byte[] commandData) throws WPSException {
                return OnStringInput(commandData);
            }
        });
        m_RecvDataTable[STRINGINPUT_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return RecvStringInputData(strBuffer);
            }
        });

        m_EventCommandTable[FORWARD_EVT].setOnEventListener(new EventCommandPtr.EventCommand() {
            @Override
            public int function(byte[] commandData) throws WPSException {
                return OnForwardMessageImpl(commandData);
            }
        });
        // Reads a 32-byte header plus the body size given in it, as RecvForwardMessageData
        // explains.
        m_RecvDataTable[FORWARD_EVT].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return RecvForwardMessageData(strBuffer);
            }
        });
    }

    /**
     * Event reader: unlike the *Param readers it fills the buffer it is given. Clearing and then
     * limiting to 1 makes ReadSocket fill exactly index 0, which the log line reads back.
     */
    protected int Recv1ByteData(ByteBuffer strBuffer) throws WPSException
    {
        strBuffer.clear();
        strBuffer.limit(1);

        int nRet = ProtocolBase.ReadSocket(m_Socket, strBuffer);
        Log.d("AWSENDER", String.format("CmdClient:: Recv1ByteData %#2x", strBuffer.get(0)));
        return nRet;
    }

    /**
     * Reads a 15-byte event payload into the given buffer.
     */
    protected int Recv15ByteData(ByteBuffer strBuffer) throws WPSException
    {
        Log.v("AWSENDER", "CmdClient:: Recv15ByteData");
        strBuffer.clear();
        strBuffer.limit(15);
        return (ProtocolBase.ReadSocket(m_Socket, strBuffer));
    }

    /**
     * Reads a 7-byte event payload into the given buffer; used for relay, mouse and touch events.
     */
    protected int Recv7BytesData(ByteBuffer strBuffer) throws WPSException
    {
        Log.v("AWSENDER", "CmdClient:: Recv7ByteData");
        strBuffer.clear();
        strBuffer.limit(7);
        return (ProtocolBase.ReadSocket(m_Socket, strBuffer));
    }

    /**
     * Reads a 19-byte event payload into the given buffer for keyboard events.
     */
    protected int Recv19BytesData(ByteBuffer strBuffer) throws WPSException
    {
        strBuffer.clear();
        strBuffer.limit(19);
        return (ProtocolBase.ReadSocket(m_Socket, strBuffer));
    }

    /**
     * Reads the 3-byte head first, then raises the limit by 260 to 263 and reads the rest. The URL
     * field counts as a fixed 256 bytes whatever the length short holds, and the absolute getShort
     * leaves the position at 3 so the second read continues after the head.
     */
    protected int RecvStopVideoData(ByteBuffer strBuffer) throws WPSException
    {
        Log.v("AWSENDER", "CmdClient:: RecvStopVideoData");
        strBuffer.clear();
        strBuffer.limit(3);
        ProtocolBase.ReadSocket(m_Socket, strBuffer);

        strBuffer.getShort(1);
        short URL_LEN = 256;

        strBuffer.limit(strBuffer.limit() + URL_LEN + 4);
        return (ProtocolBase.ReadSocket(m_Socket, strBuffer));
    }

    /**
     * Reads the fixed 64-byte name and value payload of a change-value event.
     */
    protected int RecvChangeValueData(ByteBuffer strBuffer) throws WPSException
    {
        Log.v("AWSENDER", "CmdClient:: RecvChangeValueData");
        strBuffer.clear();
        strBuffer.limit(64);
        return (ProtocolBase.ReadSocket(m_Socket, strBuffer));
    }

    /**
     * Layout: 2 reserved bytes, a 2-byte string size, 12 reserved bytes, then the string. For a
     * size of 10 the limit becomes 26 and the method returns the body bytes read plus 16.
     */
    protected int RecvStringInputData(ByteBuffer strBuffer) throws WPSException
    {
        Log.v("AWSENDER", "CmdClient:: RecvStringInputData");

        int nLen = 0;
        strBuffer.clear();
        strBuffer.limit(2 + 2 + 12);
        ProtocolBase.ReadSocket(m_Socket, strBuffer);

        strBuffer.rewind();
        strBuffer.getShort();
        int sizeOfString = strBuffer.getShort();
        // A negative size or one that would not fit behind the 16-byte header is rejected before
        // any body is read.
        if (sizeOfString < 0 || sizeOfString > strBuffer.capacity() - (2 + 2 + 12)) {
            throw new WPSException(Error.JAVA_EXCEPTION, "RecvStringInputData", null, null);
        }

        strBuffer.limit(2 + 2 + 12 + sizeOfString);  // 2+2+12 = reserved+size+reserved(align)
        // A zero-length string reads no body, so the result is just the 16 header bytes.
        if (sizeOfString > 0) {
            strBuffer.position(2 + 2 + 12);
            nLen = ProtocolBase.ReadSocket(m_Socket, strBuffer);
        }

        return nLen + 2 + 2 + 12;
    }

    /**
     * Header is 32 bytes with the body size as a big-endian int at offset 4; the body follows at
     * offset 32. For a size of 100 the final limit is 132, which is what the method returns.
     */
    protected int RecvForwardMessageData(ByteBuffer strBuffer) throws WPSException
    {
        strBuffer.clear();
        strBuffer.limit(16 + 16);
        ProtocolBase.ReadSocket(m_Socket, strBuffer);

        strBuffer.position(4);
        int nSize = strBuffer.getInt();
        // A body larger than the space behind the header is rejected before reading.
        if (nSize > strBuffer.capacity() - (16 + 16)) {
            throw new WPSException(Error.JAVA_EXCEPTION, "RecvForwardMessageData", null, null);
        }
        // A size of zero or less skips the body read and returns the header length of 32.
        if (nSize > 0) {
            strBuffer.limit(16 + 16 + nSize);
            strBuffer.position(16 + 16);
            ProtocolBase.ReadSocket(m_Socket, strBuffer);
        }

        return strBuffer.limit();
    }

    /**
     * Reads the one-byte result into m_pParameter; the caller rewinds and reads it again as the
     * command's result, so the value is only logged here.
     */
    protected int Recv1ByteParam(ByteBuffer strBuffer) throws WPSException
    {
        int nLen = 0;
        m_pParameter.clear();
        m_pParameter.limit(1);
        nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);

        m_pParameter.rewind();
        int b1 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: Recv1ByteParam %#2x", b1));

        return nLen;
    }

    /**
     * Reads a two-byte answer into m_pParameter; GetDeviceStatus and TestPort read both bytes
     * back.
     */
    protected int Recv2ByteParam(ByteBuffer strBuffer) throws WPSException
    {
        int nLen = 0;
        m_pParameter.clear();
        m_pParameter.limit(2);
        nLen += (ProtocolBase.ReadSocket(m_Socket, m_pParameter));

        m_pParameter.rewind();
        int b1 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        int b2 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: Recv2ByteParam %#2x %#2x", b1, b2));

        return nLen;
    }

    /**
     * Reads a four-byte answer into m_pParameter; callers read it as one big-endian int or copy
     * the four bytes.
     */
    protected int Recv4ByteParam(ByteBuffer strBuffer) throws WPSException
    {
        int nLen = 0;
        m_pParameter.clear();
        m_pParameter.limit(4);
        nLen += (ProtocolBase.ReadSocket(m_Socket, m_pParameter));

        m_pParameter.rewind();
        int b1 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        int b2 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        int b3 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        int b4 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: Recv2ByteParam %#2x %#2x %#2x %#2x", b1, b2, b3, b4));

        return nLen;
    }

    /**
     * Reads a variable-length capability answer. For an image-format count of 3 and a video-format
     * count of 2 it reads 42 + 3 + 2 + 40 + 256 = 343 bytes. Even with both counts at 255 the
     * total is 5655, inside the 8192-byte buffer.
     */
    protected int RecvDeviceCapParam(ByteBuffer strBuffer) throws WPSException
    {
        int nLen = 0;

        m_pParameter.clear();
        m_pParameter.limit(42);
        nLen += (ProtocolBase.ReadSocket(m_Socket, m_pParameter));

        // Setting the position to limit minus one reads the count byte at offset 41 and leaves the
        // position at the limit, so the next read appends instead of overwriting.
        m_pParameter.position(m_pParameter.limit() - 1);
        int nIFMTSize = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        if (nIFMTSize > 0) {
            m_pParameter.limit(m_pParameter.limit() + nIFMTSize);
            nLen += (ProtocolBase.ReadSocket(m_Socket, m_pParameter));
        }
        m_pParameter.limit(m_pParameter.limit() + 2);
        nLen += (ProtocolBase.ReadSocket(m_Socket, m_pParameter));

        // The second count byte is the last of the two bytes just read.
        m_pParameter.position(m_pParameter.limit() - 1);
        int nVFMTSize = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        if (nVFMTSize > 0) {
            // Each video-format entry takes 20 bytes.
            m_pParameter.limit(m_pParameter.limit() + nVFMTSize * 20);
            nLen += (ProtocolBase.ReadSocket(m_Socket, m_pParameter));
        }
        // A fixed 256-byte tail always follows the format lists.
        m_pParameter.limit(m_pParameter.limit() + 256);

        return nLen + ProtocolBase.ReadSocket(m_Socket, m_pParameter);
    }

    /**
     * Reads a 16-byte header whose first int is the reply body size, then reads the body into
     * m_pMessage from offset 0, overwriting the header. It returns the body bytes read plus 16.
     */
    protected int RecvForwardMessageReplyParam(ByteBuffer strBuffer) throws WPSException
    {
        int nLen = 0;
        m_pMessage.clear();
        m_pMessage.limit(16);
        ProtocolBase.ReadSocket(m_Socket, m_pMessage);

        m_pMessage.rewind();
        int bodySize = m_pMessage.getInt();
        Log.d("AWSENDER", "CmdClient:: RecvForwardMessageReplyParam size:" + bodySize);
        // A body larger than the reply buffer is rejected; a size of zero or less reads nothing
        // and returns 16.
        if (bodySize > m_pMessage.capacity()) {
            throw new WPSException(Error.JAVA_EXCEPTION, "RecvForwardMessageReplyParam", null, null);
        }

        // re-read the body into m_pMessage
        if (bodySize > 0) {

            m_pMessage.clear();
            m_pMessage.limit(bodySize);
            nLen = (ProtocolBase.ReadSocket(m_Socket, m_pMessage));
        }
        return nLen + 4 + 12;
    }

    /**
     * Reads the fixed 128-byte answer that ConnectToDeviceThruIP hands to DevAnnounce.setData.
     */
    protected int RecvConnectToDeviceThruIPParam(ByteBuffer strBuffer) throws WPSException
    {
        Log.v("AWSENDER", String.format("CmdClient:: RecvConnectToDeviceThruIPParam"));
        int nLen = 0;
        m_pParameter.clear();
        m_pParameter.limit(128);

        return (nLen + ProtocolBase.ReadSocket(m_Socket, m_pParameter));
    }

    /**
     * Reads the fixed 32-byte value that GetValue copies out.
     */
    protected int RecvGetValueParam(ByteBuffer strBuffer) throws WPSException
    {
        Log.v("AWSENDER", String.format("CmdClient:: RecvGetValueParam"));
        int nLen = 0;
        m_pParameter.clear();
        m_pParameter.limit(32);// VALUE_LEN
        nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);
        m_pParameter.rewind();

        return nLen;
    }

    /**
     * Reads 20 bytes, then cuts the limit to 4 so GetVideoDuration's getInt reads the leading
     * duration field.
     */
    protected int RecvVideoDurationParam(ByteBuffer strBuffer) throws WPSException
    {
        Log.v("AWSENDER", String.format("CmdClient:: RecvVideoDurationParam"));
        int nLen = 0;
        m_pParameter.clear();
        m_pParameter.limit(20);// VideoDuration RecvData
        nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);
        m_pParameter.limit(4);// duration return

        return nLen;
    }

    /**
     * Reads the 21-byte answer that SetFrameBuffer parses into a SET_FB.
     */
    protected int RecvSetFrameBufferParam(ByteBuffer strBuffer) throws WPSException
    {
        Log.v("AWSENDER", "CmdClient:: RecvSetFrameBufferParam");
        int nLen = 0;
        m_pParameter.clear();
        m_pParameter.limit(21);
        nLen += ProtocolBase.ReadSocket(m_Socket, m_pParameter);
        m_pParameter.rewind();

        return nLen;
    }

    public static int ipToInt(String addr) {
        String[] addrArray = addr.split("\\.");
        int num = 0;
        for (int i = 0; i < addrArray.length; i++) {
            num += Integer.parseInt(addrArray[i]) << (3 - i) * 8;
        }
        return num;
    }

    /**
     * Fills szIP from index 0 with the text of every non-loopback address and returns how many it
     * stored; the caller's array must be large enough. A SocketException is logged and the count
     * found so far is returned.
     */
    public int getAvailableNICAddress(String szIP[])
    {
        int i=0;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                Log.d("AWSENDER", "CmdClient:: Found NIC = " + intf.getName());
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        Log.d("AWSENDER", "CmdClient:: Found non-loopback address = " + inetAddress.getHostAddress());
                        // Text containing a colon is an IPv6 form, so only dotted IPv4 text is
                        // kept.
                        if(inetAddress.getHostAddress().toString().indexOf(":") == -1)
                        {
                            szIP[i++] = inetAddress.getHostAddress().toString();
                        }
                    }
                }
            }
        }
        catch (SocketException e){
            Log.e("AWSENDER", "CmdClient:: ", e);
        }
        return i;
    }

    int DeviceDiscover(Vector<DevAnnounceType> vecDevAnnounce, boolean bCancelDiscover, boolean bOneDevOnly, short usPortBegin, short usPortEnd, int nTimeout) throws WPSException // usPortEnd is exclusive
    {
        Log.d("AWSENDER", String.format("CmdClient:: DeviceDiscover %s %d %d %d", bOneDevOnly, usPortBegin, usPortEnd, nTimeout));
        String[] szIP;

        szIP = new String[10];
        int numNIC = getAvailableNICAddress(szIP);
        // Adding the extra entry makes numNIC at least 1, so the divisions below never divide by
        // zero.
        szIP[numNIC++] = "0.0.0.0";
        // Rounds up: a timeout of 10 over 3 passes gives 3 + 1 = 4 per pass.
        int nicTimeout = nTimeout / numNIC + ((nTimeout % numNIC != 0) ? 1 : 0);
        for (int nicIndex = 0; nicIndex < numNIC; nicIndex++) {
            ByteBuffer DevAnnounce = ByteBuffer.allocate(8192);
            // Any non-zero native result aborts the whole discovery with CMD_NO_SOCK_INIT, even
            // when earlier passes found devices.
            int RET = WpsJni.deviceDiscover(ipToInt(szIP[nicIndex]), DevAnnounce.array(), usPortBegin, usPortEnd, nicTimeout);
            if (0 != RET) {
                String szPortRange = "[" + usPortBegin + ", " + (usPortEnd - 1) + "]";
                throw new WPSException(Error.CMD_NO_SOCK_INIT, szPortRange, null, null);
            }
            try {
                // Parses consecutive announcements from the native buffer until setDataSeries
                // reports that no further entry is present.
                for (DevAnnounce.rewind(); DevAnnounce.hasRemaining(); ) {
                    DevAnnounceType announce = new DevAnnounceType();
                    if (!announce.setDataSeries(DevAnnounce))
                        break;
                    boolean bExist = false;
                    // Skips an IP already in the list, which may hold entries from an earlier pass
                    // or an earlier call, so a device seen on two interfaces is listed once.
                    for (int idx = 0; idx < vecDevAnnounce.size(); idx++) {
                        if (vecDevAnnounce.elementAt(idx).IP_Address.equals(announce.IP_Address)) {
                            bExist = true;
                            break;
                        }
                    }
                    if (!bExist) {
                        vecDevAnnounce.addElement(announce);
                    }
                }
            }
            catch (Exception e) {
                throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
            }
        }
        return 0;
    }


    /**
     * Closes any current connection first, so reopening starts clean, and resets the status to
     * STOP once the base class connects. Both branches return m_nErrorCode, the base class's error
     * state, rather than the raw result.
     */
    public synchronized int OpenConnect(String szHost, Vector<Short> vecPort, int nTimeout) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: OpenConnect %s %d", szHost, vecPort.size()));

        CloseConnect();
        int nRET = super.OpenConnect(szHost, vecPort, false, nTimeout);
        if (nRET < 0) {
            nRET = m_nErrorCode;
        }
        else {
            m_Status = STATUS.STATUS_STOP;
            nRET = m_nErrorCode;
        }
        return (nRET);
    }

    public int OpenConnect(InetAddress addrHost, Vector<Short> vecPort, int nTimeout) throws WPSException
    {
        // Converts the address to text and uses the text overload.
        return (OpenConnect(addrHost.getHostAddress(), vecPort, nTimeout));
    }

    /**
     * Requests the device capabilities, parses them into DeviceCap and caches the three flag bytes
     * that the Is* feature checks read. A parse failure is wrapped as JAVA_EXCEPTION.
     */
    public synchronized int GetDeviceCap(DeviceCapType DeviceCap) throws WPSException
    {
        Log.v("AWSENDER", String.format("CmdClient:: GetDeviceCap"));

        byte[] emptyStr = new String("").getBytes();
        RequestCommand(DEVICE_CAP_REQ, DEVICE_CAP_ANS, "GetDeviceCap", emptyStr, true, 10);

        try {
            DeviceCap.setData(m_pParameter);

            m_ucFuncBitFlag = DeviceCap.FUNC_BIT_FLAG;
            m_ucFuncBitFlag2 = DeviceCap.FUNC_BIT_FLAG2;
            m_ucFuncBitFlag3 = DeviceCap.FUNC_BIT_FLAG3;
        }
        catch (Exception e) {
            throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
        }

        Log.d("AWSENDER", String.format("CmdClient:: RecvDeviceCapParam w:%d h:%d bpp:%d abpp:%d iw:%d ih:%d iabpp:%d fbf:%#2x fbf2:%#2x fbf3:%#2x max_vol:%d cur_vol:%d", DeviceCap.CUR_DISP_W, DeviceCap.CUR_DISP_H, DeviceCap.CUR_DISP_BPP, DeviceCap.CUR_DISP_ACTUAL_BPP, DeviceCap.INIT_DISP_W, DeviceCap.INIT_DISP_H, DeviceCap.INIT_DISP_ACTUAL_BPP, DeviceCap.FUNC_BIT_FLAG, DeviceCap.FUNC_BIT_FLAG2, DeviceCap.FUNC_BIT_FLAG3, DeviceCap.MAX_VOL_LEVEL, DeviceCap.CURRENT_VOL_LEVEL));

        return (m_nErrorCode);
    }


    /**
     * Returns the two status bytes of the answer through DEV_STATUS, which must hold at least two
     * elements.
     */
    public synchronized int GetDeviceStatus(byte DEV_STATUS[]) throws WPSException
    {
        Log.v("AWSENDER", "CmdClient:: GetDeviceStatus");
        byte[] emptyStr = new String("").getBytes();
        RequestCommand(DEVICE_STATUS_REQ, DEVICE_STATUS_ANS, "GetDeviceStatus", emptyStr, true, 10);
        m_pParameter.rewind();
        try
        {
            DEV_STATUS[0] = m_pParameter.get();
            DEV_STATUS[1] = m_pParameter.get();
        }
        catch (Exception e) {
            throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
        }
        return m_nErrorCode;
    }

    /**
     * Request layout in 60 bytes: UTF-8 user name from offset 0, at most 48 bytes, then the 4
     * bytes of the connected peer's address at offset 48, then the ASCII password filling the last
     * 8 bytes. A longer name or password makes put throw BufferOverflowException.
     */
    public synchronized int Login(String szUserName, String szPwd) throws WPSException
    {
        // The password is never written to the log
        String szToken = "xxxx";

        Log.d("AWSENDER", String.format("CmdClient:: Login %s %s", szUserName, szToken));
        ByteBuffer buf = ByteBuffer.allocate(60);
        buf.limit(60);
        try
        {
            buf.put(szUserName.getBytes("UTF-8"));
            buf.position(48);
            byte[] ip = m_Socket.socket().getInetAddress().getAddress();
            buf.put(ip);
            buf.put(szPwd.getBytes("US-ASCII"));

            RequestCommand(LOGIN_REQ, LOGIN_ANS, "Login", buf.array(), true, 10);

            m_pParameter.rewind();
            int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

            // Refreshing m_nAliveTimer before starting AliveThread matters: with its initial value
            // of 0 the first timeout check would see a huge gap and disconnect at once.
            if (1 == RET)
            {
                m_nAliveTimer = System.currentTimeMillis();
                AliveThread(m_pThreadGroup, "AliveThread");
            }
            return (RETURN(RET));
        }
        catch (UnsupportedEncodingException e)
        {
            // Wraps an unsupported charset as a WPSException.
            throw new WPSException(-6526000, null, null, e);
        }
    }

    /**
     * Same layout as Login in a 128-byte frame, plus the os, app and poin bytes at offsets 60 to
     * 62, taken from the OS_, APP_ and POIN_ constants. Only the low byte of each int is sent.
     */
    public synchronized int LoginEx(String szUserName, String szPwd, int os, int app, int poin) throws WPSException
    {
        // The password is never written to the log
        String szToken = "xxxx";

        Log.d("AWSENDER", String.format("CmdClient:: LoginEx %s %s %d %d %d", szUserName, szToken, os, app, poin));
        ByteBuffer buf = ByteBuffer.allocate(128);
        buf.limit(128);
        try
        {
            buf.put(szUserName.getBytes("UTF-8"));
            buf.position(48);
            byte[] ip = m_Socket.socket().getInetAddress().getAddress();
            buf.put(ip);
            buf.put(szPwd.getBytes("US-ASCII"));
            buf.position(60);
            buf.put((byte) os);
            buf.put((byte) app);
            buf.put((byte) poin);

            RequestCommand(LOGIN_EX_REQ, LOGIN_EX_ANS, "LoginEx", buf.array(), true, 10);

            m_pParameter.rewind();
            int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

            // As in Login, a result of 1 refreshes the alive timer and then starts the keep-alive
            // thread.
            if (1 == RET)
            {
                m_nAliveTimer = System.currentTimeMillis();
                AliveThread(m_pThreadGroup, "AliveThread");
            }
            return (RETURN(RET));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new WPSException(-6526000, null, null, e);
        }
    }


    /**
     * Sets the status to PLAY_IMAGE before sending. If the request throws, or the device answers
     * 0, the previous status is restored; any non-zero answer keeps PLAY_IMAGE.
     */
    public synchronized int StartPlayImage(byte ucSplit) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: StartPlayImage %02x %s", ucSplit, m_Status));

        boolean bIgnoreRestore = false;
        STATUS lastStat = m_Status;
        m_Status = STATUS.STATUS_PLAY_IMAGE;

        ByteBuffer strData = ByteBuffer.allocate(1);
        strData.put(ucSplit);

        try
        {
            RequestCommand(START_PLAY_IMAGE_REQ, START_PLAY_IMAGE_ANS, "StartPlayImage", strData.array(), true, 10);
        }
        catch (WPSException e)
        {
            if (!bIgnoreRestore)
            {
                m_Status = lastStat;
            }
            throw e;
        }

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: StartPlayImage RET %#2x", RET));
        if (0 != RET)
        {
            bIgnoreRestore = true;
        }

        if (!bIgnoreRestore)
        {
            m_Status = lastStat;
        }
        return (RETURN(RET));
    }

    /**
     * Same flow and status handling as StartPlayImage, using the acknowledged-image command pair.
     */
    public synchronized int StartPlayAckImage(byte ucSplit) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: StartPlayAckImage %#2X %s", ucSplit, m_Status));

        boolean bIgnoreRestore = false;
        STATUS lastStat = m_Status;
        m_Status = STATUS.STATUS_PLAY_IMAGE;

        ByteBuffer strData = ByteBuffer.allocate(1);
        strData.put(ucSplit);

        try
        {
            RequestCommand(START_PLAY_ACKIMAGE_REQ, START_PLAY_ACKIMAGE_ANS, "StartPlayAckImage", strData.array(), true, 10);
        }
        catch (WPSException e)
        {
            if (!bIgnoreRestore)
            {
                m_Status = lastStat;
            }
            throw e;
        }

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: StartPlayAckImage RET %#2x", RET));
        if (0 != RET)
        {
            bIgnoreRestore = true;
        }

        if (!bIgnoreRestore)
        {
            m_Status = lastStat;
        }
        return (RETURN(RET));
    }

    /**
     * Unless bNoCheck is set, returns RETURN(1) without sending when no image is playing or
     * paused. The status drops to STOP before sending and stays there on a non-zero answer or a
     * timeout; other failures and a 0 answer restore it.
     */
    public synchronized int StopPlayImage(byte ucSplit, boolean bNoCheck) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: StopPlayImage %#2x %s", ucSplit, m_Status));

        if (!bNoCheck && (STATUS.STATUS_PLAY_IMAGE != m_Status) && (STATUS.STATUS_PAUSE_IMAGE != m_Status))
            return (RETURN(1));

        boolean bIgnoreRestore = false;
        STATUS lastStat = m_Status;
        m_Status = STATUS.STATUS_STOP;

        ByteBuffer strData = ByteBuffer.allocate(1);
        strData.put(ucSplit);

        try
        {
            RequestCommand(STOP_PLAY_IMAGE_REQ, STOP_PLAY_IMAGE_ANS, "StopPlayImage", strData.array(), true, 10);
        }
        catch (WPSException e)
        {
            // On a timeout the device may already have stopped, so the STOP status is kept.
            if (e.getErrorCode() == Error.CMD_TIMEOUT)
            {
                bIgnoreRestore = true;
            }
            if (!bIgnoreRestore)
            { m_Status = lastStat; }
            throw e;
        }

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: StopPlayImage RET %#2X", RET));
        if (0 != RET)
        {
            bIgnoreRestore = true;
        }

        if (!bIgnoreRestore)
        {
            m_Status = lastStat;
        }
        return (RETURN(RET));
    }

    /**
     * Asks the device for its check result and returns it through RETURN.
     */
    public synchronized int CheckNCC() throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: CheckNCC %s %s", m_Status, m_bIgnoreNCC));

        // Quick return when the NCC check is ignored
        if (m_bIgnoreNCC)
            return (RETURN(1));

        byte[] emptyStr = new String("").getBytes();
        RequestCommand(CHECK_NCC_REQ, CHECK_NCC_ANS, "CheckNCC", emptyStr, true, 10);

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: CheckNCC RET %#2x", RET));
        return (RETURN(RET));
    }
    /**
     * When set, CheckNCC returns RETURN(1) without contacting the device.
     */
    public void SetIgnoreNCC(boolean bIgnoreNCC)
    {
        Log.d("AWSENDER", String.format("CmdClient:: SetIgnoreNCC %s", bIgnoreNCC));
        m_bIgnoreNCC = bIgnoreNCC;
    }

    public boolean GetIgnoreNCC()
    {
        return m_bIgnoreNCC;
    }

    /**
     * Parses the 128-byte answer into DevAnnounce and stores the protocol version that all the Is*
     * feature checks compare against. The model text is decoded only for the log line.
     */
    public synchronized int ConnectToDeviceThruIP(DevAnnounceType DevAnnounce) throws WPSException
    {
        Log.v("AWSENDER", String.format("CmdClient:: ConnectToDeviceThruIP"));
        String str = new String("");
        byte[] emptyStr = str.getBytes();
        int RET = RequestCommand(CONNECT_THRU_IP_REQ, CONNECT_THRU_IP_ANS, "ConnectToDeviceThruIP", emptyStr, true, 10);

        try {
            DevAnnounce.setData(m_pParameter);
        }
        catch (Exception e) {
            throw new WPSException(-6526000, null, null, e);
        }
        String szModel = new String();
        try {
            szModel = new String(DevAnnounce.Model, "US-ASCII").trim();
        } catch (UnsupportedEncodingException e) {
            throw new WPSException(-6526000, null, null, e);
        }
        Log.d("AWSENDER", String.format("CmdClient:: DevAnnounce %s %d %d %d %d",szModel, DevAnnounce.Command_Port, DevAnnounce.Data_Port, DevAnnounce.Video_Port, DevAnnounce.Remoting_Port));

        // A wrapped ByteBuffer defaults to big-endian, so bytes 0x01 0x17 give version 0x117.
        ByteBuffer bb = ByteBuffer.wrap(DevAnnounce.Protocol_Version);  // big endian by default
        m_usProtocolVersion = bb.getShort();

        return (RET);
    }

    /**
     * Uses the same save-and-restore pattern as StartPlayImage: the previous status comes back on
     * an exception or a 0 answer and stays replaced on a non-zero answer.
     */
    public synchronized int PausePlayImage(byte ucSplit) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: PausePlayImage %#2x %s",ucSplit, m_Status));
        boolean bIgnoreRestore = false;
        STATUS lastStat = m_Status;

        m_Status = STATUS.STATUS_PLAY_IMAGE;

        ByteBuffer strData = ByteBuffer.allocate(1);
        strData.put(ucSplit);

        try {
            RequestCommand(PAUSE_PLAY_IMAGE_REQ, PAUSE_PLAY_IMAGE_ANS, "PausePlayImage", strData.array(), true, 10);
        }
        catch (WPSException e) {
            if (!bIgnoreRestore) {
                m_Status = lastStat;
            }
            throw e;
        }

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: PausePlayImage RET %#2x", RET));
        if (0 != RET) {
            bIgnoreRestore = true;
        }
        if (!bIgnoreRestore) {
            m_Status = lastStat;
        }
        return (RETURN(RET));
    }

    /**
     * Formats the first nLen bytes of sData for logging; sData must hold at least nLen bytes.
     */
    static final String PrintHex(byte[] sData, int nLen)
    {
        String str = "";
        for (int i = 0; i < nLen; i++)
        { str += String.format("", sData[i]); }
        return (str);
    }

    /**
     * Limits and rewinds both caller buffers so exactly 32 bytes of each go into the 64-byte
     * payload, name first. Both buffers need capacity of at least 32, and their position and limit
     * are left changed.
     */
    public synchronized int ChangeValue(ByteBuffer sName, ByteBuffer sValue, int nTimeout) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: ChangeValue %s %s", PrintHex(sName.array(), 32), PrintHex(sValue.array(), 32)));

        ByteBuffer strData = ByteBuffer.allocate(64);
        sName.limit(32);
        sName.rewind();
        sValue.limit(32);
        sValue.rewind();
        strData.put(sName);
        strData.put(sValue);

        RequestCommand(CHANGE_VALUE_REQ, CHANGE_VALUE_ANS, "ChangeValue", strData.array(), true, nTimeout);

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: ChangeValue RET %#2X", RET));

        return (RETURN(RET));
    }

    /**
     * Sends a 32-byte name and copies the first 32 bytes of the answer into strValue, which needs
     * capacity of at least 32. It returns RequestCommand's result, not a decoded answer byte.
     */
    public synchronized int GetValue(ByteBuffer sName, ByteBuffer strValue, int nTimeout) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: GetValue %s", PrintHex(sName.array(), 32)));

        ByteBuffer strData = ByteBuffer.allocate(32);
        sName.limit(32);
        sName.rewind();
        strData.put(sName);

        int RET = RequestCommand(GET_VALUE_REQ, GET_VALUE_ANS, "GetValue", strData.array(), true, nTimeout);

        m_pParameter.limit(32);
        m_pParameter.rewind();
        strValue.limit(32);
        strValue.rewind();
        strValue.put(m_pParameter);

        return (RET);
    }

    /**
     * Uses the send buffer's limit as the message size and passes its backing array.
     */
    public int ForwardMessage(int nRecipientID, ByteBuffer strSendMessage, ByteBuffer strReplyMessage) throws WPSException
    {
        return (ForwardMessage(nRecipientID, strSendMessage.limit(), strSendMessage.array(), strReplyMessage));
    }

    /**
     * Points m_pMessage at a duplicate of the reply buffer before sending, so the FORWARD_ANS
     * reader writes the reply into the caller's array. Payload: recipient int at 0, size int at 4,
     * zeros up to 32, then the message; a size of 100 gives 132 bytes.
     */
    public synchronized int ForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: ForwardMessage: id=%d, size=%d", nRecipientID, nSize));

        m_pMessage = strReplyMessage.duplicate();

        ByteBuffer strData = ByteBuffer.allocate(16+16+nSize);
        strData.putInt(nRecipientID);
        strData.putInt(nSize);
        strData.position(32);
        strData.put(sSendMessage);

        return RequestCommand(FORWARD_REQ, FORWARD_ANS, "ForwardMessage", strData.array(), true, 15);
    }

    /**
     * Sends the split byte and returns the one-byte answer.
     */
    public synchronized int HideScreen(byte ucSplit) throws WPSException
    {
        Log.v("AWSENDER", "CmdClient:: HideScreen");
        ByteBuffer strData = ByteBuffer.allocate(1);
        strData.put(ucSplit);
        RequestCommand(HIDE_SCREEN_REQ, HIDE_SCREEN_ANS, "HideScreen", strData.array(), true, 10);

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: HideScreen RET %#2X", RET));

        return (RETURN(RET));
    }

    /**
     * Same as HideScreen with the clear-screen command and a caller-chosen timeout.
     */
    public synchronized int ClearScreen(byte ucSplit, int nTimeout) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: ClearScreen %#2x %d", ucSplit, nTimeout));
        ByteBuffer strData = ByteBuffer.allocate(1);
        strData.put(ucSplit);

        RequestCommand(CLEAR_SCREEN_REQ, CLEAR_SCREEN_ANS, "ClearScreen", strData.array(), true, nTimeout);

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: ClearScreen RET %#2x", RET));

        return (RETURN(RET));
    }

    /**
     * With bReturnValue it waits for the two-byte answer and returns its second byte. Otherwise it
     * writes the request frame itself and returns RETURN(0) without reading any answer.
     */
    public synchronized int TestPort(byte ucType, short usPort, boolean bReturnValue) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: TestPort %#2x %d", ucType, usPort));
        ByteBuffer strData = ByteBuffer.allocate(3);
        strData.put(ucType);
        strData.putShort(usPort);

        if (bReturnValue) {

            RequestCommand(TEST_PORT_REQ, TEST_PORT_ANS, "TestPort", strData.array(), true, 10);

            m_pParameter.rewind();
            m_pParameter.get();

            return (RETURN(m_pParameter.get()));
        }
        else
        {
            // Frame of 12 bytes: the 8-byte prefix area, the command byte placed at offset 8, then
            // the type and the 2-byte port.
            m_strCmdData.limit(8 + 1 + 1 + 2);
            m_strCmdData.put(8, (byte) TEST_PORT_REQ);
            m_strCmdData.put(ucType);
            m_strCmdData.putShort(usPort);
            m_strCmdData.rewind();
            ProtocolBase.WriteSocket(m_Socket, m_strCmdData);
            return (RETURN(0));
        }
    }

    /**
     * Payload is 260 bytes: type, transport, a 2-byte URL length taken from szURL's limit, then
     * the URL padded to 256 bytes; a URL longer than 256 bytes makes put throw. Status is
     * PLAY_VIDEO while sending and stays so only when the answer is 1.
     */
    public synchronized int PlayVideo(byte ucVTYPE, byte ucVTRANSPORT, ByteBuffer szURL) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: PlayVideo %#2x %#2x %s %s", ucVTYPE, ucVTRANSPORT, (new String(szURL.array())).trim(), m_Status));
        boolean bIgnoreRestore = false;
        STATUS lastStat = m_Status;
        m_Status = STATUS.STATUS_PLAY_VIDEO;
        m_bMediaIsAudio = false;

        short URL_LEN = (short) szURL.limit();
        ByteBuffer strData = ByteBuffer.allocate(1 + 1 + 2 + 256);
        strData.put(ucVTYPE);
        strData.put(ucVTRANSPORT);
        strData.putShort(URL_LEN);
        szURL.rewind();
        strData.put(szURL);

        try {
            RequestCommand(PLAY_VIDEO_REQ, PLAY_VIDEO_ANS, "PlayVideo", strData.array(), true, 30);
        }
        catch (WPSException e) {
            // Because m_Status is already PLAY_VIDEO here, StopVideo passes its status check and
            // sends the stop; the restore that follows then puts back the status from before
            // PlayVideo.
            if (e.getErrorCode() == Error.CMD_TIMEOUT) {
                byte[] sTmp = new byte[4];
                StopVideo((byte) 0, szURL, sTmp);
            }
            if (!bIgnoreRestore) {
                m_Status = lastStat;
            }
            throw e;
        }

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: PlayVideo RET %#2x", RET));

        // On success the pre-buffer waiter starts, with mute control equal to the current mute
        // state.
        if (1 == RET) {
            bIgnoreRestore = true;

            {
                InitPreBufThread(200, m_bMute);
            }
        }
        if (!bIgnoreRestore) {
            m_Status = lastStat;
        }
        return (RETURN(RET));
    }

    /**
     * Payload is 292 bytes: a 4-byte duration, 256 URL bytes taken from the start of szURL's
     * backing array, a dual-mode byte, then zeros. The backing array must be at least 256 bytes
     * long whatever its limit.
     */
    public synchronized
    int PlayAudio(ByteBuffer szURL, int ulDuration, boolean bDualMode) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: PlayAudio %s %d %s", (new String(szURL.array())).trim(), ulDuration, m_Status));
        boolean bIgnoreRestore = false;
        STATUS lastStat = m_Status;
        m_Status = STATUS.STATUS_PLAY_VIDEO;
        m_bMediaIsAudio = true;
        m_bDualModeSave = bDualMode;

        ByteBuffer strData = ByteBuffer.allocate(292);
        // The duration field follows host byte order: on a little-endian host the bytes are
        // reversed before the big-endian putInt, so 0x00000102 is written as 02 01 00 00.
        if(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
            strData.putInt(ulDuration);
        else
        {
            int littleLong = 0;
            littleLong |= (ulDuration & 0x000000FF) << 24;
            littleLong |= (ulDuration & 0x0000FF00) << 8;
            littleLong |= (ulDuration & 0x00FF0000) >> 8;
            littleLong |= (ulDuration & 0xFF000000) >> 24;
            strData.putInt(littleLong);
        }

        strData.put(szURL.array(), 0, 256);
        strData.put(bDualMode ? (byte) 1 : (byte) 0);

        try {
            RequestCommand(PLAY_AUDIO_REQ, PLAY_AUDIO_ANS, "PlayAudio", strData.array(), true, 30);
        }
        catch (WPSException e) {
            // A timeout triggers a stop request, exactly as in PlayVideo.
            if (e.getErrorCode() == Error.CMD_TIMEOUT) {
                byte[] sTmp = new byte[4];
                StopVideo((byte) 0, szURL, sTmp);
            }
            if (!bIgnoreRestore) {
                m_Status = lastStat;
            }
            throw e;
        }

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: PlayAudio RET %#2x", RET));

        // Only an answer of 1 keeps PLAY_VIDEO and starts the pre-buffer waiter.
        if (1 == RET) {
            bIgnoreRestore = true;

            InitPreBufThread(200, m_bMute);
        }
        if (!bIgnoreRestore) {
            m_Status = lastStat;
        }
        return (RETURN(RET));
    }


    /**
     * Replays the last media kind: audio restarts with duration 0 and the saved dual-mode flag,
     * video with type 0 and transport 3.
     */
    public int RepeatMedia(ByteBuffer szURL) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: RepeatMedia %s %s", (new String(szURL.array())).trim(), m_bMediaIsAudio));

        if (m_bMediaIsAudio)
        {
            return (PlayAudio(szURL, 0, m_bDualModeSave));
        } else
        {
            return (PlayVideo((byte) 0, (byte) 3, szURL));
        }
    }

    /**
     * Returns RETURN(1) without sending unless video is playing or paused. Payload: type, 2-byte
     * URL length, the URL, then the 4 STOP_INFO bytes, which are also logged, so STOP_INFO must
     * hold exactly 4.
     */
    public synchronized int StopVideo(byte ucVTYPE, ByteBuffer szURL, byte STOP_INFO[]) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: StopVideo %#2x %s %#2x %#2x %#2x %#2x %s", ucVTYPE, (new String(szURL.array())).trim(), STOP_INFO[0], STOP_INFO[1], STOP_INFO[2], STOP_INFO[3], m_Status));

        if ((STATUS.STATUS_PLAY_VIDEO != m_Status) && (STATUS.STATUS_PAUSE_VIDEO != m_Status))
        { return (RETURN(1)); }
        boolean bIgnoreRestore = false;
        STATUS lastStat = m_Status;
        m_Status = STATUS.STATUS_STOP;

        short URL_LEN = (short) szURL.limit();
        ByteBuffer strData = ByteBuffer.allocate(1 + 2 + URL_LEN + 4);
        strData.put(ucVTYPE);
        strData.putShort(URL_LEN);
        szURL.rewind();
        strData.put(szURL);
        strData.put(STOP_INFO);

        try
        {
            RequestCommand(STOP_VIDEO_REQ, STOP_VIDEO_ANS, "StopVideo", strData.array(), true, 15);
        }
        catch (WPSException e)
        {
            // As in StopPlayImage, a timeout keeps the STOP status.
            if (e.getErrorCode() == Error.CMD_TIMEOUT)
            {
                bIgnoreRestore = true;
            }
            if (!bIgnoreRestore)
            {
                m_Status = lastStat;
            }
            throw e;
        }

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: StopVideo RET %#2x", RET));
        if (0 != RET)
        {
            bIgnoreRestore = true;
        }
        if (!bIgnoreRestore)
        {
            m_Status = lastStat;
        }
        return (RETURN(RET));
    }

    /**
     * Toggles between PLAY_VIDEO and PAUSE_VIDEO; a non-zero answer keeps the new state and a 0
     * answer or an exception restores the old one. Without active video it returns RETURN(1) and
     * sends nothing.
     */
    public synchronized int PauseVideo(byte ucVTYPE, ByteBuffer szURL) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: PauseVideo %#2x %s %s", ucVTYPE, (new String(szURL.array())).trim(), m_Status));

        if ((STATUS.STATUS_PLAY_VIDEO != m_Status) && (STATUS.STATUS_PAUSE_VIDEO != m_Status))
        {
            return (RETURN(1));
        }

        boolean bIgnoreRestore = false;
        STATUS lastStat = m_Status;
        m_Status = (STATUS.STATUS_PLAY_VIDEO == m_Status) ? STATUS.STATUS_PAUSE_VIDEO : STATUS.STATUS_PLAY_VIDEO;

        short URL_LEN = (short) szURL.limit();
        ByteBuffer strData = ByteBuffer.allocate(1 + 2 + URL_LEN);
        strData.put(ucVTYPE);
        strData.putShort(URL_LEN);
        szURL.rewind();
        strData.put(szURL);

        try {
            RequestCommand(PAUSE_VIDEO_REQ, PAUSE_VIDEO_ANS, "PauseVideo", strData.array(), true, 10);
        }
        catch (WPSException e) {
            if (!bIgnoreRestore) {
                m_Status = lastStat;
            }
            throw e;
        }

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: PauseVideo RET %#2x", RET));
        if (0 != RET) {
            bIgnoreRestore = true;
        }
        if (!bIgnoreRestore) {
            m_Status = lastStat;
        }
        return (RETURN(RET));
    }

    /**
     * A volume of -1 is the value MuteUnmuteVolume sends. Any other volume while muted first calls
     * MuteUnmuteVolume, which clears m_bMute, so setting a volume also unmutes.
     */
    public synchronized int SetVideoVol(byte ucVOL) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: SetVideoVol %#2x", ucVOL));

        ByteBuffer strData = ByteBuffer.allocate(1);
        strData.put(ucVOL);

        // The -1 check stops recursion: MuteUnmuteVolume calls back here with -1, which skips this
        // branch.
        if (((byte) -1 != ucVOL) && m_bMute)
        {
            MuteUnmuteVolume();
        }
        RequestCommand(SET_VIDEO_VOL_REQ, SET_VIDEO_VOL_ANS, "SetVideoVol", strData.array(), false, 10);

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: SetVideoVol RET %#2x", RET));

        return (RETURN(RET));
    }

    /**
     * During video playback it sends SetVideoVol(-1) and throws WPS_SET_VIDEO_VOL if that returns
     * 0; then it flips m_bMute in every case. It returns RETURN(1) once unmuted and RETURN(0) once
     * muted.
     */
    public synchronized int MuteUnmuteVolume() throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: MuteUnmuteVolume %s", m_bMute));

        if (IsConnected()) {
            if ((STATUS.STATUS_PLAY_VIDEO == GetStatus()) || (STATUS.STATUS_PAUSE_VIDEO == GetStatus())) {
                if (0 == SetVideoVol((byte) -1))
                    throw new WPSException(Error.WPS_SET_VIDEO_VOL, null, null, null);
            }
        }
        m_bMute = !m_bMute;

        return (RETURN((!m_bMute) ? 1 : 0));
    }

    /**
     * Reports the local mute flag without contacting the device: RETURN(1) when unmuted, RETURN(0)
     * when muted.
     */
    public int GetMuteState()
    {
        Log.d("AWSENDER", String.format("CmdClient:: GetMuteState %s", m_bMute));
        return (RETURN((!m_bMute) ? 1 : 0));
    }

    /**
     * Payload: type, the 4-byte target time in host byte order as in PlayAudio, 4 zero bytes, the
     * 2-byte URL length, then the URL. An answer of 1 starts a pre-buffer waiter with no mute
     * control.
     */
    public synchronized int SeekVideo(byte ucVTYPE, int ulTO_TIME, ByteBuffer szURL) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: SeekVideo %02x %d %s", ucVTYPE, ulTO_TIME, (new String(szURL.array())).trim()));

        short URL_LEN = (short) szURL.limit();
        ByteBuffer strData = ByteBuffer.allocate(1 + 4 + 4 + 2 + URL_LEN);
        strData.put(ucVTYPE);

        if(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
            strData.putInt(ulTO_TIME);
        else
        {
            int littleLong = 0;
            littleLong |= (ulTO_TIME & 0x000000FF) << 24;
            littleLong |= (ulTO_TIME & 0x0000FF00) << 8;
            littleLong |= (ulTO_TIME & 0x00FF0000) >> 8;
            littleLong |= (ulTO_TIME & 0xFF000000) >> 24;
            strData.putInt(littleLong);
        }
        // Skips four bytes that stay zero between the time and the URL length.
        strData.position(strData.position()+4);
        strData.putShort(URL_LEN);
        szURL.rewind();
        strData.put(szURL);

        RequestCommand(SEEK_VIDEO_REQ, SEEK_VIDEO_ANS, "SeekVideo", strData.array(), true, 10);

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        Log.d("AWSENDER", String.format("CmdClient:: SeekVideo RET %#2x", RET));

        if (1 == RET)
        {
            {
                InitPreBufThread(66, false);
            }
        }

        return (RETURN(RET));
    }

    /**
     * Reads the 4-byte position as a big-endian int; a negative value throws CMD_GET_VIDEO_POS
     * instead of being returned.
     */
    public synchronized int GetVideoPos() throws WPSException
    {
        Log.v("AWSENDER", String.format("CmdClient:: GetVideoPos"));

        byte[] emptyStr = new String("").getBytes();

        RequestCommand(GET_VIDEO_POS_REQ, GET_VIDEO_POS_ANS, "GetVideoPos", emptyStr, true, 10);

        m_pParameter.rewind();
        int VPOS_RET = m_pParameter.getInt();

        Log.d("AWSENDER", String.format("CmdClient:: GetVideoPos VPOS_RET %d", VPOS_RET));

        if (VPOS_RET < 0)
            throw new WPSException(Error.CMD_GET_VIDEO_POS, null, null, null);

        return (RETURN(VPOS_RET));
    }

    /**
     * Sends 16 zero bytes and reads the duration int that RecvVideoDurationParam left at the start
     * of m_pParameter; a negative value throws CMD_GET_VIDEO_DUR.
     */
    public synchronized int GetVideoDuration() throws WPSException
    {
        Log.v("AWSENDER", String.format("CmdClient:: GetVideoDuration"));

        ByteBuffer emptyStr = ByteBuffer.allocate(16);
        RequestCommand(GET_VIDEO_DUR_REQ, GET_VIDEO_DUR_ANS, "GetVideoDuration", emptyStr.array(), true, 10);

        m_pParameter.rewind();
        int VDUR_RET = m_pParameter.getInt();

        Log.d("AWSENDER", String.format("CmdClient:: GetVideoDuration VDUR_RET %d", VDUR_RET));

        if (VDUR_RET < 0)
            throw new WPSException(Error.CMD_GET_VIDEO_DUR, null, null, null);

        return (RETURN(VDUR_RET));
    }

    /**
     * Returns the 4-byte count as a raw int, not passed through RETURN.
     */
    public synchronized int GetSenderCount() throws WPSException
    {
        Log.v("AWSENDER", "CmdClient:: GetSenderCount");

        byte[] emptyStr = new String("").getBytes();

        RequestCommand(GET_SENDER_COUNT_REQ, GET_SENDER_COUNT_ANS, "GetSenderCount", emptyStr, true, 10);

        m_pParameter.rewind();
        int SCNT_RET = m_pParameter.getInt();

        Log.d("AWSENDER", String.format("CmdClient:: GetSenderCount SCNT_RET %d", SCNT_RET));

        return (SCNT_RET);
    }


    /**
     * The buffers are in-out: element 0 of each is read as the requested value and, when the
     * device answers with result 0, overwritten with the value it chose. A non-zero result is
     * returned early and the buffers keep their request values.
     */
    public synchronized
    int SetFrameBuffer(ShortBuffer usWidth,
                       ShortBuffer usHeight,
                       ByteBuffer ucActualBpp,
                       ByteBuffer ucColorSpace,
                       boolean bDemandScaler,
                       ByteBuffer /*CODEC_TYPE*/ ucCodecType,
                       short usActualWidth,
                       short usActualHeight) throws WPSException
    {
        short width = ((ShortBuffer) usWidth.rewind()).get();
        short height = ((ShortBuffer) usHeight.rewind()).get();
        byte actualBpp = ((ByteBuffer) ucActualBpp.rewind()).get();
        byte colorSpace = ((ByteBuffer) ucColorSpace.rewind()).get();
        byte codecType = ((ByteBuffer) ucCodecType.rewind()).get();

        Log.d("AWSENDER", String.format("CmdClient:: SetFrameBuffer %d %d %d %d %s %d",width, height,actualBpp,colorSpace,bDemandScaler, codecType));
        // Only 12 of the 21 bytes are filled: width, height, bpp, color space, scaler flag, codec,
        // actual width and height; the rest stay zero.
        ByteBuffer strData = ByteBuffer.allocate(21);
        strData.putShort(width);
        strData.putShort(height);
        strData.put(actualBpp);
        strData.put(colorSpace);
        if (bDemandScaler){
            strData.put((byte) 1);
        }
        else{
            strData.put((byte) 0);
        }
        strData.put(codecType);
        strData.putShort(usActualWidth);
        strData.putShort(usActualHeight);

        RequestCommand(SET_FRAME_BUFFER_REQ, SET_FRAME_BUFFER_ANS, "SetFrameBuffer", strData.array(), true, 10);

        SET_FB sfb = new SET_FB();

        try {
            sfb.setData(m_pParameter);
            if (sfb.RET != 0) {
                return sfb.RET;
            }
        }
        catch (Exception e) {
            throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
        }

        // Rewinding first makes each relative put write index 0, the element read above.
        usWidth.rewind();
        usHeight.rewind();
        ucActualBpp.rewind();
        ucColorSpace.rewind();
        ucCodecType.rewind();
        usWidth.put(sfb.m_usWidth);
        usHeight.put(sfb.m_usHeight);
        ucActualBpp.put(sfb.m_ucActualBpp);
        ucColorSpace.put(sfb.m_ucColorSpace);
        ucCodecType.put(sfb.m_ucCodecType);

        Log.d("AWSENDER", String.format("CmdClient:: SetFrameBuffer recv %d %d %d %d %d",sfb.m_usWidth,sfb.m_usHeight,sfb.m_ucActualBpp,sfb.m_ucColorSpace,sfb.m_ucCodecType));

        return sfb.RET;
    }

    /**
     * Sends the password in a 20-byte field using the platform charset; more than 20 bytes makes
     * put throw BufferOverflowException. Returns the one-byte answer.
     */
    public synchronized
    int SupervisorLogin(String szPwd) throws WPSException
    {
        Log.d("AWSENDER", String.format("CmdClient:: SupervisorLogin %s", "xxxx"));
        ByteBuffer buf = ByteBuffer.allocate(20);
        buf.limit(20);
        buf.put(szPwd.getBytes());
        RequestCommand(SUPERVISOR_LOGIN_REQ, SUPERVISOR_LOGIN_ANS, "SupervisorLogin", buf.array(), true, 10);

        m_pParameter.rewind();
        int RET = (int) UnsignedByte.unsignedByteToInt(m_pParameter.get());
        return (RETURN(RET));
    }

    /**
     * Sends only when bInit is set or the time differs from the cached one; otherwise it returns
     * RETURN(0) without contacting the device.
     */
    public synchronized
    int SetPreBufTime(short usPreBufTime, boolean bInit) throws WPSException
    {
        if(bInit || usPreBufTime != m_usPreBufTime)
        {
            Log.d("AWSENDER", String.format("CmdClient:: SetPreBufTime %d %s", usPreBufTime,bInit));
            // The cache is updated before sending, so a failed request still counts as sent for
            // the next comparison.
            m_usPreBufTime = usPreBufTime;
            ByteBuffer strData = ByteBuffer.allocate(2 + 16);
            strData.putShort(usPreBufTime);
            RequestCommand(SET_PRE_BUF_TIME_REQ, SET_PRE_BUF_TIME_ANS, "SetPreBufTime", strData.array(), true, 10);

            m_pParameter.rewind();
            int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
            return (RETURN(RET));
        }
        return (RETURN(0));
    }

    /**
     * Needs a protocol version of at least 0x12A, otherwise throws COMM_PROTO_TOO_OLD. Frame:
     * command byte, id, x, y, state in 7 bytes plus one trailing zero, sent with SendCommandData;
     * no answer is read here.
     */
    public synchronized int SendTouchEvent( byte id, short x, short y, byte state) throws WPSException
    {
        if(!IsSendInputEvent())
            throw new WPSException(Error.COMM_PROTO_TOO_OLD, "SendTouchEvent", null, null);

        Log.d("AWSENDER", String.format("CmdClient:: SendTouchEvent id:%d x:%d y:%d st:0x%02X",id,x,y,state));
        ByteBuffer strData = ByteBuffer.allocate(8);
        strData.put((byte)TOUCH_EVT);
        strData.put(id);
        strData.putShort(x);
        strData.putShort(y);
        strData.put(state);
        return (SendCommandData(strData.array(), strData.limit(), 0, false));
    }

    /**
     * Buttons form a bit mask: left 1, right 2, middle 4, so left plus middle sends 5. Deltas and
     * wheel travel as signed bytes.
     */
    public synchronized int SendMouseEvent(boolean bLeftBtnDown, boolean bRightBtnDown, boolean bMiddleBtnDown, byte dx, byte dy, byte wheel) throws WPSException
    {
        if(!IsSendInputEvent())
            throw new WPSException(Error.COMM_PROTO_TOO_OLD, "SendMouseEvent", null, null);

        Log.d("AWSENDER", String.format("CmdClient:: SendMouseEvent l:%s r:%s m:%s dx:%d dy:%d wh:%d",bLeftBtnDown, bRightBtnDown, bMiddleBtnDown, dx, dy, wheel));
        ByteBuffer strData = ByteBuffer.allocate(1+1+1+1+1);
        strData.put((byte)MOUSE_EVT);
        byte value = 0;
        if(bLeftBtnDown) value |= 1;
        if(bRightBtnDown) value |= 2;
        if(bMiddleBtnDown) value |= 4;
        strData.put(value);
        strData.put(dx);
        strData.put(dy);
        strData.put(wheel);
        return (SendCommandData(strData.array(), strData.limit(), 0, false));

    }


    /**
     * Sends a 9-byte raw event: command byte, 2-byte type, 2-byte code, 4-byte value, gated on the
     * same protocol check.
     */
    public synchronized int SendInputEvent(short type, short code, int value) throws WPSException
    {
        if(!IsSendInputEvent())
            throw new WPSException(Error.COMM_PROTO_TOO_OLD, "SendInputEvent", null, null);

        Log.d("AWSENDER", String.format("CmdClient:: SendInputEvent type:%d code:%d value:%d",type, code, value));
        ByteBuffer strData = ByteBuffer.allocate(1+2+2+4);
        strData.put((byte)RAW_INPUT_EVT);
        strData.putShort(type);
        strData.putShort(code);
        strData.putInt(value);
        return (SendCommandData(strData.array(), strData.limit(), 0, false));
    }

    /**
     * Sends the RGB bytes and width in a 32-byte payload; ColorRGB must hold at least three
     * elements. Gated on the input-event protocol check.
     */
    public synchronized int SetPenAttribute(byte ColorRGB[], byte ucWidth) throws WPSException
    {
        if(!IsSendInputEvent())
            throw new WPSException(Error.COMM_PROTO_TOO_OLD, "SetPenAttribute", null, null);

        Log.d("AWSENDER", String.format("CmdClient:: SetPenAttribute cl:%02X%02X%02X w:%d",ColorRGB[0],ColorRGB[1], ColorRGB[2], ucWidth));
        ByteBuffer strData = ByteBuffer.allocate(32);
        strData.put(ColorRGB[0]);
        strData.put(ColorRGB[1]);
        strData.put(ColorRGB[2]);
        strData.put(ucWidth);

        RequestCommand(SET_PEN_ATTR_REQ, SET_PEN_ATTR_ANS, "SetPenAttribute", strData.array(), true, 10);

        m_pParameter.rewind();
        int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
        return (RETURN(RET));
    }

    /**
     * Returns 0 when the device's protocol lacks pre-buffer time support, whatever was cached.
     */
    public short GetPreBufTime()
    {
        return (IsSetPreBufTime() ? m_usPreBufTime : (short) 0);
    }

    /**
     * When RequestCommand's result is non-negative, copies the four answer bytes into sKey and
     * rewinds it; sKey needs capacity of at least 4.
     */
    public synchronized int GetKey(ByteBuffer sKey) throws WPSException
    {
        Log.v("AWSENDER", "CmdClient:: GetKey");

        int RET;
        String str = new String("");
        byte[] emptyStr = str.getBytes();
        RET = RequestCommand(GET_KEY_REQ, GET_KEY_ANS, "GetKey", emptyStr, true, 10);

        if (RET >= 0) {
            m_pParameter.rewind();
            m_pParameter.limit(4); {
                sKey.limit(4);
                sKey.put(m_pParameter);
                sKey.rewind();
            }
        }
        return (RETURN(RET));
    }

    public STATUS GetStatus()
    {
        return m_Status;
    }

    /**
     * Resets the status to STOP after the base class closes the socket, so later stop requests see
     * nothing playing.
     */
    public synchronized void CloseConnect()
    {
        Log.d("AWSENDER", String.format("CmdClient:: CloseConnect %s", m_Status));
        super.CloseConnect();
        m_Status = STATUS.STATUS_STOP;
    }

    /**
     * Returns the split byte as 0 to 255, so 0x80 yields 128 rather than -128 and stays inside the
     * range HandleRetVal acknowledges.
     */
    public synchronized int OnStartPlayImage(byte pucSplit)
    {
        Log.d("AWSENDER", String.format("CmdClient:: OnStartPlayImage %#2X %s", pucSplit, m_Status));

        m_Status = STATUS.STATUS_PLAY_IMAGE;
        return UnsignedByte.unsignedByteToInt(pucSplit);
    }

    /**
     * Only an image state is moved to STOP; video state is left alone. The result is 1 whatever
     * the state.
     */
    public synchronized int OnStopPlayImage(byte pucSplit)
    {
        Log.d("AWSENDER", String.format("CmdClient:: OnStopPlayImage %#2x %s", pucSplit, m_Status));

        if ((STATUS.STATUS_PLAY_IMAGE == m_Status) || (STATUS.STATUS_PAUSE_IMAGE == m_Status))
        {
            m_Status = STATUS.STATUS_STOP;
        }
        return 1;	// Return always OK
    }

    /**
     * Moves PLAY_IMAGE to PAUSE_IMAGE and leaves other states unchanged. Unlike its neighbours
     * this handler is not synchronized.
     */
    public int OnPausePlayImage(byte pucSplit)
    {
        Log.d("AWSENDER", String.format("CmdClient:: OnPausePlayImage %#2x %s", pucSplit, m_Status));

        if (STATUS.STATUS_PLAY_IMAGE == m_Status)
        {
            m_Status = STATUS.STATUS_PAUSE_IMAGE;
        }
        return UnsignedByte.unsignedByteToInt(pucSplit);
    }

    /**
     * Default hook that only logs and returns 1.
     */
    public synchronized
    int OnChangeValue(byte[] sName, byte[] sValue)
    {
        Log.d("AWSENDER", String.format("CmdClient:: OnChangeValue %s %s",PrintHex(sName, 32), PrintHex(sValue, 32)));
        return 1;
    }

    /**
     * For the notice code handled below it waits for the pre-buffer thread to enter its wait and
     * then wakes it. Every notice code gets a result of 1.
     */
    public int OnDeviceNotice(byte[] pucMSG_CODE)
    {
        int waitCount = 0;
        Log.d("AWSENDER", String.format("CmdClient:: OnDeviceNotice %#2x", pucMSG_CODE[0]));
        switch(pucMSG_CODE[0])
        {
            case -74:	// pre-buffer done
                // The notice can arrive before the waiter has reached await; signalling then would
                // be lost, so this loop polls every 100 ms.
                while(true)
                {
                    if(m_bPrebufWaiting)
                        break;

                    // This command is too close to the VideoPlay. We should wait a little until the local thread get into PreBufDone()
                    try {
                        Log.w("AWSENDER", "CmdClient:: Get OnDeviceNotice so soon...Have to wait until going to WaitPreBufDone()");
                        TimeUnit.MILLISECONDS.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    waitCount++;
                    // The limit is passed at waitCount 301, about 30 seconds, after which it
                    // signals anyway.
                    if(waitCount * 100 > ((3*10)*1000))
                    {
                        Log.e("AWSENDER", "CmdClient:: Get OnDeviceNotice for 30 seconds. Give up...it will hang here.");
                        break;
                    }
                }

                // signalAll must run under the lock that the waiter released in await.
                m_PrebufCotex.lock();
                try
                {
                    Log.v("AWSENDER", "CmdClient:: Signal the WaitPreBufDone() to exit");
                    m_PrebufCond.signalAll();
                } finally {
                    m_PrebufCotex.unlock();
                }
                break;
        }
        return (1);
    }

    /**
     * Under the pre-buffer lock: a playing or paused video moves to STOP, and the waiter is woken
     * so it stops waiting for a pre-buffer notice that will not come.
     */
    public synchronized
    int OnStopVideo(byte ucVTYPE, byte szURL[], byte STOP_INFO[])
    {
        Log.d("AWSENDER", String.format("CmdClient:: OnStopVideo %#2x %s %#2x %#2x %#2x %#2x", ucVTYPE, (new String(szURL)).trim(), STOP_INFO[0], STOP_INFO[1], STOP_INFO[2], STOP_INFO[3]));

        m_PrebufCotex.lock();
        try
        {
            if ((STATUS.STATUS_PLAY_VIDEO == m_Status) || (STATUS.STATUS_PAUSE_VIDEO == m_Status))
            {
                Log.v("AWSENDER", "CmdClient:: OnStopVide Change status to STATUS_STOP");
                m_Status = STATUS.STATUS_STOP;
            }
            m_PrebufCond.signalAll();
            ResetThreadPtr(m_PreBufThreadPtr);
        }
        finally
        {
            m_PrebufCotex.unlock();
        }
        return 1;	// Return always OK
    }

    /**
     * Stages 14 zero bytes in m_strAckData so HandleRetVal appends them to this event's ack,
     * giving a 24-byte ack.
     */
    public synchronized
    int OnRefreshScreen(byte[] Reserved)
    {
        Log.v("AWSENDER", "CmdClient:: OnRefreshScreen");

        m_strAckData.clear();
        byte[] bAry = new byte[14];
        m_strAckData.put(bAry, 0, 14);
        m_strAckData.limit(14);

        return (1);
    }

    /**
     * Default relay hook; -1 lies outside the range HandleRetVal acknowledges.
     */
    public int OnRelayCommand(byte[] pCmdData)
    {
        Log.v("AWSENDER", "CmdClient:: OnRelayCommand");
        //nothing...by default
        return(-1);
    }

    /**
     * Default keyboard hook; returns -1 so nothing is acknowledged for it here.
     */
    public int OnKeyboardCommand(byte[] pCmdData)
    {
        Log.v("AWSENDER","CmdClient:: OnKeyboardCommand");
        //default to return -1
        return(-1);
    }

    /**
     * Default mouse hook; returns -1 like the other input hooks.
     */
    public int OnMouseCommand(byte[] pCmdData)
    {
        Log.v("AWSENDER","CmdClient:: OnMouseCommand");
        //default to return -1
        return(-1);
    }

    /**
     * Hook for a parsed touch point; coordinates arrive as 0 to 65535.
     */
    public void OnTouchEvent(byte id, int x, int y, byte state)
    {
        Log.d("AWSENDER", String.format("CmdClient:: OnTouchEvent id:%d x:%d y:%d state:0x%02X",id, x, y, state));
    }

    /**
     * Default string-input hook; returns -1.
     */
    public int OnStringInput(byte[] pCmdData)
    {
        Log.v("AWSENDER", "CmdClient:: OnStringInput");
        //default to return -1
        return(-1);
    }

    /**
     * Hook for a forwarded message; the reply buffer it gets is what OnForwardMessageImpl
     * acknowledges afterwards.
     */
    public void OnForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage)
    {
        Log.d("AWSENDER", String.format("CmdClient:: OnForwardMessage id:%d size:%d reply:%d",nRecipientID, nSize, strReplyMessage.limit()));
    }

    /**
     * Called when writing an ack fails; the default only logs.
     */
    public void OnAckError(byte ucCmd, int nRetVal, Exception e)
    {
        Log.d("AWSENDER", String.format("CmdClient:: OnAckError %#2X %d %s", ucCmd, nRetVal, e));
    }

    /**
     * Builds and writes the ack for an event: the 8-byte prefix, ID = command + 1, the result
     * byte, then any bytes staged in m_strAckData. A write failure goes to OnAckError instead of
     * propagating.
     */
    protected void HandleRetVal(byte ucCmd, int nRetVal)
    {
        // Only values that fit into one byte are acknowledged
        if ((nRetVal < 0) || (nRetVal > 0xFF))
            return;

        // With 14 staged bytes the ack is 10 + 14 = 24 bytes; with none it is 10.
        ByteBuffer strAckData = ByteBuffer.allocate(10+m_strAckData.limit());
        m_EventAck.ID = (byte) (ucCmd + 1);
        m_EventAck.RET = (byte) nRetVal;
        strAckData.put(m_EventAck.sPrefix, 0, 8);
        strAckData.put(m_EventAck.ID);
        strAckData.put(m_EventAck.RET);
        strAckData.put(m_strAckData.array(), 0, m_strAckData.limit());
        Log.d("AWSENDER", String.format("CmdClient:: ==> HandleRetVal ack event %#2x %d %d", m_EventAck.ID,m_EventAck.RET, strAckData.limit()));

        // Clearing the staged count here keeps the next ack from repeating this one's extra bytes.
        m_strAckData.limit(0);
        strAckData.rewind();
        try
        {
            ProtocolBase.WriteSocket(m_Socket, strAckData);
        }
        catch (WPSException e)
        {
            OnAckError(m_EventAck.ID, nRetVal, e);
        }
        return;
    }


    /**
     * Reads the 4-byte body that follows the custom prefix and, when it reads ROLL, refreshes the
     * alive timer. It returns the count of bytes read, which is below 4 when the reply never
     * completed.
     */
    protected int OnCustCommand() throws WPSException
    {
        // Handle & bypass ROLL package
        ByteBuffer sROLL = ByteBuffer.allocate(4);
        int nLen = 0;
        // Emulate the timeout feature of select() to not read only part of the data.
        for (int i = 0; i < 50; i++) {
            try {
                nLen = (ProtocolBase.ReadSocket(m_Socket, sROLL));

                if (4 == nLen)
                    break;

                Log.d("AWSENDER", String.format("CmdClient:: OnCustCommand recv few bytes %d", nLen));
                TimeUnit.MILLISECONDS.sleep(30);
            }
            catch (Exception e) {
                throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
            }
        }
        if (4 != nLen) {
            Log.d("AWSENDER", String.format("CmdClient:: OnCustCommand not enough ROLL 4 bytes %d", nLen));
            return (nLen);
        }

        // Compares the four bytes as text against ROLL; any other body is logged and ignored.
        if ((new String(sROLL.array())).equals("ROLL"))
        {
            if(m_bLogAliveMsg)
                Log.v("AWSENDER", String.format("CmdClient:: <== Got ROLL"));
            OnDeviceAlive();
        } else
        {
            Log.v("AWSENDER", String.format("CmdClient:: OnCustCommand not ROLL"));
        }

        return (nLen);
    }

    /**
     * Runs the base class's close handling, then logs.
     */
    protected void OnConnectClose()
    {
        super.OnConnectClose();
        Log.w("AWSENDER", "CmdClient:: Command socket disconnected!");
    }

    /**
     * Runs OnConnectClose on its own thread and keeps it in m_pConnectCloseThread, so AliveThread
     * can trigger a close without running it on its own thread.
     */
    protected void OnConnectCloseThread(ThreadGroup group, String name){
        m_pConnectCloseThread = new Thread(group, name) {
            @Override
            public void run() {
                OnConnectClose();
            }
        };

        m_pConnectCloseThread.start();
    }

    /**
     * Stores the time of the latest ROLL; AliveThread compares against it.
     */
    protected void OnDeviceAlive()
    {
        m_nAliveTimer = System.currentTimeMillis();

        if (m_bLogAliveMsg)
            Log.d("AWSENDER", String.format("CmdClient:: OnDeviceAlive %d", m_nAliveTimer));
    }

    /**
     * Parses the 263-byte stop event: type, a skipped 2-byte length, a fixed 256-byte URL, then 4
     * stop bytes; pData must hold all 263.
     */
    protected int OnStopVideoImpl(byte[] pData)
    {
        Log.v("AWSENDER", "CmdClient:: OnStopVideoImpl");

        ByteBuffer buf = ByteBuffer.wrap(pData);
        byte ucVTYPE = buf.get();
        buf.getShort();
        short URL_LEN = 256;
        byte[] strURL = new byte[URL_LEN];
        buf.get(strURL, 0, URL_LEN);
        byte[] STOP_INFO = new byte[4];
        buf.get(STOP_INFO, 0, 4);

        return OnStopVideo(ucVTYPE, strURL, STOP_INFO);
    }

    /**
     * Passes the whole payload as the name, whose first 32 bytes hold it, and copies bytes 32 to
     * 63 as the value; pData must hold at least 64 bytes.
     */
    protected int OnChangeValueImpl(byte[] pData)
    {
        Log.v("AWSENDER", "CmdClient:: OnChangeValueImpl");

        ByteBuffer buf = ByteBuffer.allocate(32);
        buf.put(pData, 32, 32);
        return OnChangeValue(pData, buf.array());
    }

    /**
     * Reads the recipient and size ints, passes the body from offset 32 to the hook, then writes a
     * 16-byte header with the reply's limit at offset 0 and sends it with FORWARD_ACK. It returns
     * -1, which HandleRetVal would skip, because the ack is already sent here.
     */
    protected int OnForwardMessageImpl(byte[] pData)
    {
        Log.v("AWSENDER", "CmdClient:: OnForwardMessageImpl");

        ByteBuffer buf = ByteBuffer.wrap(pData);
        int nRecipientID = buf.getInt();
        int nSize = buf.getInt();
        ByteBuffer strReplyMessage = ByteBuffer.allocate(16);

        Log.d("AWSENDER", String.format("CmdClient:: OnForwardMessageImpl id:%d size:%d",nRecipientID, nSize));
        byte[] subBuf = Arrays.copyOfRange(pData, 32, pData.length);
        OnForwardMessage(nRecipientID, nSize, subBuf, strReplyMessage);

        ByteBuffer strHeader = ByteBuffer.allocate(16);
        nSize = strReplyMessage.limit();
        strHeader.putInt(nSize);
        strHeader.rewind();

        strReplyMessage.rewind();
        strReplyMessage.put(strHeader);

        AckCommand(FORWARD_ACK, "OnForwardMessage", strReplyMessage.array());
        return (-1);
    }

    /**
     * Masking with 0xffff reads the coordinates as unsigned, so a short of -1 becomes 65535; the
     * state byte follows them.
     */
    protected int OnTouchEventImpl(byte[] pData)
    {
        Log.v("AWSENDER", "CmdClient:: OnTouchEventImpl");

        ByteBuffer buf = ByteBuffer.wrap(pData);
        byte id = buf.get();
        int x = buf.getShort() & 0xffff;
        int y = buf.getShort() & 0xffff;
        OnTouchEvent(id, x, y, buf.get());
        return (-1);
    }

    /**
     * Keep-alive loop: every ~900 ms it checks the ROLL timeout, and at least 3 seconds apart it
     * writes the ROCK message through a selector. It ends when m_bKeepThread turns false, on a
     * timeout, or on a select or write failure.
     */
    protected void AliveThread(ThreadGroup group, String name)
    {
        new Thread(group, name) {
            @Override
            public void run() {

                Log.v("AWSENDER", "CmdClient:: AliveThread begin");

                // Send ROCK to keep connection alive
                ByteBuffer szRock = ByteBuffer.wrap(new String("wppaliveROCK").getBytes());
                long nRockTimer = 0;
                boolean bFinish = false;

                Selector selector = null;
                try {
                    selector = Selector.open();
                    // Registering for write readiness lets select report when the socket can take
                    // the ROCK bytes; if this fails m_bKeepThread is cleared and the loop never
                    // runs.
                    m_Socket.register(selector, SelectionKey.OP_WRITE);
                }
                catch (Exception e) {
                    Log.e("AWSENDER", "CmdClient:: ", e);
                    m_bKeepThread = false;
                }

                while (m_bKeepThread) {

                    int i = 0;
                    // Sleeps 30 × 30 ms, about 900 ms, between checks but leaves early once
                    // m_bKeepThread turns false.
                    for (; (i < 30); i++) {
                        try {
                            TimeUnit.MILLISECONDS.sleep(30);
                        }
                        catch (InterruptedException e) {
                            Log.e("AWSENDER", "CmdClient:: ", e);
                        }

                        if (!m_bKeepThread)
                        { break; }
                    }

                    //Check for No UDP identifier---------------------------------------(Start)
                    if ((System.currentTimeMillis() - m_nAliveTimer) > (m_nRnRTimeout * 1000)) {
                        // With the default 20-second limit, no ROLL for more than 20000 ms stops
                        // the loop, records CMD_ROLL_TIMEOUT and starts the close on a separate
                        // thread.
                        Log.w("AWSENDER", "CmdClient:: AliveThread Got NO UDP(Rock&Roll) identifier for " + m_nRnRTimeout * 1000 +  "ms. Give up and disconnect.");

                        m_bKeepThread = false;				//Shutdown the main thread looping
                        SET_ERR(Error.CMD_ROLL_TIMEOUT);
                        ResetThreadPtr(m_pConnectCloseThread);
                        OnConnectCloseThread(null, "OnConnectCloseThread");
                        break;
                    }

                    //Send Rock identifier---------------------------------------(Start)
                    if ((System.currentTimeMillis() - nRockTimer) >= 3000) {
                        // nRockTimer starts at 0, so the first pass sends at once; a select
                        // failure ends the thread.
                        try
                        { selector.select(30); }
                        catch (IOException e)
                        {
                            Log.w("AWSENDER", "CmdClient:: ", e);
                            break;
                        }

                        Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                        while (it.hasNext()) {

                            SelectionKey selKey = it.next();
                            it.remove();

                            try {
                                if (selKey.isValid() && selKey.isWritable()) {
                                    SocketChannel sChannel = (SocketChannel) selKey.channel();
                                    szRock.rewind();
                                    sChannel.write(szRock);
                                }
                            }
                            catch (IOException e) {
                                selKey.cancel();
                                Log.w("AWSENDER", e);
                                bFinish = true;
                                break;
                            }
                        }

                        if (true == bFinish)
                            break;

                        // The timer moves only after a successful pass, so a send that never found
                        // the socket writable is tried again on the next check.
                        nRockTimer = System.currentTimeMillis();
                        if (m_bLogAliveMsg)
                            Log.d("AWSENDER", String.format("CmdClient:: ==> Send ROCK %d", nRockTimer));
                    }
                }

                Log.v("AWSENDER", "CmdClient:: AliveThread end");
            }
        }.start();
    }

    /**
     * Empty hook for subclasses.
     */
    protected void SignalPreBufDone()
    {}

    /**
     * Starts a thread that holds m_PrebufCotex, marks itself ready and waiting, and waits up to 30
     * seconds for a signal from OnDeviceNotice or OnStopVideo. With bMuteControl it then sets
     * m_bMute to false and calls MuteUnmuteVolume, which sends SetVideoVol(-1) during video
     * playback and leaves m_bMute true.
     */
    protected void WaitPreBufDone(ThreadGroup group, String name, final int nCount, final boolean bMuteControl)
    {
        m_PreBufThreadPtr = new Thread(group, name) {
            @Override
            public void run() {

                m_PrebufCotex.lock();
                try {
                    int count = nCount;
                    m_bFuncPending = true;
                    m_bThreadInited = true;

                    if (IsPreBufDoneNotice()) {
                    }

                    m_bPrebufWaiting = true;
                    Log.v("AWSENDER", "CmdClient:: Enter Prebuf Waiting State...");
                    try {
                        boolean bRet = false;
                        // await releases the lock while waiting, which is what lets OnDeviceNotice
                        // and OnStopVideo take it to signal; false means the 30 seconds ran out.
                        bRet = m_PrebufCond.await(30000, TimeUnit.MILLISECONDS);	// STOPVIDEO use it too. No more prebuf after STOPVIDEO.
                        if(bRet)
                        {
                            Log.v("AWSENDER", "CmdClient:: Get Prebuf Done notification (signal)");
                        }
                        else
                        {
                            Log.e("AWSENDER", String.format("CmdClient:: Get NO Prebuf Done notification (signal) for 30 seconds"));
                        }

                    } catch (InterruptedException e) {
                        Log.e("AWSENDER", "CmdClient:: ", e);
                    }
                    m_bPrebufWaiting = false;
                    Log.v("AWSENDER", "CmdClient:: Exit Prebuf Waiting State...");

                    m_bFuncPending = false;

                    if (bMuteControl) {
                        m_bMute = false;
                        try {
                            MuteUnmuteVolume();
                        }
                        catch (WPSException e) {
                            Log.e("AWSENDER", "CmdClient:: ", e);
                        }
                    }

                } finally {
                    m_PrebufCotex.unlock();
                }
                return;
            }
        };

        m_PreBufThreadPtr.start();
    }

    /**
     * Replaces any earlier waiter, starts a new one and polls every 15 ms, up to 400 times or
     * about 6 seconds, until the thread reports that it holds the lock.
     */
    protected void InitPreBufThread(int nCount, boolean bMuteControl) throws WPSException
    {
        ResetThreadPtr(m_PreBufThreadPtr);
        m_bThreadInited = false;
        WaitPreBufDone(null, "WaitPreBufDone", nCount, bMuteControl);

        try
        {
            int i = 0;
            for (; (i < (200 * 2)) && !m_bThreadInited; i++)
            {
                TimeUnit.MILLISECONDS.sleep(15);
            }
        }
        catch (Exception e) {
            throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
        }
    }

    /**
     * Overrides the tracked status directly, without any request.
     */
    public void SetStatus(STATUS Status)
    {
        m_Status = Status;
    }

    /**
     * Seconds without ROLL before AliveThread disconnects.
     */
    public void SetRnRTimeout(int nTimeout)
    {
        m_nRnRTimeout = nTimeout;
    }

    /**
     * The feature checks below compare the version stored by ConnectToDeviceThruIP; before that
     * call it is 0 and every check is false.
     */
    public boolean IsStartPlayAckImage()
    {
        return(m_usProtocolVersion >= 0x111);
    }

    public boolean IsPlayAudio()
    {
        return(m_usProtocolVersion >= 0x112);
    }

    public boolean IsPlayAudioDualMode()
    {
        return(m_usProtocolVersion >= 0x113);
    }

    /**
     * Versions 0x115 and 0x116 have the feature regardless of flags; from 0x117 on it depends on
     * bit 0x1 of the first flag byte.
     */
    public boolean IsPreBufDoneNotice()
    {
        return(((m_usProtocolVersion >= 0x115) && (m_usProtocolVersion < 0x117)) || ((m_usProtocolVersion >= 0x117) && ((m_ucFuncBitFlag & 0x1) > 0)) );
    }

    public boolean IsGetVideoPos()
    {
        return(((m_usProtocolVersion >= 0x115) && (m_usProtocolVersion < 0x117)) || ((m_usProtocolVersion >= 0x117) && ((m_ucFuncBitFlag & 0x2) > 0)) );
    }

    public boolean IsGetVideoDuration()
    {
        return(((m_usProtocolVersion >= 0x116) && (m_usProtocolVersion < 0x117)) || ((m_usProtocolVersion >= 0x117) && ((m_ucFuncBitFlag & 0x4) > 0)) );
    }

    /**
     * Frame-buffer support depends only on bit 0x8, and only from version 0x117.
     */
    public boolean IsFrameBufferChangeable()
    {
        return((m_usProtocolVersion >= 0x117) && ((m_ucFuncBitFlag & 0x8) > 0));
    }

    public boolean IsRemoteDesktop()
    {
        return((m_usProtocolVersion >= 0x117) && ((m_ucFuncBitFlag & 0x10) > 0));
    }

    public boolean IsAudioProjection()
    {
        return((m_usProtocolVersion >= 0x117) && ((m_ucFuncBitFlag & 0x20) > 0));
    }

    public boolean IsH264Decoder()
    {
        return((m_usProtocolVersion >= 0x117) && ((m_ucFuncBitFlag & 0x40) > 0));
    }

    /**
     * The byte is sign-extended before masking, but bit 7 survives: a flag of 0x81 becomes
     * 0xFFFFFF81 and masks to 0x80, which is greater than 0.
     */
    public boolean IsExtendIbBuf()
    {
        return ((m_usProtocolVersion >= 0x117) && ((m_ucFuncBitFlag & 0x80) > 0));
    }

    public boolean IsIgnoreSetFbReply()
    {
        return ((m_usProtocolVersion >= 0x119));
    }

    /**
     * From version 0x119 it also requires bit 0x2 of the second flag byte to be clear; the mask
     * result is 0 or 2, so "<= 0" means clear. Older versions depend only on
     * IsFrameBufferChangeable.
     */
    public boolean IsHardwareScaler()
    {
        return ((m_usProtocolVersion >= 0x119) ? IsFrameBufferChangeable() && ((m_ucFuncBitFlag2 & 0x2) <= 0) : IsFrameBufferChangeable());
    }

    public boolean IsIbHandshake()
    {
        return((m_usProtocolVersion >= 0x11A));
    }

    public boolean IsSetPreBufTime()
    {
        return((m_usProtocolVersion >= 0x11B));
    }

    public boolean IsGetKey()
    {
        return((m_usProtocolVersion >= 0x11C));
    }

    public boolean IsChangePreBufTime()
    {
        return((m_usProtocolVersion >= 0x11E));
    }

    public boolean IsForwardMessage()
    {
        return((m_usProtocolVersion >= 0x11F));
    }

    public boolean IsLoginEx()
    {
        return((m_usProtocolVersion >= 0x123));
    }

    public boolean IsH264Preferred()
    {
        return(((m_usProtocolVersion >= 0x117) && ((m_ucFuncBitFlag2 & 0x10) > 0)));
    }

    public boolean IsPausePlayOk()
    {
        return(m_usProtocolVersion >= 0x124);
    }

    public boolean IsRePlaySplitOk()
    {
        return(m_usProtocolVersion >= 0x125);
    }

    public boolean IsFullscreenJPEG()
    {
        return(((m_usProtocolVersion >= 0x117) && ((m_ucFuncBitFlag2 & 0x20) > 0)));
    }

    public boolean IsDisableCursor()
    {
        return(((m_usProtocolVersion >= 0x117) && ((m_ucFuncBitFlag2 & 0x40) > 0)));
    }

    public boolean IsRotation()
    {
        return(((m_usProtocolVersion >= 0x117) && ((m_ucFuncBitFlag2 & 0x80) > 0)));
    }

    public boolean IsReuseIbConn()
    {
        return(m_usProtocolVersion >= 0x126);
    }

    public boolean IsTouchPointInput()
    {
        return(m_usProtocolVersion >= 0x127);
    }

    /**
     * Gate used by SendTouchEvent, SendMouseEvent, SendInputEvent and SetPenAttribute before they
     * build a frame.
     */
    public boolean IsSendInputEvent()
    {
        return(m_usProtocolVersion >= 0x12A);
    }

    public boolean IsGetSenderCount()
    {
        return((m_usProtocolVersion >= 0x128));
    }

    /**
     * Requires input-event support and bit 0x1 of the third flag byte.
     */
    public boolean IsInputInjectionEnabled()
    {
        return((IsSendInputEvent()) && ((m_ucFuncBitFlag3 & 0x1) > 0));
    }
}
