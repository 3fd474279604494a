package standin.pcsender;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

/**
 * PC sender stand-in (a device: the PC whose screen the tablet's side pad shows). It connects to
 * the side-pad receiver on this machine's loopback, logs in, plays one picture (scaled to the size
 * the receiver asks for and sent as one JPEG block) and prints each key, text and touch that comes
 * back. Wire layout: Wire.
 *
 *   java -cp target/test-classes:target/classes standin.pcsender.PcSender [port [picture file]]
 */
public class PcSender implements Closeable
{
	/** What came back from the receiver, one line each, as printed. */
	public final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
	private final Socket mSocket;
	private final DataOutputStream mOut;
	private final BufferedImage mPicture;

	public PcSender(int port, String userName, BufferedImage picture) throws IOException
	{
		mPicture = picture;
		mSocket = new Socket(InetAddress.getLoopbackAddress(), port);
		mOut = new DataOutputStream(mSocket.getOutputStream());
		// os type 10 (Windows), app type 10, input type 20 (mouse)
		Wire.send(mOut, Wire.LOGIN, 10, 10, 20, userName);
		Thread reader = new Thread(this::readLoop, "pc sender");
		reader.setDaemon(true);
		reader.start();
	}

	/** Asks the receiver to show this PC's screen. */
	public void play() throws IOException
	{
		Wire.send(mOut, Wire.PLAY, mPicture.getWidth(), mPicture.getHeight());
	}

	private void sendPicture(int width, int height) throws IOException
	{
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(mPicture, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(scaled, "jpg", jpeg);
		Wire.send(mOut, Wire.IMAGE, 0, 0, width - 1, height - 1, Wire.CODEC_JPEG, true, jpeg.toByteArray());
		report("sent picture " + width + "x" + height);
	}

	private void readLoop()
	{
		try {
			DataInputStream in = new DataInputStream(mSocket.getInputStream());
			while (true) {
				DataInputStream m = Wire.read(in);
				switch (m.readInt()) {
				case Wire.LOGIN_REPLY:
					boolean ok = m.readBoolean();
					report(ok ? "login accepted, key " + m.readInt() : "login refused");
					break;
				case Wire.SIZE: sendPicture(m.readInt(), m.readInt()); break;
				case Wire.START: play(); break;
				case Wire.HALT: report("play stopped by the receiver"); break;
				case Wire.KEY_DOWN: report("key down " + m.readShort()); break;
				case Wire.KEY_UP: report("key up " + m.readShort()); break;
				case Wire.TEXT: report("text " + m.readUTF()); break;
				case Wire.MOUSE_MOVE:
					report("mouse move " + m.readFloat() + " " + m.readFloat() + " left " + m.readBoolean() + " right " + m.readBoolean());
					break;
				case Wire.LEFT_PRESS: report("left button press"); break;
				case Wire.RIGHT_PRESS: report("right button press"); break;
				case Wire.TOUCH_END: report("touch end"); break;
				case Wire.TOUCH:
					report("touch " + (int) m.readChar() + " " + m.readShort() + " " + m.readShort() + " state " + (int) m.readChar());
					break;
				case Wire.WHEEL: report("wheel " + (int) m.readChar()); break;
				default: break;
				}
			}
		} catch (IOException e) {
			report("connection closed");
		}
	}

	private void report(String line)
	{
		System.out.println("pc sender: " + line);
		got.add(line);
	}

	@Override
	public void close() throws IOException
	{
		mSocket.close();
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7200;
		BufferedImage picture;
		if (args.length > 1) {
			picture = ImageIO.read(new File(args[1]));
		} else {
			picture = new BufferedImage(1280, 800, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = picture.createGraphics();
			g.setColor(new Color(0x3366CC));
			g.fillRect(0, 0, 1280, 800);
			g.dispose();
		}
		PcSender sender = new PcSender(port, System.getProperty("user.name", "PC"), picture);
		sender.play();
		while (!"connection closed".equals(sender.got.take())) {
		}
	}
}
