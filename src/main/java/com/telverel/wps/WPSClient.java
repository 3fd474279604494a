/*
 * Streams captured screen images, image buffers or image files to a remote display device, and
 * handles discovery, login, volume and video-file control for it. Two helper clients do the
 * network work: m_CmdClient carries commands and replies, and m_IBClient sends the image data on a
 * second connection; the constructor registers this object to receive events from both. LoginImpl
 * opens the command connection, reads the device announcement and capabilities into m_DevAnnounce
 * and m_DeviceCap. StartPlayImageImpl then picks an image format, starts playback on the command
 * channel, negotiates the frame buffer, opens the image connection and starts sending. GetStatus
 * merges the states of both clients, and the stop and logout paths clear the cached frame-buffer
 * settings so the next start sends them again.
 */
package com.telverel.wps;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.telverel.util.FbJni;
import com.telverel.util.VirtualFBImpl;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Error codes are kept in m_nErrorCode, inherited from AWErrorHandler; most methods finish with
 * RETURN(...) and also throw WPSException on protocol failures.
 */
public class WPSClient extends AWErrorHandler {
	/**
	 * Filled by ConnectToDeviceThruIP during login; later code reads its login-code flag, model
	 * filter bytes, data port and video port from it.
	 */
	public DevAnnounceType m_DevAnnounce = new DevAnnounceType();

	/**
	 * Values for m_ColorFormat; any value other than CF_DEFAULT is cast to a byte and sent to the
	 * device as the bits per pixel, so CF_16BPP_565 requests 16 bpp.
	 */
	public static int CF_DEFAULT = 0;
	public static int CF_16BPP_0555 = 15;
	public static int CF_16BPP_565 = 16;

	protected boolean m_b32BppAlpha = false;
	protected View m_hCapWnd;
	protected int m_nCapScr = 0;
	/**
	 * Screen index used by the previous start; StartPlayImageImpl closes the image connection when
	 * it differs from m_nCapScr.
	 */
	protected int m_nPrevCapScr = m_nCapScr;
	/**
	 * Split value of the last successful start. The value -128 is the case that allows the
	 * hardware scaler path and H.264; any other value forces LZO when the device decodes it.
	 */
	protected byte m_ucSplit;
	/**
	 * Bits per pixel derived in ChangeFrameBuffer and then overwritten by the value the device
	 * grants.
	 */
	protected byte m_ucActualBpp;
	/**
	 * Also read by GetImageCoding while an image session is playing or paused.
	 */
	protected IBClient.IB_FORMAT m_SelectFmt; // m_SelectFmt 為上次未被改變
												// 可與某些狀態一同參照
	protected InetAddress m_addrDevice;
	protected InetAddress m_addrClient;
	protected String m_strVideoFile = "";
	/**
	 * Fixed 1024-byte buffers; Logout clears m_strStreamURL and zeroes its first byte, while
	 * mmshURL and httpURL replace m_strURL with a new wrapped buffer.
	 */
	protected ByteBuffer m_strStreamURL;
	protected ByteBuffer m_strURL;
	protected boolean m_bVideoRepeat = false;
	protected boolean m_bFuncPending = false;
	/**
	 * Set by REUSE_RET to the object whose error code was copied last.
	 */
	protected AWErrorHandler m_pReuseObject;
	/**
	 * True only while OnStartPlayImage runs a device-requested start; StartPlayImageImpl then
	 * skips the NCC check and the stop on split change.
	 */
	protected boolean m_bConferenceControl = false;
	/**
	 * Rebuilt on every DeviceDiscover call; keyed by IP address, so when two announcements share
	 * an address the later one stays.
	 */
	protected HashMap<InetAddress, DevAnnounceType> m_mapDevCache = new HashMap<InetAddress, DevAnnounceType>();
	protected DeviceCapType m_DeviceCap = new DeviceCapType();
	/**
	 * Values for m_ImageCoding; PreferH264 and StartPlayImageImpl compare against IC_DEFAULT,
	 * IC_H264 and IC_LZO.
	 */
	public static int IC_DEFAULT = 0;
	public static int IC_LZO = 2;
	public static int IC_JPEG = 4;
	public static int IC_H264 = 7;
	/**
	 * m_fResizeFactor starts equal to the enlarge factor and is recomputed by ChangeFrameBuffer
	 * after each frame-buffer negotiation.
	 */
	protected int m_nEnlargeFactor = 1;
	protected float m_fResizeFactor = m_nEnlargeFactor;
	protected int m_RotateDegree = 0;
	protected IBClient.TRI_BOOL m_tbMaintainAspectRatio = IBClient.TRI_BOOL.INDETERMINATE;
	/**
	 * A size of 0 makes StartPlayImageImpl use the non-acknowledged start command and is passed as
	 * the last OpenConnect flag.
	 */
	protected int m_nIbQueueSize = 4;
	protected int m_nMediaProgress = 0;
	protected boolean m_bBitBltCap = false;
	protected String m_strFileName = "";
	protected int m_ColorFormat = CF_DEFAULT;
	protected boolean m_bHardwareScaler = true;
	protected int m_nHardScalerQuality = 1;
	protected boolean m_bAutoConfig = false;
	protected int m_ImageCoding = IC_DEFAULT;
	/**
	 * Static, so once any instance finds a working video port, FindVideoPort skips the search for
	 * all instances.
	 */
	public static boolean s_bVideoPortFound = false;
	/**
	 * Offsets are added on both sides of the window, so each counts twice in the requested width
	 * or height.
	 */
	protected int m_nDeOverscanWidth = 0;
	protected int m_nDeOverscanHeight = 0;
	protected short m_usPreBufTime = 0;
	protected boolean m_bDemandScaler = !false;
	protected int m_ScreenWidth = 0;
	protected int m_ScreenHeight = 0;

	/**
	 * Last width, height, bpp and color space sent on the non-scaler path; a matching request is
	 * skipped, and every stop resets these to 0 so the next start sends again.
	 */
	protected short m_LastSetW = 0;
	protected short m_LastSetH = 0;
	protected short m_LastSetBpp = 0;
	protected short m_LastSetCs = 0;
	protected boolean m_bAlwaysCheckNCC = false;

	/**
	 * A zero in either dimension disables that limit in ChangeFrameBuffer.
	 */
	protected int m_nMaxResWidth = 0;
	protected int m_nMaxResHeight = 0;
	protected int m_nMinResWidth = 0;
	protected int m_nMinResHeight = 0;
	/**
	 * Command channel; its connection state decides whether GetStatus reports disconnected.
	 */
	public CmdClientAdaptor m_CmdClient = new CmdClientAdaptor();
	protected IBClientAdaptor m_IBClient = new IBClientAdaptor();
	
	/**
	 * Tells StopTheOthers which kind of transmission the caller is starting, so that kind is not
	 * stopped.
	 */
	protected enum IAM {
		IMAGE_BLOCK, FILE_STREAM, SCREEN_STREAM, NONE
	}

	/**
	 * Derived on each call by GetStatus from the states of both helper clients, not stored.
	 */
	public enum STATUS {
		STATUS_STOP, STATUS_PLAY_IMAGE, STATUS_PAUSE_IMAGE, STATUS_PLAY_FILE_STREAM, STATUS_PAUSE_FILE_STREAM, STATUS_PLAY_SCREEN_STREAM, STATUS_DISCONNECTED, STATUS_NONE
	};

	public WPSClient() throws WPSException {
		try {
			// Both helper clients get this object as their event receiver before any connection
			// opens, so the On... handlers below can fire as soon as a connection exists.
			m_CmdClient.SetEventUser(this);
			m_IBClient.SetEventUser(this); // IbClient Callback
			m_addrDevice = InetAddress.getByName("0.0.0.0");
			// Starts at 16 bpp so ChangeFrameBuffer has a value before the first GetDeviceCap
			// reply arrives.
			m_DeviceCap.CUR_DISP_BPP = 16;
			m_strStreamURL = ByteBuffer.allocate(1024);
			m_strURL = ByteBuffer.allocate(1024);
		} catch (UnknownHostException e) {
			Log.e("AWSENDER", "WPSClient:: ", e);
			// An address literal should not fail to resolve, but the checked exception is still
			// wrapped into a WPSException.
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}
	}

	public int Release() {
		return 0;
	}

	// 沿用另一物件的錯誤碼並傳回
	public int REUSE_RET(AWErrorHandler objref) {
		// Besides copying the code, this stores the source object, so callers can return a helper
		// client's result as their own.
		m_nErrorCode = objref.GetErrorCode();
		m_pReuseObject = objref;
		return m_nErrorCode;
	}

	public void NoticeKeyToIb(CmdClient Cmd, SocketChannel sockIb) throws WPSException {
		// Builds a 32-byte message: bytes 0 to 7 hold the ASCII prefix, bytes 8 to 11 hold the
		// 4-byte key from the command channel, and bytes 12 to 31 stay zero. Only the backing
		// arrays are written, so the buffer position stays at 0 for WriteSocket. Nothing is sent
		// when GetKey returns a negative value.
		Log.v("AWSENDER", "WPSClient:: NoticKeyToIb");
		ByteBuffer sKey = ByteBuffer.allocate(4);
		ByteBuffer SenderId = ByteBuffer.allocate(32);

		if (Cmd.GetKey(sKey) >= 0) {
			System.arraycopy(sKey.array(), 0, SenderId.array(), 8, 4);

			String str = new String("SenderId");
			byte[] sPrefix;

			sPrefix = str.getBytes();

			System.arraycopy(sPrefix, 0, SenderId.array(), 0, 8);
			ProtocolBase.WriteSocket(sockIb, SenderId);
		}
	}

	public boolean CanIEncodeJpeg() {
		return true;
	}

	public boolean CanIEncodeH264() {
		// Follows the process-wide Global.bUseH264 flag, which StartPlayImageImpl clears when it
		// falls back to JPEG.
		boolean bRet = false;

		if (Global.bUseH264)
			bRet = true;

		return bRet;
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// API for CmdClient
	//
	// ////////////////////////////////////////////////////////////////////////////

	public int DeviceDiscover(Vector<DevAnnounceType> vecDevAnnounce,
			boolean bCancelDiscover, boolean bOneDevOnly, short usPortBegin, short usPortEnd) throws WPSException {
		// Clears both the caller's vector and the cache before discovery, so neither keeps results
		// from an earlier run; 5 is passed as the timeout argument.
		Log.d("AWSENDER", String.format("WPSClient:: DeviceDiscover %s", bOneDevOnly));
		vecDevAnnounce.clear();
		m_mapDevCache.clear();

		
		m_CmdClient.DeviceDiscover( vecDevAnnounce, bCancelDiscover,
				 bOneDevOnly, usPortBegin,  usPortEnd, 5);
		
		for (int i = 0; i < vecDevAnnounce.size(); i++) {
			m_mapDevCache.put(vecDevAnnounce.elementAt(i).IP_Address,
					vecDevAnnounce.elementAt(i));
		}
		return RETURN(0);
	}

	// 透過 3268 / 389 port 跟裝置取得DevAnnounce
	public int GetDevAnnounceThruIP(InetAddress addrDevice,
			DevAnnounceType DevAnnounce, int nTimeout) throws WPSException {

		// Reuses the open command connection only when it is already connected to the same device;
		// otherwise a temporary client is opened on ports 3268 and 389 and closed on both the
		// success and the failure path, leaving the main connection untouched.
		if (m_CmdClient.IsConnected()
				&& (addrDevice.equals(m_addrDevice)  ) ) {
			m_CmdClient.ConnectToDeviceThruIP( DevAnnounce );
		} else {
			Vector<Short> vecWPPPort = new Vector<>();

			vecWPPPort.addElement((short) 3268);
			vecWPPPort.addElement((short) 389);

			CmdClient tmpCmdClient = new CmdClient();

			tmpCmdClient.OpenConnect(addrDevice, vecWPPPort, nTimeout);

			try {
				tmpCmdClient.ConnectToDeviceThruIP( DevAnnounce );
			} catch (WPSException e) {
				tmpCmdClient.CloseConnect();
				throw e;
			}

			tmpCmdClient.CloseConnect();
		}
		return RETURN(0);
	}

	public int Login(InetAddress addrDevice,
			String szUserName, String szPwd, int os,
			int app, int poin, boolean bAutoConfig) throws WPSException {
		return LoginImpl(false, addrDevice,
				szUserName, szPwd, os, app, poin, bAutoConfig);
	}

	/**
	 * Logs in under the fixed user name supervisor; the password is checked by a separate
	 * supervisor command before the normal login.
	 */
	private int SupervisorLogin(InetAddress addrDevice,
			String szPwd, int os,
			int app, int poin, boolean bAutoConfig) throws WPSException {
		return LoginImpl(true, addrDevice,
				"supervisor", szPwd, os, app, poin, bAutoConfig);
	}

	/**
	 * bNewLogin becomes true only when this call opens the command connection. When already
	 * connected to the same device, the method returns 0 without sending credentials again,
	 * refreshing capabilities or applying auto-config. m_addrDevice is set only after a full new
	 * login succeeds.
	 */
	protected synchronized int LoginImpl(boolean bSupervisor, InetAddress addrDevice,
			String szUserName, String szPwd, int os, int app, int poin,
			boolean bAutoConfig) throws WPSException {
		Log.d("AWSENDER", String.format("WPSClient:: LoginImpl %s %s %s %d %d %d", bSupervisor, addrDevice, szUserName,
				os, app, poin));
		boolean bNewLogin = false;

		// Switching devices stops image playback and closes the command connection first, so the
		// status check below sees a disconnected client.
		if (!m_addrDevice.equals(addrDevice)) {
			Logout();
		}

		if (STATUS.STATUS_DISCONNECTED == GetStatus()) {
			Vector<Short> vecWPPPort = new Vector<>();

			vecWPPPort
					.addElement((short) 3268);
			vecWPPPort.addElement((short) 389);
			m_CmdClient.OpenConnect(addrDevice, vecWPPPort,
					10);

			// Records the local interface address used to reach the device, right after the
			// connection opens.
			m_addrClient = m_CmdClient.m_Socket.socket().getLocalAddress();

			try {
				m_CmdClient.ConnectToDeviceThruIP( m_DevAnnounce );

				bNewLogin = true;
			} catch (WPSException e) {
				// The connection opened in this call is closed before the exception leaves, so a
				// failed announcement read does not leave a half-open session.
				m_CmdClient.CloseConnect();
				throw e;
			}
		}

		Log.d(
						"AWSENDER",
						String.format("WPSClient:: Device Protocol Version %#2x %#2x",
								m_DevAnnounce.Protocol_Version[0],
								m_DevAnnounce.Protocol_Version[1]));

		String szLoginCode = new String();

		if (bSupervisor) {
			try {
				int nRet = m_CmdClient.SupervisorLogin(szPwd);

				// A reply of 0 is reported as a login error that carries the user name and
				// password, and 255 as a separate error with the user name only; both close a
				// connection opened by this call.
				if (0 == nRet || 255 == nRet) {
					if (bNewLogin)
						m_CmdClient.CloseConnect();
				}

				if (0 == nRet) {
					throw new WPSException(-6528301, szUserName,
							szPwd, null);
				} else if (255 == nRet) {
					throw new WPSException(-6528317,
							szUserName, null, null);
				}
                
				szLoginCode =  "5885" ;
			} catch (WPSException e) {
				// Any failure of the supervisor check also closes a connection opened in this call
				// before rethrowing.
				if (!bNewLogin)
					throw e;
				else {
					m_CmdClient.CloseConnect();
					throw e;
				}
			}
		}
		else
		{
			// When the device announces that login codes are disabled, a fixed code is sent
			// instead of the caller's password.
			if (1 == m_DevAnnounce.Disable_Login_Code)
				szLoginCode = "5885" ;
			else
				szLoginCode = szPwd;
		}
		
		int nRet ;
		if(!bNewLogin)
			nRet=RETURN(0);
		else
		{	
			try {
				// The extended login also sends the os, app and poin values, and is used only when
				// the command client reports support for it.
				if (m_CmdClient.IsLoginEx())
					nRet =  m_CmdClient.LoginEx(szUserName, szLoginCode,
							os, app, poin);
				else
					nRet =  m_CmdClient.Login(szUserName, szLoginCode);

				if (0 == nRet || 255 == nRet) {
					if (bNewLogin)
						m_CmdClient.CloseConnect();
				}

				if (0 == nRet) {
					throw new WPSException(-6528301, szUserName,
							szPwd, null);
				} else if (255 == nRet) {
						throw new WPSException(-6528317,
								szUserName, null, null);
				}
			} catch (WPSException e) {
				if (bNewLogin) {
					m_CmdClient.CloseConnect();
					throw e;
				} else
					throw e;
			}
			
			
			// Capabilities are read into a fresh object so no field from a previous device
			// remains.
			m_DeviceCap = new DeviceCapType();
			m_CmdClient.GetDeviceCap( m_DeviceCap );
			// The image buffer is 3 MiB (3 * 1024 * 1024) when the device supports extended
			// buffers, otherwise 1.5 MiB.
			if (true==m_CmdClient.IsExtendIbBuf() )
				m_IBClient.SetIbBufSize(3145728);
			else
				m_IBClient.SetIbBufSize(1572864);
				
			m_addrDevice = addrDevice;

			if (bAutoConfig)
				AutoConfig();
			m_bAutoConfig = bAutoConfig;
			nRet=RETURN(0);
		}		
		
		return nRet;
	}

	protected void AutoConfig() {
		// The first two bytes of Model_Filter are read as one big-endian short, so bytes {1, 1}
		// give 257. Either that value or Model_Config equal to 1 selects 30 fps with rect distance
		// 128; every other device gets 50 fps with distance 32.
		ByteBuffer bb = ByteBuffer.wrap(m_DevAnnounce.Model_Filter);

		if (1 == m_DevAnnounce.Model_Config
				|| 257 == bb.getShort()) {
			SetMaxFPS(30);
			SetRectDist(128);
		} else {
			SetMaxFPS(50);
			SetRectDist(32);
		}
	}

	// === Conference Control Related
	// ====================================================================
	public void SetIgnoreNCC(boolean bIgnoreNCC) {
		m_CmdClient.SetIgnoreNCC(bIgnoreNCC);
	}

	public boolean GetIgnoreNCC() {
		return m_CmdClient.m_bIgnoreNCC;
	}

	public synchronized int GetDeviceStatus(byte[] DEV_STATUS)
			throws WPSException {

		return m_CmdClient.GetDeviceStatus(DEV_STATUS);
	}

	public synchronized int GetSenderCount() throws WPSException {
		if (!m_CmdClient.IsGetSenderCount()) {
			throw new WPSException(Error.COMM_PROTO_TOO_OLD, "GetSenderCount",
					null, null);
		}
		return m_CmdClient.GetSenderCount();
	}

	/**
	 * The size comes from the buffer's limit and the bytes from its whole backing array, so the
	 * message starts at array index 0 whatever the position is; the buffer must be array-backed.
	 */
	public synchronized int ForwardMessage(int nRecipientID,
			ByteBuffer strSendMessage, ByteBuffer strReplyMessage)
			throws WPSException {
		return ForwardMessage(nRecipientID, strSendMessage.limit(),
				strSendMessage.array(), strReplyMessage);
	}

	public synchronized int ForwardMessage(int nRecipientID, int nSize,
			byte[] sSendMessage, ByteBuffer strReplyMessage)
			throws WPSException {
		// Devices whose protocol lacks message forwarding are rejected, and the protocol version
		// number is put into the error.
		if (!m_CmdClient.IsForwardMessage()) {
			throw new WPSException(Error.COMM_PROTO_TOO_OLD,
					(int) m_CmdClient.m_usProtocolVersion + "", null, null);
		}
		return m_CmdClient.ForwardMessage(nRecipientID, nSize, sSendMessage,
				strReplyMessage);
	}

	public synchronized int GetValue(String sName, ByteBuffer strValue,
			int nTimeout) throws WPSException {
		// The name is encoded with the platform default charset before being sent.
		ByteBuffer bufName = ByteBuffer.wrap(sName.getBytes());
		return m_CmdClient.GetValue(bufName, strValue, nTimeout);
	}

	public synchronized int ChangeValue(String sName, ByteBuffer sValue,
			int nTimeout) throws WPSException {
		ByteBuffer bufName = ByteBuffer.wrap(sName.getBytes());
		// A result of 0 is treated as a rejected change; the error carries the name and a hex dump
		// of the value made by PrintHex with length 32.
		int RET = m_CmdClient.ChangeValue(bufName, sValue, nTimeout);

		if (RET == 0) {
			throw new WPSException(Error.WPS_CHANGE_VALUE, sName,
					CmdClient.PrintHex(sValue.array(), 32), null);
		}
		return RET;
	}

	// ===================================================
	// Video Streaming
	// ===================================================

	public void SetPlayImage(View hCapWnd, boolean b32BppAlpha,
			boolean bCursorMode, int nEnlargeFactor,
			IBClient.TRI_BOOL tbMaintainAspectRatio, int nIbQueueSize,
			boolean bBitBltCap, boolean bCapLayer, int nRectDist,
			int ColorFormat, boolean bHardwareScaler, int nHardScalerQuality,
			int nMaxFrameTime, int nMaxFPS, int nJpegQuality, int nCapScr,
			int ImageCoding, int nDeOverscanWidth, int nDeOverscanHeight,
			short usPreBufTime, int rotateDegree) {
		// Applies each setting through its own setter in this order. SetPreBufTime runs after
		// SetIbQueueSize and overwrites the image client's queue size, while m_nIbQueueSize keeps
		// the requested value.
		SetWindowCapture(hCapWnd, bBitBltCap);
		Set32BppAlpha(b32BppAlpha);
		SetCursorMode(bCursorMode);
		SetEnlargeFactor(nEnlargeFactor);
		SetAspectRatio(tbMaintainAspectRatio);
		SetIbQueueSize(nIbQueueSize);
		SetCapLayer(bCapLayer);
		SetRectDist(nRectDist);
		Set16BitFormat(ColorFormat);
		SetImageScaler(bHardwareScaler);
		SetHardScalerQuality(nHardScalerQuality);
		SetMaxFrameTime(nMaxFrameTime);
		SetMaxFPS(nMaxFPS);
		SetJpegQuality(nJpegQuality);
		SetScreenCapture(nCapScr);
		SetImageCoding(ImageCoding);
		SetDeOverscanOffset(nDeOverscanWidth, nDeOverscanHeight);
		SetPreBufTime(usPreBufTime);
		SetRotateDegree(rotateDegree);
	}

	public void SetWindowCapture(View hCapWnd, boolean bBitBltCap) {
		Log.d("AWSENDER", String.format("WPSClient:: SetWindowCapture %s %s", hCapWnd, bBitBltCap));
		m_hCapWnd = hCapWnd;
		m_bBitBltCap = bBitBltCap;
	}

	public void Set32BppAlpha(boolean b32BppAlpha) {
		Log.d("AWSENDER", String.format("WPSClient:: Set32BppAlpha %s", b32BppAlpha));
		m_b32BppAlpha = b32BppAlpha;
	}

	public void SetCursorMode(boolean bCursorMode) {
		// Only logs; the cursor mode is not stored or forwarded.
		Log.d("AWSENDER", String.format("WPSClient:: SetCursorMode %s", bCursorMode));
	}

	public void SetEnlargeFactor(int nEnlargeFactor) {
		Log.d("AWSENDER", String.format("WPSClient:: SetEnlargeFactor %d", nEnlargeFactor));
		// The resize factor is reset to the enlarge factor until the next ChangeFrameBuffer
		// recomputes it.
		m_nEnlargeFactor = nEnlargeFactor;
		m_fResizeFactor = nEnlargeFactor;
	}

	public void SetAspectRatio(IBClient.TRI_BOOL tbMaintainAspectRatio) {
		Log.d("AWSENDER", String.format("WPSClient:: SetAspectRatio %s", tbMaintainAspectRatio));
		m_tbMaintainAspectRatio = tbMaintainAspectRatio;
	}

	public void SetIbQueueSize(int nIbQueueSize) {
		Log.d("AWSENDER", String.format("WPSClient:: SetIbQueueSize %d", nIbQueueSize));
		m_nIbQueueSize = nIbQueueSize;
		// Stored locally as well, because StartPlayImageImpl reads m_nIbQueueSize to choose the
		// start command and the connect mode.
		m_IBClient.SetIbQueueSize(nIbQueueSize);
	}

	public void SetCapLayer(boolean bCapLayer) {
		Log.d("AWSENDER", String.format("WPSClient:: SetCapLayer %s", bCapLayer));		
		m_IBClient.SetCapLayer(bCapLayer);
	}

	public void SetRectDist(int nRectDist) {
		Log.d("AWSENDER", String.format("WPSClient:: SetRectDist %d", nRectDist));
		m_IBClient.SetRectDist(nRectDist);
	}

	public void Set16BitFormat(int ColorFormat) {
		Log.d("AWSENDER", String.format("WPSClient:: Set16BitFormat %d", ColorFormat));
		m_ColorFormat = ColorFormat;
	}

	public void SetImageScaler(boolean bHardwareScaler) {
		Log.d("AWSENDER", String.format("WPSClient:: SetImageScaler %s", bHardwareScaler));
		m_bHardwareScaler = bHardwareScaler;
	}

	public void SetHardScalerQuality(int nHardScalerQuality) {
		Log.d("AWSENDER", String.format("WPSClient:: SetHardScalerQuality %d", nHardScalerQuality));
		m_nHardScalerQuality = nHardScalerQuality;
	}

	public void SetMaxFrameTime(int nMaxFrameTime) {
		Log.d("AWSENDER", String.format("WPSClient:: SetMaxFrameTime %d", nMaxFrameTime));
		m_IBClient.SetMaxFrameTime(nMaxFrameTime);
	}

	public void SetMaxFPS(int nMaxFPS) {
		Log.d("AWSENDER", String.format("WPSClient:: SetMaxFPS %d", nMaxFPS));
		m_IBClient.SetMaxFPS(nMaxFPS);
	}

	public void SetJpegQuality(int nJpegQuality) {
		Log.d("AWSENDER", String.format("WPSClient:: SetJpegQuality %d", nJpegQuality));
		m_IBClient.SetJpegQuality(nJpegQuality);
	}

	public void SetScreenCapture(int nCapScr) {
		Log.d("AWSENDER", String.format("WPSClient:: SetScreenCapture %d", nCapScr));
		m_nCapScr = nCapScr;
	}

	public void SetImageCoding(int ImageCoding) {
		Log.d("AWSENDER", String.format("WPSClient:: SetImageCoding %d", ImageCoding));
		m_ImageCoding = ImageCoding;
	}

	public void SetDeOverscanOffset(int nDeOverscanWidth, int nDeOverscanHeight) {
		Log.d("AWSENDER", String.format("WPSClient:: SetDeOverscanOffset %d %d", nDeOverscanWidth, nDeOverscanHeight));
		m_nDeOverscanWidth = nDeOverscanWidth;
		m_nDeOverscanHeight = nDeOverscanHeight;
	}

	public void SetPreBufTime(short usPreBufTime) {
		Log.d("AWSENDER", String.format("WPSClient:: SetPreBufTime %d", usPreBufTime));
		m_usPreBufTime = usPreBufTime;
		// The queue size follows the pre-buffer time: 100 gives 100 / 10 + 2 = 12 entries, and 0
		// gives 2.
		m_IBClient.SetIbQueueSize((usPreBufTime / 10) + 2);
	}

	public void SetRotateDegree(int degree) {
		Log.d("AWSENDER", String.format("WPSClient:: SetRotateDegree %d", degree));
		m_RotateDegree = degree;
	}

	public int GetRotateDegree() {
		return m_RotateDegree;
	}

	public void SetDemandScaler(boolean bDemandScaler) {
		Log.d("AWSENDER", String.format("SetDemandScaler %s", bDemandScaler));
		m_bDemandScaler = bDemandScaler;
	}

	// ===================================================

	public void SetCursorPosition(Point point) {
		// Forwarded to the image client, which uses the point while sending images.
		Log.d("AWSENDER", String.format("WPSClient:: SetCursorPosition (%d,%d)",
				point.x, point.y));
		m_IBClient.SetCursorPosition(point);
	}

	public boolean SetResLimit(int maxWidth, int maxHeight, int minWidth,
			int minHeight) {
		boolean bAccepted;

		// Only the areas are compared, not each dimension: max 1280x720 (921600) with min 640x480
		// (307200) is accepted, and all zeros are accepted, which turns both limits off.
		if (maxWidth * maxHeight >= minWidth * minHeight) {
			m_nMaxResWidth = maxWidth;
			m_nMaxResHeight = maxHeight;
			m_nMinResWidth = minWidth;
			m_nMinResHeight = minHeight;
			bAccepted = true;
		} else {
			bAccepted = false;
		}

		return bAccepted;
	}

	public void SetAlwaysCheckNCC(boolean value) {
		m_bAlwaysCheckNCC = value;
	}

	public boolean GetAlwaysCheckNCC() {
		return m_bAlwaysCheckNCC;
	}

	public void SetAndroidScreenCapService(Context packageContext,
			Class<?> cls) {
		m_IBClient.SetAndroidScreenCapService(packageContext, cls);
	}

	public void SetScreenWidth(int w) {
		Log.d("AWSENDER", String.format("WPSClient:: SetScreenWidth %d", w));
		m_ScreenWidth = w;
	}

	public void SetScreenHeight(int h) {
		Log.d("AWSENDER", String.format("WPSClient:: SetScreenHeight %d", h));
		m_ScreenHeight = h;
	}

	// ===================================================

	public boolean IsHardwareScaler() {
		// These queries read feature flags from the command client and decode lists from
		// m_DeviceCap, which are filled during login.
		return m_CmdClient.IsHardwareScaler();
	}

	public boolean IsRemoteDesktop() {
		return m_CmdClient.IsRemoteDesktop();
	}

	public boolean IsAudioProjection() {
		return m_CmdClient.IsAudioProjection();
	}

	public boolean IsH264Decoder() {
		return CanDevDecode(IBClient.IB_FORMAT.H264_FMT);
	}

	public boolean IsJpegIb() {
		return CanDevDecode(IBClient.IB_FORMAT.JPEG_FMT);
	}

	public boolean IsConferenceControl() throws WPSException {
		// The ignore flag is cleared for the call so CheckNCC actually asks the device, then the
		// caller's setting is restored in both branches; a reply of 255 means conference mode.
		boolean bConferenceMode = false;
		boolean bPrevIgnoreNCC = GetIgnoreNCC();

		SetIgnoreNCC(false);

		if (255 == m_CmdClient.CheckNCC()) {
			SetIgnoreNCC(bPrevIgnoreNCC);
			bConferenceMode = true;
		} else
			SetIgnoreNCC(bPrevIgnoreNCC);

		return bConferenceMode;
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// Video Streaming
	//
	// ////////////////////////////////////////////////////////////////////////////
	protected synchronized int ChangeFrameBuffer(View hCapWnd, int nCapScr,
			byte ucSplit, IBClient.IB_FORMAT SelectFmt) throws WPSException {
		// Decides the frame-buffer size, bpp and color space to request, sends them, then stores
		// what the device grants. The hCapWnd and nCapScr arguments are not read; the window comes
		// from m_hCapWnd. With the hardware scaler the size follows the capture window, otherwise
		// it follows the device's initial resolution.
		m_ucActualBpp = 0;
		int nResult;

		// Devices with a fixed frame buffer get no request, and m_ucActualBpp stays 0.
		if (!m_CmdClient.IsFrameBufferChangeable()) {
			nResult = RETURN(0);
		} else {
			// With the default color format, 16 bpp becomes 16 for a "565" device format and 15
			// for any other, 32 becomes 32 with alpha or 24 without, and other depths pass through
			// unchanged.
			if (CF_DEFAULT == m_ColorFormat) {
				switch (m_DeviceCap.CUR_DISP_BPP) {
				case 16:
					String szFmt = new String(m_DeviceCap.CUR_DISP_BPP_FMT);
					if (!szFmt.equals("565")) {
						m_ucActualBpp = 15;
					} else {
						m_ucActualBpp = 16;
					}

					break;
				case 32:
					if (m_b32BppAlpha)
						m_ucActualBpp = 32;
					else
						m_ucActualBpp = 24;
					break;
				default:
					m_ucActualBpp = m_DeviceCap.CUR_DISP_BPP;
					break;
				}
			} else
				m_ucActualBpp = (byte) m_ColorFormat;

			IntBuffer ww = IntBuffer.allocate(1);
			IntBuffer wh = IntBuffer.allocate(1);
			int nWndWidth = 0;
			int nWndHeight = 0;

			// Only live capture measures the window; file and buffer playback keep 0x0, and they
			// never take the scaler path below.
			if (m_strFileName.length() == 0) {
				GetWindowSize(ww, wh);

				nWndWidth = ww.get(0);
				nWndHeight = wh.get(0);
			}

			Log.d("AWSENDER", String
					.format("WPSClient:: ChangeFrameBuffer iw:%d ih:%d bpp:%d",
							m_DeviceCap.INIT_DISP_W,
							m_DeviceCap.INIT_DISP_H,
							m_ucActualBpp));

			// Color space 1 is requested for LZO and other formats, and 2 for JPEG and H.264.
			byte ucColorSpace = 1;

			if (IBClient.IB_FORMAT.JPEG_FMT == SelectFmt
					|| IBClient.IB_FORMAT.H264_FMT == SelectFmt)
				ucColorSpace = 2;

			// The scaler path needs live capture, split -128 and the hardware scaler enabled; any
			// other combination uses the device's initial resolution.
			if (m_strFileName.length() <= 0 && -128 == ucSplit
					&& m_bHardwareScaler) {
				short actualWidth = (short) nWndWidth;
				short actualHeight = (short) nWndHeight;

				// Overscan is added on both sides before enlarging: a 1280x720 window with offsets
				// 16 and 9 and factor 1 becomes 1312x738.
				nWndWidth += (m_nDeOverscanWidth * 2);
				nWndHeight += (m_nDeOverscanHeight * 2);
				nWndWidth *= m_nEnlargeFactor;
				nWndHeight *= m_nEnlargeFactor;

				int nFbWidth;
				int nFbHeight;
				int nDevWidth = m_DeviceCap.INIT_DISP_W;
				int nDevHeight = m_DeviceCap.INIT_DISP_H;

				// A window that fits inside the device resolution uses the device resolution.
				// Otherwise, FALSE takes the window size as it is, and TRUE or INDETERMINATE keep
				// the device aspect: device 1920x1080 with window 2560x1600 gives 0.75 < 0.675
				// false, so height 1600 and width 1600 * 1920 / 1080 = 2844.
				if (nWndWidth <= nDevWidth && nWndHeight <= nDevHeight) {
					nFbWidth = nDevWidth;
					nFbHeight = nDevHeight;
				} else if (m_tbMaintainAspectRatio == IBClient.TRI_BOOL.FALSE) {
					nFbWidth = nWndWidth;
					nFbHeight = nWndHeight;
				} else {
					if ((float) nDevWidth / nWndWidth < (float) nDevHeight
							/ nWndHeight) {
						nFbWidth = nWndWidth;
						nFbHeight = nFbWidth * nDevHeight / nDevWidth;
					} else {
						nFbHeight = nWndHeight;
						nFbWidth = nFbHeight * nDevWidth / nDevHeight;
					}
				}

				// Undoes the enlarge factor and applies scaler quality, so quality 2 halves each
				// side; a factor or quality of 0 would throw ArithmeticException here.
				nFbWidth /= (m_nEnlargeFactor * m_nHardScalerQuality);
				nFbHeight /= (m_nEnlargeFactor * m_nHardScalerQuality);

				// The minimum is checked by area and, when it applies, replaces both sides with
				// the configured minimum size.
				if (m_nMinResWidth > 0
						&& m_nMinResHeight > 0
						&& (nFbWidth * nFbHeight < m_nMinResWidth
								* m_nMinResHeight)) {
					nFbWidth = m_nMinResWidth;
					nFbHeight = m_nMinResHeight;
				}

				// Too large an area is shrunk by the larger of the two ratios so the aspect is
				// kept: 2844x1600 against 1920x1080 gives ratios 1.48125 and 1.4815, so height
				// 1080 and width (int)(2844 / 1.4815) = 1919.
				if (m_nMaxResWidth > 0
						&& m_nMaxResHeight > 0
						&& (nFbWidth * nFbHeight > m_nMaxResWidth
								* m_nMaxResHeight)) {
					float wFactor = (float) nFbWidth / m_nMaxResWidth;
					float hFactor = (float) nFbHeight / m_nMaxResHeight;

					if (hFactor >= wFactor) {
						nFbWidth = (int) (nFbWidth / hFactor);
						nFbHeight = m_nMaxResHeight;
					} else {
						nFbWidth = m_nMaxResWidth;
						nFbHeight = (int) (nFbHeight / wFactor);
					}
				}

				// Narrowed to short for the protocol; sizes above 32767 would wrap.
				short usFbWidth = (short) nFbWidth;
				short usFbHeight = (short) nFbHeight;
				// Single-slot buffers serve as in and out parameters: SetFrameBuffer may write
				// back the granted values, which are read with absolute get(0) because put moved
				// the position.
				ShortBuffer w = ShortBuffer.allocate(1);

				w.put(usFbWidth);

				ShortBuffer h = ShortBuffer.allocate(1);

				h.put(usFbHeight);

				ByteBuffer bpp = ByteBuffer.allocate(1);

				bpp.put(m_ucActualBpp);

				ByteBuffer cs = ByteBuffer.allocate(1);

				cs.put(ucColorSpace);

				ByteBuffer sf = ByteBuffer.allocate(1);

				sf.put((byte) SelectFmt.ordinal());

				m_CmdClient.SetFrameBuffer(w, h, bpp, cs, m_bDemandScaler, sf,
						actualWidth, actualHeight);

				usFbWidth = w.get(0);
				usFbHeight = h.get(0);
				m_ucActualBpp = bpp.get(0);
				ucColorSpace = cs.get(0);

				// Capabilities are refreshed after the change; devices that ignore the reply are
				// trusted only through these refreshed current-display fields.
				m_CmdClient.GetDeviceCap(m_DeviceCap);

				if (m_CmdClient.IsIgnoreSetFbReply()) {
					m_ucActualBpp = m_DeviceCap.CUR_DISP_ACTUAL_BPP;
					usFbWidth = m_DeviceCap.CUR_DISP_W;
					usFbHeight = m_DeviceCap.CUR_DISP_H;
				}

				// An exact grant lets the image client scale by 1 / quality, for example 0.5 at
				// quality 2; any other size falls back to the enlarge factor.
				if (usFbWidth == nFbWidth && usFbHeight == nFbHeight)
					m_fResizeFactor = (float) 1.0 / m_nHardScalerQuality;
				else
					m_fResizeFactor = m_nEnlargeFactor;
				nResult = RETURN(0);
			} else {
				// Both limits are checked by area, and each replaces both sides directly, so a
				// device of 3840x2160 with max 1920x1080 requests exactly 1920x1080.
				short setW = m_DeviceCap.INIT_DISP_W;
				short setH = m_DeviceCap.INIT_DISP_H;

				if (m_nMinResWidth > 0
						&& m_nMinResHeight > 0
						&& (m_DeviceCap.INIT_DISP_W * m_DeviceCap.INIT_DISP_H < m_nMinResWidth
								* m_nMinResHeight)) {
					setW = (short) m_nMinResWidth;
					setH = (short) m_nMinResHeight;
				}

				if (m_nMaxResWidth > 0
						&& m_nMaxResHeight > 0
						&& (m_DeviceCap.INIT_DISP_W * m_DeviceCap.INIT_DISP_H > m_nMaxResWidth
								* m_nMaxResHeight)) {
					setW = (short) m_nMaxResWidth;
					setH = (short) m_nMaxResHeight;
				}

				// A request equal to the last one sent returns 0 without any device traffic.
				if (setW == m_LastSetW && setH == m_LastSetH
						&& m_ucActualBpp == m_LastSetBpp
						&& ucColorSpace == m_LastSetCs) {
					nResult = 0;
				} else {
					ShortBuffer w = ShortBuffer.allocate(1);

					w.put(setW);

					ShortBuffer h = ShortBuffer.allocate(1);

					h.put(setH);

					ByteBuffer bpp = ByteBuffer.allocate(1);

					bpp.put(m_ucActualBpp);

					ByteBuffer cs = ByteBuffer.allocate(1);

					cs.put(ucColorSpace);

					ByteBuffer sf = ByteBuffer.allocate(1);

					sf.put((byte) SelectFmt.ordinal());

					// The last two arguments are the same requested width and height, read before
					// the call can change them.
					m_CmdClient.SetFrameBuffer(w, h, bpp, cs, m_bDemandScaler,
							sf, w.get(0), h.get(0));

					// The granted size becomes the new initial resolution before capabilities are
					// fetched again.
					m_DeviceCap.INIT_DISP_W = w.get(0);
					m_DeviceCap.INIT_DISP_H = h.get(0);
					m_ucActualBpp = bpp.get(0);
					ucColorSpace = cs.get(0);
					m_fResizeFactor = m_nEnlargeFactor;
					m_CmdClient.GetDeviceCap(m_DeviceCap);

					if (m_CmdClient.IsIgnoreSetFbReply()) {
						m_ucActualBpp = m_DeviceCap.CUR_DISP_ACTUAL_BPP;
					}

					// The cache holds the granted bpp and color space, so the next identical
					// request is skipped.
					m_LastSetW = setW;
					m_LastSetH = setH;
					m_LastSetBpp = m_ucActualBpp;
					m_LastSetCs = ucColorSpace;
					nResult = REUSE_RET(m_CmdClient);
				}
			}
		}

		return nResult;
	}

	public boolean CanDevDecode(IBClient.IB_FORMAT Format) {
		// Looks for the format's enum ordinal in the device's supported list, so the IB_FORMAT
		// order must match the codes the device reports.
		return m_DeviceCap.IFMT_SUPPORTS.indexOf(Byte.valueOf((byte) Format
				.ordinal())) != -1;
	}

	public int StartPlayImage(byte ucSplit) throws WPSException {
		Log.d("AWSENDER", String
				.format("WPSClient:: StartPlayImage %#2x %s", ucSplit,
						IsFuncPending()));

		// A running file or buffer playback is stopped before live capture starts, and the empty
		// file name selects live capture for the impl.
		if (m_strFileName.length() > 0) {
			StopPlayImage();
		}

		m_strFileName = "";
		return StartPlayImageImpl(ucSplit);
	}

	/**
	 * Start image projection from passing View directly
	 * 
	 * @param view
	 *            passing view used to take image
	 * @throws WPSException
	 */
	public int StartPlayImage(View view, int format, float scaleFactor,
			byte ucSplit) throws WPSException {
		// The argument 3 is a fixed server type set on FbJni before capture starts. An image
		// session that is already playing is paused first. A SurfaceView source turns off
		// dirty-rect scanning and reads frames directly; any other view goes through the virtual
		// frame buffer with dirty-rect scanning. These Global flags are shared by the whole
		// process.
		Log.d("AWSENDER", "WPSClient:: StartPlayImage passing View");
		if (m_strFileName.length() > 0)
			StopPlayImage();
		m_strFileName = "";

		// static method,set fb server type first
		FbJni.setFbServerType(3);

		if (m_IBClient != null
				&& (m_IBClient.GetStatus() == IBClient.STATUS.STATUS_PLAY))
			PausePlayImage();

		if (view instanceof SurfaceView) {
			// not support dirty rect method
			Global.bEnableScanDirtyRect = false;
			Global.bGetFrameDirectly = true;
			Global.bUseCameraJpegCap = true;
		} else {
			// virtual frame buffer used
			Global.bEnableScanDirtyRect = true;
			Global.bGetFrameDirectly = false;
			Global.bUseCameraJpegCap = false;
		}
		VirtualFBImpl.getInstance().SetScaleFactor(scaleFactor);
		VirtualFBImpl.getInstance().SetFormat(format);
		VirtualFBImpl.getInstance().SetResource(view);
		return StartPlayImageImpl(ucSplit);
	}

	public int PlayImageBuffer(ByteBuffer buf, int width, int height, int bpp,
			byte ucSplit) throws WPSException {
		// The marker name makes the impl treat the buffer like a file: no H.264, JPEG quality 100,
		// and the image connection is kept open.
		Log.d("AWSENDER", String.format("WPSClient:: PlayImageBuffer %d %d %d %d %s",
						width, height, bpp, ucSplit, IsFuncPending()));

		Global.bGetFrameDirectly = false;
		m_strFileName = "AWIND_IMAGE_BUFFER";
		m_IBClient.SetImageBuffer(buf, width, height, bpp);
		return StartPlayImageImpl(ucSplit);
	}

	public int PlayImageFile(String szFileName, byte ucSplit)
			throws WPSException {
		Log.d("AWSENDER", String.format("WPSClient:: PlayImageFile %s %#2X %s", szFileName,
				ucSplit, IsFuncPending()));
		// A missing file fails before any device command is sent.
		File szFile = new File(szFileName);

		if (!szFile.exists())
			throw new WPSException(Error.WPS_FILE_NOT_EXIST, szFileName, null,
					null);
		Global.bGetFrameDirectly = false;
		m_strFileName = szFileName;
		// Clears any buffer left by PlayImageBuffer, so the file path is used.
		m_IBClient.SetImageBuffer(null, 0, 0, 16);
		return StartPlayImageImpl(ucSplit);
	}

	protected void GetWindowSize(IntBuffer nWndWidth, IntBuffer nWndHeight) {
		// The size comes from DLCap, which takes the capture view and the rotation into account.
		DLCap dlcap = new DLCap();
		dlcap.SetWindowCapture(m_hCapWnd);
		dlcap.SetRotateDegree(m_RotateDegree);
		dlcap.GetWindowSize(nWndWidth, nWndHeight);
	}

	protected boolean PreferH264() {
		// The global H.264 flag or IC_H264 gives true; any other non-default coding gives false;
		// IC_DEFAULT follows the device's own preference.
		boolean bPreferH264 = true;

		if (!Global.bUseH264 && IC_H264 != m_ImageCoding) {
			if (IC_DEFAULT != m_ImageCoding)
				bPreferH264 = false;
			else if (!m_CmdClient.IsH264Preferred())
				bPreferH264 = false;
		}

		return bPreferH264;
	}

	protected synchronized int StartPlayImageImpl(byte ucSplit)
			throws WPSException {
		// Runs in this order: choose a format, check conference mode, start playback on the
		// command channel, negotiate the frame buffer, connect the image channel, then start
		// sending. Each failure after the start command tries to stop playback on the device
		// before rethrowing.
		if (STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);

		int RET;
		boolean bCheckNCC;

		// LZO is the starting choice and later steps override it. Example: a device decoding LZO,
		// JPEG and H.264 without preferring H.264, with split -128 and live capture, gets JPEG;
		// the same device with split 0 skips H.264, picks JPEG, then is moved to LZO by the next
		// rule.
		if (!CanDevDecode(IBClient.IB_FORMAT.JPEG_FMT)
				|| CanDevDecode(IBClient.IB_FORMAT.LZO_FMT)
				|| CanIEncodeJpeg()) { // 取定Format
			m_SelectFmt = IBClient.IB_FORMAT.LZO_FMT;
			if (CanDevDecode(IBClient.IB_FORMAT.H264_FMT) && CanIEncodeH264()
					&& -128 == ucSplit && 0 == m_strFileName.length()
					&& PreferH264()) { // 取m_SelectFmt
				m_SelectFmt = IBClient.IB_FORMAT.H264_FMT;
			} else if (CanDevDecode(IBClient.IB_FORMAT.JPEG_FMT)
					&& CanIEncodeJpeg()) {
				m_SelectFmt = IBClient.IB_FORMAT.JPEG_FMT;
			}

			// A non-default split or IC_LZO forces LZO whenever the device decodes it.
			if ((-128 != ucSplit || IC_LZO == m_ImageCoding)
					&& CanDevDecode(IBClient.IB_FORMAT.LZO_FMT)) {
				m_SelectFmt = IBClient.IB_FORMAT.LZO_FMT;
			}

			// File or buffer playback takes JPEG when the device decodes it, otherwise LZO when
			// available.
			if (!(m_strFileName.length() <= 0 || !CanDevDecode(IBClient.IB_FORMAT.JPEG_FMT))) {
				m_SelectFmt = IBClient.IB_FORMAT.JPEG_FMT;
			} else if (m_strFileName.length() > 0
					&& CanDevDecode(IBClient.IB_FORMAT.LZO_FMT)) {
				m_SelectFmt = IBClient.IB_FORMAT.LZO_FMT;
			}
		} else {
			throw new WPSException(Error.WPS_CANT_ENCODE_JPG, null, null, null);
		}

		// Falling back from H.264 to JPEG pauses the current session and resets the
		// encoder-related global flags to the dirty-rect capture mode.
		if (IBClient.IB_FORMAT.JPEG_FMT == m_SelectFmt && Global.bUseH264) {
			PausePlayImage();
			Global.bUseAm264 = false;
			Global.bUseMediaCodec = false;
			Global.bUseKitkat264 = false;
			Global.bGetFrameDirectly = false;
			Global.bEnableScanDirtyRect = true;
			Global.bUseH264 = false;
		}

		// The conference check runs when the session is not paused, when a paused session is
		// resumed with another split, or always when m_bAlwaysCheckNCC is set; a reply of 255
		// aborts the start.
		if (!m_bConferenceControl) {
			bCheckNCC = false;

			if (STATUS.STATUS_PAUSE_IMAGE != GetStatus()) {
				bCheckNCC = true;
			} else if (ucSplit != m_ucSplit)
				bCheckNCC = true;
			if (m_bAlwaysCheckNCC)
				bCheckNCC = true;
			if (bCheckNCC) {
				if (255 == m_CmdClient.CheckNCC()) {
					throw new WPSException(Error.WPS_CONFERENCE_MODE, null, null,
							null);
				}
			}
		}

		// With IMAGE_BLOCK, StopTheOthers leaves the image session running.
		StopTheOthers(IAM.IMAGE_BLOCK);

		// A new split ends the current session but keeps the virtual frame buffer, so a view given
		// to StartPlayImage(View) stays set.
		if (ucSplit != m_ucSplit && !m_bConferenceControl) {
			StopPlayImageEx(false);
		}

		if (CmdClient.STATUS.STATUS_PLAY_IMAGE != m_CmdClient.GetStatus()) {
			try {
				// The acknowledged start is used only with a non-zero queue and device support;
				// after a timeout a stop is sent so the device does not stay in a half-started
				// state. A reply of 0 means another sender holds the device.
				if (0 != m_nIbQueueSize && m_CmdClient.IsStartPlayAckImage()) {
					RET = m_CmdClient.StartPlayAckImage(ucSplit);
				} else {
					RET = m_CmdClient.StartPlayImage(ucSplit);
				}
			} catch (WPSException e) {
				if (Error.CMD_TIMEOUT == e.getErrorCode()) {
					m_CmdClient
							.StopPlayImage((byte) -128, true);
				}

				throw e;
			}

			if (RET == 0) {
				throw new WPSException(Error.WPS_DEVICE_OCCUPIED, null, null,
						null);
			}
		}

		if (m_CmdClient.IsSetPreBufTime()) {
			m_CmdClient.SetPreBufTime(m_usPreBufTime, true);
		}

		// The sending thread is stopped before the frame buffer changes; the image connection is
		// closed too unless the device reuses it or a file is playing.
		m_IBClient.Stop(true); // stop the thread

		if (!(m_CmdClient.IsReuseIbConn() || m_strFileName.length() != 0)) {
			m_IBClient.CloseConnect();
		}

		ChangeFrameBuffer(m_hCapWnd, m_nCapScr, ucSplit, m_SelectFmt);

		// Files get full JPEG quality; a full-screen start with a capture view or a changed screen
		// drops the image connection so it reconnects; other cases clear the split area on the
		// device.
		if (m_strFileName.length() > 0)
			m_IBClient.SetJpegQuality(100);
		else if (ucSplit == -128
				&& (null != m_hCapWnd || m_nPrevCapScr != m_nCapScr)) {
			m_IBClient.CloseConnect();
		} else {
			m_CmdClient.ClearScreen(ucSplit, 5);
		}

		m_nPrevCapScr = m_nCapScr;
		m_IBClient.SetWindowCapture(m_hCapWnd, m_bBitBltCap);
		m_IBClient.SetScreenCapture(m_nCapScr);

		String szFmt = new String(m_DeviceCap.CUR_DISP_BPP_FMT);

		m_IBClient.Set16BitRGB(szFmt.equals("565"));
		m_IBClient.SetFileName(m_strFileName);

		// A new image connection is opened only when none exists. A remembered port is tried alone
		// without handshake; otherwise the list is the announced data port, then 515 and 8080,
		// with the handshake setting the device reports.
		if (IBClient.STATUS.STATUS_DISCONNECTED == m_IBClient.GetStatus()) {
			Vector<Short> vecIBPort = new Vector<>();
			int lastIBPort = m_IBClient.GetLastIBPort();

			if (lastIBPort != -1 && lastIBPort != 0) {
				// use the last successful port to connect
				Log.i("AWSENDER", "Use last successful IB port: " + lastIBPort);
				vecIBPort.addElement((short) lastIBPort);
				m_IBClient.SetIbHandshake(false);
			} else {
				if (-1 == vecIBPort.indexOf(new Short(m_DevAnnounce.Data_Port))) {
					vecIBPort.addElement(m_DevAnnounce.Data_Port);
				}

				vecIBPort.addElement((short) 515);
				vecIBPort.addElement((short) 8080);
				m_IBClient.SetIbHandshake(m_CmdClient.IsIbHandshake());
			}

			try {
				m_IBClient.OpenConnect(m_addrDevice, vecIBPort,
						0 == m_nIbQueueSize);
			} catch (WPSException e) {
				m_CmdClient .StopPlayImage( (byte) -128 , false );
				throw e;
			}

			// The key is sent on the image socket after waiting at most 3 * 500 ms for the socket
			// to appear; an interrupt closes both channels and restores the thread's interrupt
			// flag before throwing.
			if (m_CmdClient.IsGetKey()) {
				int num = 0;

				try {
					// wait up to 3 times for the IB socket
					while (m_IBClient.GetSocket() == null && num < 3) {
						TimeUnit.MILLISECONDS.sleep(500);
						num++;
					}

					NoticeKeyToIb(m_CmdClient, m_IBClient.GetSocket());
				} catch (InterruptedException e) {
					m_IBClient.CloseConnect();
					m_CmdClient.StopPlayImage( (byte) -128 , false );
					Thread.currentThread().interrupt();
					throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
				}
			}
		}

		// With auto-config, the rect distance is set again for the chosen format: 128 for JPEG, 32
		// otherwise.
		if (m_bAutoConfig) {
			if (IBClient.IB_FORMAT.JPEG_FMT == m_SelectFmt) {
				SetRectDist(128);
			} else {
				SetRectDist(32);
			}
		}

		m_IBClient.SetAvoidScanRace(IsH264Decoder());
		m_IBClient.SetFullscreenJPEG(m_CmdClient.IsFullscreenJPEG());

		try {
			// LZO cannot use direct frame grabbing, so the global flag is turned off and the
			// switch is recorded in Global.m_bAutoDisableGetJpegDirectly.
			if (m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) {
				// LZO currently only support getJpegDirectly is false
				if (Global.bGetFrameDirectly) {
					Log.w("AWSENDER",
							"WPSClient:: This session or device only supports LZO. "
									+ "Auto set GetJpegDirectly to FALSE");
					Global.bGetFrameDirectly = false;
					Global.m_bAutoDisableGetJpegDirectly = true;
				}
			}
			Log.i("AWSENDER", "WPSClient:: Current bpp =  "
					+ m_DeviceCap.CUR_DISP_BPP + " m_b32BppAlpha = "
					+ m_b32BppAlpha + " m_SelectFmt = " + m_SelectFmt);

			// The 32-bit flag is true when alpha was requested or the device granted 32 bpp.
			RET = m_IBClient.Start( m_DeviceCap.CUR_DISP_W,
					m_DeviceCap.CUR_DISP_H, m_DeviceCap.CUR_DISP_BPP, ucSplit,
					m_SelectFmt, m_b32BppAlpha || ( 32 == m_ucActualBpp ), m_fResizeFactor, m_RotateDegree, m_tbMaintainAspectRatio );
		} catch (WPSException e) {
			m_IBClient.CloseConnect();
			m_CmdClient.StopPlayImage( (byte) -128 , false );
			throw e;
		}

		// The split is stored only after a successful start, so the next start compares against
		// the last working session.
		m_ucSplit = ucSplit;
		m_bConferenceControl = false;

		return RET;
	}

	public IBClient.IB_FORMAT GetSelectFormat(byte ucSplit,
			IBClient.IB_FORMAT SelectFmt) {
		// Asks the device which format it would pick: starts an acknowledged session, sends a
		// frame-buffer request, reads the returned format, and always stops the session in
		// finally. Exceptions are only logged, and the result is mapped from whatever was read.
		int int_fmt = 0;
		int int_colorspace;

		int_colorspace = 0;

		try {
			m_CmdClient.GetDeviceCap(m_DeviceCap);
			m_CmdClient.StartPlayAckImage(ucSplit);

			byte colorSpace = 0;
			if (SelectFmt == IBClient.IB_FORMAT.LZO_FMT)
				colorSpace = 1;
			else if (SelectFmt == IBClient.IB_FORMAT.JPEG_FMT)
				colorSpace = 2;

			IBClient.IB_FORMAT format = IBClient.IB_FORMAT.RLE_FMT;

			// Only file playback, a non-default split or a disabled scaler send the request;
			// otherwise both values stay 0 and null is returned.
			if (m_strFileName.length() > 0 || -128 != ucSplit || !m_bHardwareScaler) {

				ShortBuffer w = ShortBuffer.allocate(1);
				w.put(m_DeviceCap.INIT_DISP_W);

				ShortBuffer h = ShortBuffer.allocate(1);
				h.put(m_DeviceCap.INIT_DISP_H);

				ByteBuffer bpp = ByteBuffer.allocate(1);
				bpp.put(m_ucActualBpp);

				ByteBuffer cs = ByteBuffer.allocate(1);
				cs.put(colorSpace);

				ByteBuffer sf = ByteBuffer.allocate(1);
				sf.put((byte) SelectFmt.ordinal());

				m_CmdClient.SetFrameBuffer(w, h, bpp, cs, m_bDemandScaler, sf,
						(short) 0, (short) 0);

				((Buffer) cs).rewind();
				int_fmt = sf.get(0);
				int_colorspace = cs.get();
			}
		} catch (Exception e) {
			Log.e("AWSENDER", "GetSelectFormat " + e);
		} finally {
			try {
				m_CmdClient.StopPlayImage((byte) -128, false);
			} catch (WPSException e) {
				e.printStackTrace();
			}
		}

		// A format code of 0 falls back to the color space: 1 means LZO, 2 means JPEG, anything
		// else gives null.
		if (int_fmt == 0) {
			if (int_colorspace == 1)
				return IBClient.IB_FORMAT.LZO_FMT;
			else if (int_colorspace == 2)
				return IBClient.IB_FORMAT.JPEG_FMT;
			else
				return null;
		} else {
			return IBClient.IB_FORMAT.values()[int_fmt];
		}
	}

	public byte GetSplitScreen() {
		return m_ucSplit;
	}

	public int GetImageCoding() {
		// Returns the selected format's enum ordinal while an image session is playing or paused,
		// and IC_DEFAULT otherwise.
		if (STATUS.STATUS_PLAY_IMAGE == GetStatus()
				|| STATUS.STATUS_PAUSE_IMAGE == GetStatus())
			return m_SelectFmt.ordinal();
		else
			return IC_DEFAULT;
	}

	public synchronized int StopPlayImage() throws WPSException {
		// Resets the frame-buffer cache and tears down the image channel before the status check,
		// so GetStatus then follows only the command client. The device stop is sent only in an
		// image state, a reply of 0 throws, and the virtual frame buffer is freed.
		Log.d("AWSENDER", String.format("WPSClient:: StopPlayImage %s", IsFuncPending()));
		m_LastSetW = 0;
		m_LastSetH = 0;
		m_LastSetBpp = 0;
		m_LastSetCs = 0;
		m_IBClient.Stop(false);
		m_IBClient.CloseConnect();

		int nResult;
		if (STATUS.STATUS_PLAY_IMAGE != GetStatus()
				&& STATUS.STATUS_PAUSE_IMAGE != GetStatus()) {
			nResult = RETURN(0);
		} else {
			int nRet = m_CmdClient.StopPlayImage( (byte) -128 , false );

			if (nRet == 0) {
				throw new WPSException(Error.WPS_STOP_PLAY_IMAGE, null, null,
						null);
			}

			Log.d("AWSENDER", "release VirtualFBMonitor's holding object and byte array");
			VirtualFBImpl.getInstance().free();
			nResult = RETURN(nRet);
		}

		return nResult;
	}

	// same as StopPlayImage, but frees the virtual frame buffer only on
	// request
	public synchronized int StopPlayImageEx(boolean freeVirtualFB)
			throws WPSException {
		// Same steps as StopPlayImage; the virtual frame buffer is freed only when freeVirtualFB
		// is true.
		Log.d("AWSENDER", String.format("WPSClient:: StopPlayImage %s", IsFuncPending()));
		m_LastSetW = 0;
		m_LastSetH = 0;
		m_LastSetBpp = 0;
		m_LastSetCs = 0;
		m_IBClient.Stop(false);
		m_IBClient.CloseConnect();

		int nResult;
		if (STATUS.STATUS_PLAY_IMAGE != GetStatus()
				&& STATUS.STATUS_PAUSE_IMAGE != GetStatus()) {
			nResult = RETURN(0);
		} else {

			int nRet = m_CmdClient.StopPlayImage( (byte) -128 , false );

			if (nRet == 0) {
				throw new WPSException(Error.WPS_STOP_PLAY_IMAGE, null, null,
						null);
			}

			if (freeVirtualFB) {
				Log.d("AWSENDER", "release VirtualFBMonitor's holding object and byte array");
				VirtualFBImpl.getInstance().free();
			}
			nResult = RETURN(nRet);
		}
		return nResult;
	}

	public synchronized int PausePlayImage() throws WPSException {
		Log.d("AWSENDER", String.format("WPSClient:: PausePlayImage %s ", IsFuncPending()));
		Log.d("AWSENDER", "WPSClient:: PausePlayImage GetStatus() = " + GetStatus());
		// Acts only while playing; the image client's error code is copied, but 0 is returned
		// whatever it holds.
		if (STATUS.STATUS_DISCONNECTED == GetStatus()) {
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);
		}

		if (STATUS.STATUS_PLAY_IMAGE != GetStatus())
			return RETURN(0);
		m_IBClient.Pause();
		REUSE_RET(m_IBClient);
		return 0;
	}

	public synchronized int ResumePlayImage() throws WPSException {
		Log.d("AWSENDER", String.format("WPSClient:: ResumePlayImage %s", IsFuncPending()));
		if (STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);

		if (STATUS.STATUS_PAUSE_IMAGE != GetStatus())
			return RETURN(0);
		m_IBClient.Resume();
		REUSE_RET(m_IBClient);
		return 0;
	}

	public synchronized int RefreshScreenImage() throws WPSException {
		Log.d("AWSENDER", String.format("WPSClient:: RefreshScreenImage %s", IsFuncPending()));
		// Does nothing outside the play and pause image states, and returns 0 after asking for a
		// refresh.
		if (STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);
		int nResult;

		if (!(STATUS.STATUS_PLAY_IMAGE == GetStatus() || STATUS.STATUS_PAUSE_IMAGE == GetStatus()))
			nResult = RETURN(0);
		else {
			m_IBClient.RefreshScreenImage();
			nResult = RETURN(0);
		}

		return nResult;
	}

	public synchronized int HideScreen() throws WPSException {
		Log.d("AWSENDER", String.format("WPSClient:: HideScreen %s", IsFuncPending()));
		if (STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);
		// A reply of 0 means the device did not hide the screen.
		int nRet = m_CmdClient.HideScreen((byte) -128);

		if (nRet == 0) {
			throw new WPSException(Error.WPS_HIDE_SCREEN, null, null, null);
		}
		return RETURN(0);
	}

	// / DeviceCap
	// ////////////////////////////////////////////////////////////
	public byte GetDevBPP() {
		// A device with a changeable frame buffer reports its initial resolution, others report
		// the current one.
		return m_DeviceCap.CUR_DISP_BPP;
	}

	public short GetDevResolutionWidth() {
		return m_CmdClient.IsFrameBufferChangeable() ? m_DeviceCap.INIT_DISP_W
				: m_DeviceCap.CUR_DISP_W;
	}

	public short GetDevResolutionHeight() {
		return m_CmdClient.IsFrameBufferChangeable() ? m_DeviceCap.INIT_DISP_H
				: m_DeviceCap.CUR_DISP_H;
	}

	// //////////////////////////// Find Video Port //////////////////////////////

	public int FindVideoPort(int nPortTest) throws WPSException {
		// The search starts at the announced port and adds a random step of 1 to 999 each time,
		// since (int)(random * 1000) is 0 to 999 and % 999 maps 999 to 0. After nPortTest failures
		// it throws. TestPort reports through RETURN, and the loop reads m_nErrorCode; the short
		// port can wrap past 32767.
		Log.d("AWSENDER", String.format("WPSClient:: FindVideoPort %d", nPortTest));
		if (!s_bVideoPortFound) {
			short nPort = m_DevAnnounce.Video_Port;

			for (int i = 0; i < nPortTest; i++) {
				TestPort(nPort);
				if (0 == m_nErrorCode) {
					m_DevAnnounce.Video_Port = nPort;
					s_bVideoPortFound = true;

					return RETURN(0);
				}

				nPort += ((int) (Math.random() * 1000) % 999) + 1;
			}

			throw new WPSException(Error.WPS_NO_VPORT_FOUND, null, null, null);
		} else
			return RETURN(0);
	}

	protected int TestPort(short usPort) throws WPSException {
		try {
			 // A local listener with backlog 2 is bound on the port while the device tests it, and
			 // it is closed afterwards in finally. A bind failure such as a port in use becomes a
			 // JAVA_EXCEPTION.
			 ServerSocket sock = new ServerSocket(usPort, 2);
			 try {
				 byte ucType= -96;
				m_CmdClient.TestPort(ucType, usPort, true);
			 } finally {
				sock.close();
			 }
		} catch (IOException e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		} catch (WPSException e) {
			throw e;
		}

		// An error code of 0 on the command client counts as a failed test and maps to result 40;
		// any other code counts as success.
		if (m_CmdClient.GetErrorCode() == 0) {
			Log.d("AWSENDER", String.format("WPSClient:: TestPort %d failed", usPort));
			return RETURN(40);
		} else {
			Log.d("AWSENDER", String.format("WPSClient:: TestPort %d success", usPort));

			return RETURN(0);
		}
	}

	// ===== Volume Control ===================================================

	public int GetMaxVolLevel() {
		// The maximum comes from the cached capabilities, while GetVolLevel fetches them again
		// first.
		return RETURN(m_DeviceCap.MAX_VOL_LEVEL);
	}

	public int GetMinVolLevel() {
		return 0;
	}

	public synchronized int GetVolLevel() throws WPSException {
		Log.d("AWSENDER", String.format("WPSClient:: GetVolLevel %s", false));
		if (STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);

		m_CmdClient.GetDeviceCap(m_DeviceCap);

		return RETURN(m_DeviceCap.CURRENT_VOL_LEVEL);
	}

	public synchronized int SetVolLevel(int nVolLevel) throws WPSException {
		Log.d("AWSENDER", String.format("WPSClient:: SetVolLevel %d %s", nVolLevel, false));

		if (STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);
		int nResult;
		// Volume is changed only during file or screen streaming; other states return 0. Requests
		// are clamped (20 with maximum 15 becomes 15), an unchanged level sends nothing, and the
		// cache is updated only after the device accepts.
		if (STATUS.STATUS_PLAY_FILE_STREAM == GetStatus()
				|| STATUS.STATUS_PAUSE_FILE_STREAM == GetStatus()
				|| STATUS.STATUS_PLAY_SCREEN_STREAM == GetStatus()) {
			if (nVolLevel > m_DeviceCap.MAX_VOL_LEVEL)
				nVolLevel = m_DeviceCap.MAX_VOL_LEVEL;
			else if (nVolLevel < 0)
				nVolLevel = 0;

			if (nVolLevel == m_DeviceCap.CURRENT_VOL_LEVEL) {// 與實際上次值相同
																// 不需再set
				nResult = RETURN(0);
			} else {

				int RET = m_CmdClient.SetVideoVol((byte) nVolLevel);

				if (RET == 0) {
					throw new WPSException(Error.WPS_SET_VIDEO_VOL, null, null,
							null);
				}

				m_DeviceCap.CURRENT_VOL_LEVEL = (byte) nVolLevel;
				nResult = RETURN(0);
			}
		} else
			nResult = RETURN(0);
		return nResult;
	}

	public synchronized int MuteUnmuteVolume() throws WPSException {
		Log.d("AWSENDER", String.format("WPSClient:: MuteUnmuteVolume %s", false));

		return m_CmdClient.MuteUnmuteVolume();
	}

	public int GetMuteState() {
		return RETURN(m_CmdClient.GetMuteState());
	}

	// ===== Play DLNA related ==================================================

	protected final ByteBuffer mmshURL(InetAddress name, short nPort) {
		String[] ipArray = name.getHostAddress().split("\\.");

		String szURL = String.format("mmsh://%03d.%03d.%03d.%03d:%d",
				Integer.parseInt(ipArray[0]),
				Integer.parseInt(ipArray[1]), Integer.parseInt(ipArray[2]),
				Integer.parseInt(ipArray[3]), nPort);
		m_strURL = ByteBuffer.wrap(szURL.getBytes());

		int length = 0;
		while (length < m_strURL.array().length && m_strURL.array()[length] != 0)
			length++;

		Buffer buf=(Buffer)m_strURL;
		buf.limit(length);

		return m_strURL;
	}

	public final String GetVideoFileExt()	{
		return new String(m_DeviceCap.VIDEO_EXT);
	}
	
	protected final ByteBuffer httpURL(InetAddress name, short nPort,
			byte[] szPath) throws WPSException {
		String[] ipArray = name.getHostAddress().split("\\.");
		try {
			// The path is decoded as US-ASCII, so a zero byte in it stays a zero byte and the
			// limit scan cuts the URL there: a path "/a", NUL, "x" yields a URL ending in "/a".
			String szData = new String(szPath, "US-ASCII");
			String szURL = String.format("http://%03d.%03d.%03d.%03d:%d%s",
					Integer.parseInt(ipArray[0]),
					Integer.parseInt(ipArray[1]), Integer.parseInt(ipArray[2]),
					Integer.parseInt(ipArray[3]), nPort, szData);
			m_strURL = ByteBuffer.wrap(szURL.getBytes());
			int length = 0;
			while (length < m_strURL.array().length && m_strURL.array()[length] != 0)
				length++;

			((Buffer) m_strURL).limit(length);
		} catch (UnsupportedEncodingException e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}

		return m_strURL;
	}

	public synchronized int PlayMediaUri(String uri, int nType)
			throws WPSException {
		// Returns -1 for any input.
		return -1;
	}

	public synchronized int PauseResumeVideoFile() throws WPSException {
		Log.d("AWSENDER", String.format("WPSClient:: PauseResumeVideoFile %s", GetStatus()));

		if (STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);

		int nResult;
		// The same pause command with argument 0 and the stream URL is sent in both the playing
		// and the paused file-stream state.
		if (STATUS.STATUS_PLAY_FILE_STREAM == GetStatus() || STATUS.STATUS_PAUSE_FILE_STREAM == GetStatus()) {
			int RET = m_CmdClient.PauseVideo((byte) 0, m_strStreamURL);
			if (RET == 0) {
				throw new WPSException(Error.WPS_PAUSE_VIDEO, null, null, null);
			}
			nResult = RETURN(0);
		} else
			nResult = RETURN(0);

		return nResult;
	}

	public void SetVideoFileRepeat(boolean bEnable) {
		Log.d("AWSENDER", String.format("SetVideoFileRepeat %s", bEnable));
		m_bVideoRepeat = bEnable;
	}

	public boolean GetVideoFileRepeat() {
		return m_bVideoRepeat;
	}

	public synchronized int SeekVideoFile(int ulTO_TIME) throws WPSException {
		Log.d("AWSENDER", String.format("SeekVideoFile %d", ulTO_TIME));

		if (STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);

		int nResult;
		// Seeking works only while a file stream plays; the progress is recorded before the
		// command, so it changes even when the device rejects the seek.
		if (STATUS.STATUS_PLAY_FILE_STREAM == GetStatus()) {
			m_nMediaProgress = ulTO_TIME;
			int RET = m_CmdClient.SeekVideo((byte) 0, ulTO_TIME, m_strStreamURL);
			if (RET == 0) {
				throw new WPSException(Error.WPS_SEEK_VIDEO, null, null, null);
			}
			nResult = RETURN(0);
		} else
			nResult = RETURN(0);
		return nResult;
	}

	// ================= Stop All Transmission && Reserve Function Codes
	// ========================

	public synchronized void StopAll() throws WPSException {
		// NONE stops every transmission kind that StopTheOthers handles.
		Log.v("AWSENDER", "WPSClient:: StopAll");
		StopTheOthers(IAM.NONE);
	}

	public STATUS GetStatus() {

		// Video states come from the command client. Otherwise an image client that is neither
		// stopped nor disconnected gives play or pause image, and if not the command client's
		// state is used; any state left unmapped is reported as disconnected.
		if (!m_CmdClient.IsConnected()) { // CmdClient Status
			return STATUS.STATUS_DISCONNECTED;
		} else {

			CmdClient.STATUS cmd_status;

			cmd_status = m_CmdClient.GetStatus();
			switch (cmd_status) {
			case STATUS_PLAY_VIDEO:
				return STATUS.STATUS_PLAY_FILE_STREAM;

			case STATUS_PAUSE_VIDEO:
				return STATUS.STATUS_PAUSE_FILE_STREAM;

			default:

				IBClient.STATUS ib_status;

				ib_status = m_IBClient.GetStatus();

				if (IBClient.STATUS.STATUS_DISCONNECTED != ib_status && IBClient.STATUS.STATUS_STOP != ib_status) { // IBClient
																															// Status
					switch (ib_status) {
					case STATUS_STOP:
						return STATUS.STATUS_STOP;

					case STATUS_PLAY:
						return STATUS.STATUS_PLAY_IMAGE;

					case STATUS_PAUSE:
						return STATUS.STATUS_PAUSE_IMAGE;

					case STATUS_DISCONNECTED:
						return STATUS.STATUS_DISCONNECTED;
					}
				} else {

					switch (cmd_status) {
					case STATUS_PLAY_VIDEO:
						return STATUS.STATUS_PLAY_FILE_STREAM;

					case STATUS_PAUSE_VIDEO:
						return STATUS.STATUS_PAUSE_FILE_STREAM;

					case STATUS_STOP:
						return STATUS.STATUS_STOP;

					case STATUS_PLAY_IMAGE:
						return STATUS.STATUS_PLAY_IMAGE;

					case STATUS_PAUSE_IMAGE:
						return STATUS.STATUS_PAUSE_IMAGE;
					}
				}

				return STATUS.STATUS_DISCONNECTED;
			}
		}
	}

	public int GetFrameCount() {
		return m_IBClient.GetFrameCount();
	}

	public double GetDataCount() {
		return m_IBClient.GetDataCount();
	}

	// ================= Logout
	// ========================
	public synchronized void Logout() throws WPSException {
		Log.d("AWSENDER", String.format("WPSClient:: Logout %s", GetStatus()));

		StopTheOthers(IAM.NONE); // 為釋放資源
		m_CmdClient.CloseConnect();
		m_strVideoFile = "";
		((Buffer) m_strStreamURL).clear();
		m_strStreamURL.array()[0] = 0;
		try {
			m_addrDevice = InetAddress.getByName("0.0.0.0");
		} catch (UnknownHostException e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}

	}

	public boolean IsFuncPending() {
		// True when either the command client or this object reports a pending call.
		return m_CmdClient.IsFuncPending() || m_bFuncPending;
	}

	public boolean IsSupportDLNA() {
		return false;
	}

	// ================= Event Override
	// ========================

	public void OnStartPlayImage(byte pucSplit) {
		// A device-requested start: the flag makes StartPlayImageImpl skip the conference check
		// and the stop on split change. Errors are only logged, and the flag is cleared on both
		// outcomes.
		m_bConferenceControl = true;

		try {
			StartPlayImage(pucSplit);
		} catch (WPSException e) {
			Log.e("AWSENDER", "WPSClient:: ", e);
		}

		m_bConferenceControl = false;
	}

	public void OnStopPlayImage(byte pucSplit) {
		try {
			StopPlayImage();
		} catch (WPSException e) {
			Log.e("AWSENDER", "WPSClient:: ", e);
		}
	}

	public void OnChangeValue(byte[] sName, byte[] sValue) {
	}

	public void OnDeviceNotice(byte[] pucMSG_CODE) {
	}

	public synchronized void OnStopVideo(byte[] STOP_INFO) {
		try {
			// Status byte 0 with repeat enabled replays the stream; otherwise a set video file is
			// forgotten and the image connection is closed.
			if (STOP_INFO[0] == 0 && GetVideoFileRepeat()) {
				m_CmdClient.RepeatMedia(m_strStreamURL);
			} else if (m_strVideoFile.length() > 0) {
				m_strVideoFile = "";
				m_IBClient.CloseConnect();
			}
		} catch (WPSException e) {
			Log.e("AWSENDER", "WPSClient:: ", e);
		}
	}

	public void OnRelayCommand(byte[] pCmdData) {
	}

	public void OnKeyboardCommand(byte[] pCmdData) {
	}

	public void OnMouseCommand(byte[] pCmdData) {
	}

	public void OnTouchEvent(byte id, int x, int y, byte state) {
	}

	public void OnStringInput(byte[] pCmdData) {
	}

	void OnForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage,
			ByteBuffer strReplyMessage) {

	}

	public synchronized void OnConnectClose() {
		// Losing the command connection runs a full logout, and any error from it is only logged.
		Log.w("AWSENDER", "WPSClient:: OnConnectClose()");

		try {
			Logout();
		} catch (WPSException e) {
			Log.e("AWSENDER", "WPSClient:: ", e);
		}
	}

	public synchronized void OnSendIBError() {
		// Image sending or capture errors end the image session through StopPlayImage, and
		// failures there are only logged.
		Log.w("AWSENDER", "WPSClient:: OnSendIBError()");

		try {
			StopPlayImage();
		} catch (WPSException e) {
			Log.e("AWSENDER", "WPSClient:: ", e);
		}
	}
	public synchronized void OnCapEngineError(int errorCode) {
		Log.w("AWSENDER", "WPSClient:: OnCapEngineError()");

		try {
			StopPlayImage();
		} catch (WPSException e) {
			Log.e("AWSENDER", "WPSClient:: ", e);
		}
	}

	// ================================================================

	protected void StopTheOthers(IAM iam) throws WPSException {
		// Image streaming is the only kind stopped here, and only when the caller is not starting
		// image playback itself.
		Log.v("AWSENDER", String.format("WPSClient:: StopTheOthers %s", iam));

		if (IAM.IMAGE_BLOCK != iam) {
			StopPlayImage();
		}
	}
}
