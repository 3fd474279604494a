/*
 * Stand-in for a receiver, the screen-sharing device of the projector: a plain Java program on
 * this machine's loopback addresses. It answers discovery (UDP 1047) with its announce record,
 * takes the command channel (TCP 3268: login with or without a code, keep-alive both ways,
 * device capabilities, play commands), the image block channel (TCP 3269: saves each picture
 * to the folder with a running number and acknowledges it) and the audio channel (TCP 3270:
 * appends the PCM to audio.pcm in the folder). It logs what it gets, and speaks the bytes of the
 * SDK's CmdClient, IBClient and AudioProto; the command prefix is the one the sender uses.
 *
 * java -cp target/test-classes:target/classes standin.receiver.Receiver ADDRESS NAME CODE|- FOLDER
 *      [--size WxH] [--no-keepalive]
 * Typed commands: "keepalive off", "keepalive on", "quit".
 */
package standin.receiver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Receiver
{
    public static final int DISCOVERY_PORT = 1047;
    public static final int COMMAND_PORT = 3268;
    public static final int IMAGE_PORT = 3269;
    public static final int AUDIO_PORT = 3270;
    static final short PROTOCOL_VERSION = 0x0128;
    static final byte JPEG_FORMAT = 4;

    private static final byte[] ALIVE = "wppalive".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IB_PREFIX = {'w', 'p', 'p', 'i', 'b', 0, 0};
    private static final byte[] AUDIO_PREFIX = "AudioPro".getBytes(StandardCharsets.US_ASCII);

    private final InetAddress address;
    private final String name;
    private final String code;
    private final File folder;
    private short width;
    private short height;
    private byte bpp = 24;
    private volatile boolean keepAlive = true;
    private volatile boolean ackImages = false;
    private int pictures = 0;
    private int loggedIn = 0;
    private final List<java.io.Closeable> open = new CopyOnWriteArrayList<>();

    public Receiver(String address, String name, String code, File folder, int width, int height) throws IOException
    {
        this.address = InetAddress.getByName(address);
        this.name = name;
        this.code = code;
        this.folder = folder;
        this.width = (short) width;
        this.height = (short) height;
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 4) {
            System.err.println("usage: Receiver ADDRESS NAME CODE|- FOLDER [--size WxH] [--no-keepalive]");
            System.exit(2);
        }
        int w = 1280, h = 720;
        boolean alive = true;
        for (int i = 4; i < args.length; i++) {
            if (args[i].equals("--size")) {
                String[] wh = args[++i].split("x");
                w = Integer.parseInt(wh[0]);
                h = Integer.parseInt(wh[1]);
            } else if (args[i].equals("--no-keepalive")) {
                alive = false;
            }
        }
        Receiver r = new Receiver(args[0], args[1], args[2].equals("-") ? null : args[2], new File(args[3]), w, h);
        r.setKeepAlive(alive);
        r.start();
        Runtime.getRuntime().addShutdownHook(new Thread(r::stop));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) {
                break;
            } else if (line.trim().startsWith("keepalive")) {
                r.setKeepAlive(line.trim().endsWith("on"));
            }
        }
        r.stop();
        System.exit(0);
    }

    public void start() throws IOException
    {
        try {
            listen();
        } catch (IOException e) {
            stop();
            throw e;
        }
        log("up at " + address.getHostAddress() + ", display " + width + "x" + height + ", login code "
                + (code == null ? "off" : "on") + ", pictures to " + folder);
    }

    private void listen() throws IOException
    {
        folder.mkdirs();
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, DISCOVERY_PORT));
        open.add(udp);
        loop("discovery", () -> {
            byte[] buf = new byte[64];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            udp.receive(p);
            log("discovery request from " + p.getSocketAddress());
            byte[] rec = announce();
            udp.send(new DatagramPacket(rec, rec.length, p.getSocketAddress()));
        });
        serve(COMMAND_PORT, this::command);
        serve(IMAGE_PORT, this::images);
        serve(AUDIO_PORT, this::audio);
    }

    /**
     * Closes every socket, so a connected sender sees the connection close.
     */
    public void stop()
    {
        if (open.isEmpty()) {
            return;
        }
        for (java.io.Closeable c : open) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
        open.clear();
        log("stopped");
    }

    /**
     * Stops or resumes sending the keep-alive ROLL to logged-in senders.
     */
    public void setKeepAlive(boolean on)
    {
        keepAlive = on;
        log("keep-alive " + (on ? "on" : "off"));
    }

    interface Step
    {
        void run() throws IOException;
    }

    interface Handler
    {
        void handle(Socket s, DataInputStream in, OutputStream out) throws IOException;
    }

    private void loop(String what, Step step)
    {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    step.run();
                }
            } catch (IOException e) {
                log(what + " ended: " + e);
            }
        }, "receiver " + what);
        t.setDaemon(true);
        t.start();
    }

    private void serve(int port, Handler handler) throws IOException
    {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        open.add(server);
        loop("port " + port, () -> {
            Socket s = server.accept();
            open.add(s);
            log("connection on port " + port + " from " + s.getRemoteSocketAddress());
            loop("connection " + s.getRemoteSocketAddress(), () -> {
                try {
                    handler.handle(s, new DataInputStream(s.getInputStream()), s.getOutputStream());
                } finally {
                    s.close();
                }
                throw new EOFException("closed");
            });
        });
    }

    /** The 128-byte announce record, as DevAnnounceType reads it. */
    byte[] announce()
    {
        ByteBuffer b = ByteBuffer.allocate(128);
        b.put(address.getAddress());
        b.put(Arrays.copyOf("STANDIN".getBytes(StandardCharsets.US_ASCII), 16));
        b.putShort(PROTOCOL_VERSION);
        b.putShort((short) COMMAND_PORT).putShort((short) IMAGE_PORT).putShort((short) 0).putShort((short) 0);
        b.put((byte) (code == null ? 1 : 0));
        b.put((byte) 0);
        b.put(new byte[2]);
        b.put(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 32));
        b.put(Arrays.copyOf(("STANDIN-" + address.getHostAddress()).getBytes(StandardCharsets.US_ASCII), 32));
        return b.array();
    }

    /** The DEVICE_CAP answer, as DeviceCapType reads it: JPEG images only, no video. */
    private synchronized byte[] capabilities()
    {
        ByteBuffer b = ByteBuffer.allocate(42 + 1 + 2 + 256);
        b.putShort(width).putShort(height).put((byte) 32).put(bpp).put("888".getBytes(StandardCharsets.US_ASCII));
        b.putShort(width).putShort(height).put(bpp);
        b.put((byte) 0x08).put((byte) 0).put((byte) 0);
        b.put((byte) 10).put((byte) 5);
        b.position(41);
        b.put((byte) 1).put(JPEG_FORMAT);
        b.put((byte) 0).put((byte) 0);
        return b.array();
    }

    private void command(Socket s, DataInputStream in, OutputStream out) throws IOException
    {
        byte[] prefix = null;
        boolean session = false;
        int rocks = 0;
        while (true) {
            byte[] head = new byte[8];
            in.readFully(head);
            if (Arrays.equals(head, ALIVE)) {
                String rock = new String(read(in, 4), StandardCharsets.US_ASCII);
                if (rocks++ % 20 == 0) {
                    log("keep-alive " + rock + " from the sender (" + rocks + ")");
                }
                continue;
            }
            if (prefix == null) {
                prefix = head;
            } else if (!Arrays.equals(prefix, head)) {
                log("unknown frame start " + Arrays.toString(head) + ", closing");
                return;
            }
            int cmd = in.readUnsignedByte();
            byte[] answer;
            switch (cmd) {
                case 128: // DEVICE_CAP
                    answer = capabilities();
                    break;
                case 130: // DEVICE_STATUS
                    answer = new byte[] {(byte) (ackImages ? 1 : 0), 0};
                    break;
                case 132: // LOGIN
                case 146: { // LOGIN_EX
                    byte[] p = read(in, cmd == 132 ? 60 : 128);
                    String user = text(p, 0, 48);
                    boolean ok = code == null || code.equals(text(p, 52, 8));
                    log("login " + (cmd == 146 ? "(ex) " : "") + "of \"" + user + "\": " + (ok ? "accepted" : "refused"));
                    answer = new byte[] {(byte) (ok ? 1 : 0)};
                    if (ok && !session) {
                        session = true;
                        synchronized (this) {
                            loggedIn++;
                        }
                        roll(s, out);
                    }
                    break;
                }
                case 144: // CONNECT_THRU_IP
                    answer = announce();
                    break;
                case 134: // START_PLAY_IMAGE
                case 140: // START_PLAY_ACKIMAGE
                    ackImages = cmd == 140;
                    log("start play image, split " + read(in, 1)[0] + (ackImages ? ", acknowledged" : ""));
                    answer = new byte[] {1};
                    break;
                case 136: // STOP_PLAY_IMAGE
                    log("stop play image, split " + read(in, 1)[0]);
                    answer = new byte[] {1};
                    break;
                case 138: // CHECK_NCC
                    answer = new byte[] {1};
                    break;
                case 142: // SET_PRE_BUF_TIME
                    log("pre-buffer time " + ByteBuffer.wrap(read(in, 18)).getShort() + " ms");
                    answer = new byte[] {1};
                    break;
                case 148: // PAUSE_PLAY_IMAGE
                case 156: // HIDE_SCREEN
                case 182: // CLEAR_SCREEN
                case 168: // SET_VIDEO_VOL
                    log("command " + cmd + " with " + read(in, 1)[0]);
                    answer = new byte[] {1};
                    break;
                case 178: // GET_KEY
                    answer = ByteBuffer.allocate(4).putInt(s.getPort()).array();
                    break;
                case 186: // SET_FRAME_BUFFER
                    answer = frameBuffer(read(in, 21));
                    break;
                case 192: { // FORWARD: recipient, size, 24 bytes, the message; answered with an empty reply
                    ByteBuffer h = ByteBuffer.wrap(read(in, 32));
                    int recipient = h.getInt();
                    byte[] message = read(in, h.getInt());
                    log("message for " + recipient + ": " + text(message, 0, message.length));
                    answer = new byte[16];
                    break;
                }
                case 188: // GET_SENDER_COUNT
                    synchronized (this) {
                        answer = ByteBuffer.allocate(4).putInt(loggedIn).array();
                    }
                    break;
                default:
                    log("unsupported command " + cmd + ", closing");
                    return;
            }
            synchronized (out) {
                out.write(prefix);
                out.write(cmd + 1);
                out.write(answer);
                out.flush();
            }
        }
    }

    /** Accepts the frame buffer asked for and answers as SET_FB reads it. */
    private synchronized byte[] frameBuffer(byte[] p)
    {
        ByteBuffer req = ByteBuffer.wrap(p);
        width = req.getShort();
        height = req.getShort();
        bpp = req.get();
        byte colorSpace = req.get();
        req.get();
        byte codec = req.get();
        log("frame buffer " + width + "x" + height + " bpp " + bpp + " colour space " + colorSpace + " format " + codec);
        return ByteBuffer.allocate(21).put((byte) 0).putShort(width).putShort(height).put(bpp).put(colorSpace)
                .put(codec).array();
    }

    /** Sends the keep-alive ROLL every second while keep-alive is on. */
    private void roll(Socket s, OutputStream out)
    {
        loop("keep-alive", () -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (s.isClosed()) {
                throw new EOFException("closed");
            }
            if (keepAlive) {
                synchronized (out) {
                    out.write(ALIVE);
                    out.write("ROLL".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            }
        });
    }

    private void images(Socket s, DataInputStream in, OutputStream out) throws IOException
    {
        out.write(IB_PREFIX);
        out.write(new byte[] {0x10, 0, 0, 0, 0});
        while (true) {
            byte[] head = read(in, 8);
            if (new String(head, StandardCharsets.US_ASCII).equals("SenderId")) {
                log("sender key " + ByteBuffer.wrap(read(in, 24)).getInt());
                continue;
            }
            ByteBuffer h = ByteBuffer.allocate(46).put(head).put(read(in, 38));
            h.flip();
            int fmt = h.get(8);
            int x1 = h.getShort(14), y1 = h.getShort(16), x2 = h.getShort(18), y2 = h.getShort(20);
            int orgBytes = h.getInt(22);
            boolean sumOk = h.getInt(26) == x1 + y1 + x2 + y2 + orgBytes;
            byte[] payload = read(in, h.getInt(34));
            ByteBuffer tail = ByteBuffer.wrap(read(in, 42));
            int serial = tail.getInt(0);
            int block = tail.getShort(5), blocks = tail.getShort(7);
            String tag = new String(tail.array(), 36, 6, StandardCharsets.US_ASCII);
            File f;
            synchronized (this) {
                f = new File(folder, String.format("%04d.%s", ++pictures, fmt == JPEG_FORMAT ? "jpg" : "bin"));
            }
            try (FileOutputStream o = new FileOutputStream(f)) {
                o.write(payload);
            }
            log("picture " + f.getName() + ": " + (x2 - x1 + 1) + "x" + (y2 - y1 + 1) + " at " + x1 + "," + y1
                    + ", block " + block + "/" + blocks + ", serial " + serial + ", " + payload.length + " bytes"
                    + (sumOk && tag.equals("IBTAIL") ? "" : ", BAD HEADER OR TAIL"));
            if (ackImages) {
                synchronized (out) {
                    out.write(IB_PREFIX);
                    out.write(0x10);
                    out.write(ByteBuffer.allocate(4).putInt(serial).array());
                    out.flush();
                }
            }
        }
    }

    private void audio(Socket s, DataInputStream in, OutputStream out) throws IOException
    {
        ByteBuffer header = ByteBuffer.wrap(read(in, 44));
        log("audio " + header.getInt() + " Hz, " + header.getInt() + " channels, " + header.getInt() + " bits");
        out.write(AUDIO_PREFIX);
        out.write(0x14);
        out.write(ByteBuffer.allocate(34).putShort((short) 0x1001).putInt(48000).array());
        long total = 0;
        try (FileOutputStream pcm = new FileOutputStream(new File(folder, "audio.pcm"), true)) {
            while (true) {
                if (!Arrays.equals(read(in, 8), AUDIO_PREFIX) || in.readUnsignedByte() != 0x12) {
                    log("unknown audio frame, closing");
                    return;
                }
                ByteBuffer chunk = ByteBuffer.wrap(read(in, 36));
                int size = chunk.getInt();
                int serial = chunk.getInt();
                pcm.write(read(in, size));
                pcm.flush();
                total += size;
                if (serial % 50 == 1) {
                    log("audio chunk " + serial + ", " + total + " bytes so far");
                }
                out.write(AUDIO_PREFIX);
                out.write(0x10);
                out.write(ByteBuffer.allocate(4).putInt(serial).array());
                out.flush();
            }
        } finally {
            log("audio ended after " + total + " bytes");
        }
    }

    private static byte[] read(DataInputStream in, int n) throws IOException
    {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private static String text(byte[] b, int off, int len)
    {
        int end = off;
        while (end < off + len && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }

    private void log(String msg)
    {
        System.out.println("[receiver " + name + "] " + msg);
    }
}
