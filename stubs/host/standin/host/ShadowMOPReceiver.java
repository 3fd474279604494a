/*
 * Init opens the listening socket and an accept thread, and each accepted sender gets its own
 * reading thread running serve. A login takes the next key and enters the sender table, a play
 * makes that key the playing one, and image blocks from that sender go through the direct buffer
 * to the receiver's DecodeJpg and RenderJpg. Input methods write to the playing sender's stream.
 * Release closes the server and the logged-in senders' sockets, so their reading threads end in
 * the logout path.
 */
package standin.host;

import android.util.Log;

import com.telverel.receiverutil.MOPReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.pcsender.Wire;

/**
 * Stand-in for the receiver engine behind MOPReceiver's native methods (its library can't be had):
 * it accepts PC senders (standin.pcsender.PcSender, layout in Wire) on this machine's loopback at
 * the port of the setting standin.sidepad.port (7200 when unset, 0 for any free port), hands their
 * logins and pictures to MOPReceiver's own Java callbacks, and sends the panel's keys, text and
 * touches back to the sender that plays.
 */
@Implements(MOPReceiver.class)
public class ShadowMOPReceiver
{
	private static ShadowMOPReceiver sEngine = null;

	@RealObject
	private MOPReceiver mReceiver;
	private ServerSocket mServer = null;
	private final Map<Integer, Sender> mSenders = new ConcurrentHashMap<Integer, Sender>();
	private int mNextKey = 1;
	private volatile int mPlaying = 0;
	private volatile ByteBuffer mBuffer = null;
	private volatile int mScreenWidth, mScreenHeight;

	/** The port the engine listens on, for a sender started in the same process. */
	public static int getPort()
	{
		return sEngine.mServer.getLocalPort();
	}

	private class Sender
	{
		final Socket socket;
		final DataOutputStream out;
		int key, osType, appType, inputType;

		Sender(Socket s) throws IOException
		{
			socket = s;
			out = new DataOutputStream(s.getOutputStream());
		}
	}

	@Implementation
	protected int Init(int width, int height, String receiverName, char[] license, boolean supportMultiTouch, String receiverModelName)
	{
		Release();
		mScreenWidth = width;
		mScreenHeight = height;
		try {
			mServer = new ServerSocket(Integer.getInteger("standin.sidepad.port", 7200), 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			Log.e("receiver", "side-pad receiver stand-in: " + e);
			mReceiver.onReceiverInitFail();
			return -1;
		}
		sEngine = this;
		Log.i("receiver", "side-pad receiver stand-in " + receiverName + " on port " + mServer.getLocalPort());
		startThread("side-pad accept", () -> {
			try {
				while (true) {
					Sender s = new Sender(mServer.accept());
					startThread("side-pad sender", () -> serve(s));
				}
			} catch (IOException e) {
				// released
			}
		});
		mReceiver.onReceiverReady();
		return 0;
	}

	private static void startThread(String name, Runnable r)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void serve(Sender s)
	{
		try {
			DataInputStream in = new DataInputStream(s.socket.getInputStream());
			while (true) {
				DataInputStream m = Wire.read(in);
				switch (m.readInt()) {
				case Wire.LOGIN:
					s.osType = m.readInt();
					s.appType = m.readInt();
					s.inputType = m.readInt();
					synchronized (this) {
						s.key = mNextKey++;
					}
					boolean accepted = mReceiver.onLogin(s.inputType, s.osType, s.appType, s.key, 0);
					Wire.send(s.out, Wire.LOGIN_REPLY, accepted, s.key);
					if (!accepted) {
						s.socket.close();
						return;
					}
					mSenders.put(s.key, s);
					mReceiver.onLoginSuccess(s.key);
					break;
				case Wire.PLAY:
					mPlaying = s.key;
					mReceiver.onStartPlayImage(s.osType, s.appType, s.inputType, s.key);
					mReceiver.ChangeFrameBuf(m.readInt(), m.readInt(), Wire.CODEC_JPEG, false);
					Wire.send(s.out, Wire.SIZE, mScreenWidth, mScreenHeight);
					break;
				case Wire.IMAGE:
					image(s, m);
					break;
				default:
					break;
				}
			}
		} catch (IOException e) {
			if (mSenders.remove(s.key) != null) {
				if (mPlaying == s.key) {
					mPlaying = 0;
					mReceiver.onStopPlayImage(s.key);
					// the panel goes back to standby when the PC that plays leaves
					ReflectionHelpers.callInstanceMethod(mReceiver, "DisplayStandbyScreen");
				}
				mReceiver.onLogout(s.key);
			}
		}
	}

	/** One image block: into the buffer handed over by InitJpgDirectBuffer, then decoded and rendered. */
	private void image(Sender s, DataInputStream m) throws IOException
	{
		int left = m.readInt(), top = m.readInt(), right = m.readInt(), bottom = m.readInt();
		int codec = m.readInt();
		boolean last = m.readBoolean();
		byte[] data = m.readAllBytes();
		ByteBuffer buffer = mBuffer;
		if (s.key != mPlaying || buffer == null || data.length > buffer.capacity())
			return;
		buffer.clear();
		buffer.put(data);
		ClassParameter<?>[] block = ClassParameter.fromComponentLists(
				new Class<?>[] { int.class, int.class, int.class, int.class, int.class, boolean.class, int.class },
				new Object[] { left, top, right, bottom, data.length, last, codec });
		ReflectionHelpers.callInstanceMethod(mReceiver, "DecodeJpg", block);
		ReflectionHelpers.callInstanceMethod(mReceiver, "RenderJpg", block);
	}

	/** Sends one input message to the sender that plays; -1 when none plays. */
	private int toSender(int type, Object... fields)
	{
		Sender s = mSenders.get(mPlaying);
		if (s == null)
			return -1;
		try {
			Wire.send(s.out, type, fields);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected void SetReceiverScreenSize(int width, int height)
	{
		mScreenWidth = width;
		mScreenHeight = height;
	}

	@Implementation
	protected int InitJpgDirectBuffer(ByteBuffer direct_buf)
	{
		mBuffer = direct_buf;
		return 0;
	}

	@Implementation
	protected int GetCurPrimaryKey()
	{
		return mPlaying;
	}

	@Implementation
	protected int IsAnyonePlayImage()
	{
		return mPlaying != 0 ? 1 : 0;
	}

	@Implementation
	protected int StartPlayImage(int nPrimaryKey, byte split)
	{
		Sender s = mSenders.get(nPrimaryKey);
		if (s == null)
			return -1;
		try {
			Wire.send(s.out, Wire.START);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected int StopPlayImage(int nPrimaryKey)
	{
		Sender s = mSenders.get(nPrimaryKey);
		if (s == null || mPlaying != nPrimaryKey)
			return -1;
		mPlaying = 0;
		try {
			Wire.send(s.out, Wire.HALT);
		} catch (IOException e) {
			// the sender is gone; its logout follows
		}
		mReceiver.onStopPlayImage(nPrimaryKey);
		return 0;
	}

	@Implementation
	protected int StopPlayImageAll()
	{
		return mPlaying != 0 ? StopPlayImage(mPlaying) : 0;
	}

	@Implementation
	protected int ForceSenderLogoutAll()
	{
		for (Sender s : mSenders.values()) {
			try {
				s.socket.close();
			} catch (IOException e) {
				// closed already
			}
		}
		return 0;
	}

	@Implementation
	protected int Release()
	{
		ForceSenderLogoutAll();
		if (mServer != null) {
			try {
				mServer.close();
			} catch (IOException e) {
				// closed already
			}
		}
		return 0;
	}

	@Implementation
	protected int KeyboardDown(short keyCode)
	{
		return toSender(Wire.KEY_DOWN, keyCode);
	}

	@Implementation
	protected int KeyboardUp(short keyCode)
	{
		return toSender(Wire.KEY_UP, keyCode);
	}

	@Implementation
	protected int SendStringInput(byte[] str, String str2)
	{
		return toSender(Wire.TEXT, str2);
	}

	@Implementation
	protected int MouseMove(float ax, float ay, boolean leftButtonDown, boolean rightButtonDown)
	{
		return toSender(Wire.MOUSE_MOVE, ax, ay, leftButtonDown, rightButtonDown);
	}

	@Implementation
	protected int LeftButtonPressBegan()
	{
		return toSender(Wire.LEFT_PRESS);
	}

	@Implementation
	protected int RightButtonPressBegan()
	{
		return toSender(Wire.RIGHT_PRESS);
	}

	@Implementation
	protected int TouchEnd()
	{
		return toSender(Wire.TOUCH_END);
	}

	@Implementation
	protected int SendTouchEvent(char id, short x, short y, char state)
	{
		return toSender(Wire.TOUCH, id, x, y, state);
	}

	@Implementation
	protected void MouseWheel(char delta)
	{
		toSender(Wire.WHEEL, delta);
	}

	@Resetter
	public static void reset()
	{
		if (sEngine != null)
			sEngine.Release();
		sEngine = null;
	}
}
