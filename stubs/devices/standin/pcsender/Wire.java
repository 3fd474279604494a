package standin.pcsender;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in part: the side pad's wire layout, shared by the PC sender stand-in (PcSender) and the
 * receiver engine stand-in (standin.host.ShadowMOPReceiver). Each message is an int type, an int
 * payload length and the payload, big-endian (DataOutputStream's forms).
 */
public final class Wire
{
	// sender -> receiver
	public static final int LOGIN = 1;        // int osType, int appType, int inputType, UTF user name
	public static final int PLAY = 2;         // int width, int height: the sender's screen
	public static final int IMAGE = 3;        // int left, top, right, bottom (inclusive), int codec, boolean last, compressed bytes
	// receiver -> sender
	public static final int LOGIN_REPLY = 11; // boolean accepted, int sender key
	public static final int SIZE = 12;        // int width, int height: the picture size to send
	public static final int START = 13;       // the receiver asks for the picture
	public static final int HALT = 14;        // the receiver stops the play
	public static final int KEY_DOWN = 20;    // short key code
	public static final int KEY_UP = 21;      // short key code
	public static final int TEXT = 22;        // UTF text
	public static final int MOUSE_MOVE = 23;  // float x, float y (0..65536), boolean left, boolean right
	public static final int LEFT_PRESS = 24;
	public static final int RIGHT_PRESS = 25;
	public static final int TOUCH_END = 26;
	public static final int TOUCH = 27;       // char id, short x, short y, char state
	public static final int WHEEL = 28;       // char delta

	public static final int CODEC_JPEG = 4;

	/** Writes one message; the fields go in the Java type they have, a byte[] as it is. */
	public static void send(DataOutputStream out, int type, Object... fields) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(bytes);
		for (Object f : fields) {
			if (f instanceof Integer) p.writeInt((Integer) f);
			else if (f instanceof Short) p.writeShort((Short) f);
			else if (f instanceof Character) p.writeChar((Character) f);
			else if (f instanceof Float) p.writeFloat((Float) f);
			else if (f instanceof Boolean) p.writeBoolean((Boolean) f);
			else if (f instanceof String) p.writeUTF((String) f);
			else p.write((byte[]) f);
		}
		synchronized (out) {
			out.writeInt(type);
			out.writeInt(bytes.size());
			bytes.writeTo(out);
			out.flush();
		}
	}

	/** Reads one message; the stream it gives holds the type (an int), then the payload. */
	public static DataInputStream read(DataInputStream in) throws IOException
	{
		int type = in.readInt();
		byte[] b = new byte[4 + in.readInt()];
		in.readFully(b, 4, b.length - 4);
		ByteBuffer.wrap(b).putInt(type);
		return new DataInputStream(new ByteArrayInputStream(b));
	}
}
