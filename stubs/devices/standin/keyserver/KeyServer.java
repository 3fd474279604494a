package standin.keyserver;

import com.telverel.receiverutil.KeyClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Licence key server stand-in (a server that can't be had): it listens on this machine's loopback
 * and refuses every request KeyClient sends. Requests are "head|length|payload|"; the answer to the
 * handshake "conn" is a "list" whose session key (RC4 with the client's key) fails KeyClient's
 * check, so no session ever starts; "private" (register) and "deac" (deregister) get "fail".
 *
 *   java -cp target/test-classes:target/classes standin.keyserver.KeyServer [port [RC4 key]]
 */
public class KeyServer
{
	private static final String NO_SESSION = "refused";
	private final ServerSocket mServer;
	private final String mRC4Key;
	private final KeyClient mCipher = new KeyClient("", "", "", "", "");
	private final AtomicInteger mRefused = new AtomicInteger();

	public KeyServer(int port, String rc4Key) throws IOException
	{
		mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		mRC4Key = rc4Key;
		Thread t = new Thread(this::acceptLoop, "key server");
		t.setDaemon(true);
		t.start();
	}

	public int getPort()
	{
		return mServer.getLocalPort();
	}

	/** How many requests were refused so far. */
	public int refused()
	{
		return mRefused.get();
	}

	private void acceptLoop()
	{
		try {
			while (true) {
				Socket s = mServer.accept();
				Thread t = new Thread(() -> serve(s), "key server client");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket s)
	{
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			String head;
			while ((head = field(in)) != null) {
				int length = Integer.parseInt(field(in));
				in.readNBytes(length + 1); // the payload and its closing '|'
				String answer = head.equals("conn") ? "list" : head;
				byte[] content = head.equals("conn") ? mCipher.RC4(NO_SESSION.getBytes(), mRC4Key)
						: mCipher.RC4("fail".getBytes(), NO_SESSION);
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				reply.write((answer + "|" + content.length + "|").getBytes());
				reply.write(content);
				reply.write('|');
				out.write(reply.toByteArray());
				out.flush();
				mRefused.incrementAndGet();
				System.out.println("key server: refused " + head + " from " + socket.getRemoteSocketAddress());
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("key server: " + e);
		}
	}

	/** Reads up to the next '|', passing over the padding zeros between requests; null at the end. */
	private static String field(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '|') {
			if (c < 0)
				return null;
			if (c != 0)
				sb.append((char) c);
		}
		return sb.toString();
	}

	public static void main(String[] args) throws Exception
	{
		KeyServer server = new KeyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000,
				args.length > 1 ? args[1] : KeyClient.getDefaultRC4Key());
		System.out.println("key server: listening on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
