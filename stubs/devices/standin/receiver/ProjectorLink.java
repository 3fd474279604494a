// Stand-in for the projector control link of the receiver device: the TCP service (port 2583) that the app's
// com.dradania.uart.Uart talks to. It keeps the projector's state (current input, hide, freeze, volume), logs each
// command it gets to stdout and answers in the layout that Uart and its parsers read.
//
// Wire layout, little-endian. A command is: protocol name and tag (what the client fills in, padded with zeros to
// 3 + 5 bytes), command id 0x60, the packet's length (2, counting the 3 + 5 bytes of protocol and tag), then the
// serial message: header (2), message id (2), CRC16 (2, high byte first), the message's length (2), access type
// (1), then one item: command code (2), value type (1), value size (2), values.
// An answer is: the client's protocol name and tag padded to 3 + 5 bytes, command id 0x61, status (1), projector
// status (1), the answer's length (2), a serial message as above with message id 0x32 and access type request<<4,
// then items. The input list (code 0x0F) is one item whose values are a projector response byte and lines of
// "id (2 bytes) TAB name LF"; every other command is answered with the state: hide (0x04), freeze (0x05) and input
// (0x08), one byte each as the client sets them, and the volume (0x0A, signed short).
package standin.receiver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectorLink {
    public static final int PORT = 2583;
    private static final int COMMAND = 0x60, RESPONSE = 0x61, SUCCESS = 0x01, MESSAGE_PROJECTOR = 0x32;
    private static final int HIDE = 0x04, FREEZE = 0x05, INPUT = 0x08, VOLUME = 0x0A, INPUT_LIST = 0x0F;
    private static final int ON = 0x01, OFF = 0x02, UNSIGNED_CHAR = 0x03, SIGNED_SHORT = 0x04, CHAR = 0x01;

    private final ServerSocket server;
    private final Map<Integer, String> inputs = new LinkedHashMap<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile int input, hide = OFF, freeze = OFF, volume = 10;

    /** Starts the link; each input is "id=name", the id a number (6 or 0x06) and the name as the projector says it. */
    public static ProjectorLink start(InetAddress bindAddress, int port, String... inputs) {
        try {
            return new ProjectorLink(bindAddress, port, inputs.length > 0 ? inputs
                    : new String[] {"8=computer1", "6=hdmi", "17=network"});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ProjectorLink(InetAddress bindAddress, int port, String[] inputList) throws IOException {
        for (String in : inputList) {
            String[] idName = in.split("=", 2);
            inputs.put(Integer.decode(idName[0]), idName[1]);
        }
        input = inputs.keySet().iterator().next();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bindAddress, port));
        log("listening on " + bindAddress.getHostAddress() + ":" + port + ", inputs " + inputs);
        daemon(this::accept);
    }

    public int input() {
        return input;
    }

    public boolean hidden() {
        return hide == ON;
    }

    public int volume() {
        return volume;
    }

    public void close() {
        try {
            server.close();
            for (Socket s : clients) s.close();
        } catch (IOException e) {
            log("close: " + e);
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                clients.add(s);
                log("connection from " + s.getRemoteSocketAddress());
                daemon(() -> serve(s));
            }
        } catch (IOException e) {
            log("stopped accepting: " + e.getMessage());
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                ByteArrayOutputStream protoAndTag = new ByteArrayOutputStream();
                int b;
                while ((b = in.readUnsignedByte()) != COMMAND) protoAndTag.write(b);
                int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                byte[] msg = new byte[length - 3 - protoAndTag.size()];
                in.readFully(msg);
                out.write(answer(protoAndTag.toByteArray(), msg));
                out.flush();
            }
        } catch (IOException e) {
            log("connection ended: " + e);
        }
    }

    private byte[] answer(byte[] protoAndTag, byte[] msg) {
        int msgLength = u16(msg, 6), access = msg[8], code = u16(msg, 9), size = u16(msg, 12);
        byte[] values = Arrays.copyOfRange(msg, 14, 14 + size);
        byte[] check = Arrays.copyOf(msg, msgLength);
        putCrc(check, 0, msgLength);
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        if (code == INPUT_LIST) {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            list.write(SUCCESS);
            for (Map.Entry<Integer, String> e : inputs.entrySet()) {
                writeShort(list, e.getKey());
                list.writeBytes(("\t" + e.getValue() + "\n").getBytes(StandardCharsets.US_ASCII));
            }
            item(items, INPUT_LIST, CHAR, list.toByteArray());
        } else {
            if (code == HIDE) hide = values[0];
            if (code == FREEZE) freeze = values[0];
            if (code == INPUT) input = values[0] & 0xff;
            if (code == VOLUME) volume = (short) u16(values, 1);
            item(items, HIDE, UNSIGNED_CHAR, new byte[] {(byte) hide});
            item(items, FREEZE, UNSIGNED_CHAR, new byte[] {(byte) freeze});
            item(items, INPUT, UNSIGNED_CHAR, new byte[] {(byte) input});
            item(items, VOLUME, SIGNED_SHORT, new byte[] {(byte) volume, (byte) (volume >> 8)});
        }
        log(String.format("command 0x%02x access 0x%02x values %s crc %s -> input %d hide %d freeze %d volume %d",
                code, access, Arrays.toString(values), check[4] == msg[4] && check[5] == msg[5] ? "ok" : "bad",
                input, hide, freeze, volume));

        ByteArrayOutputStream serial = new ByteArrayOutputStream();
        serial.write(msg, 0, 2);
        writeShort(serial, MESSAGE_PROJECTOR);
        writeShort(serial, 0);
        writeShort(serial, 9 + items.size());
        serial.write(access << 4);
        serial.writeBytes(items.toByteArray());
        byte[] message = serial.toByteArray();
        putCrc(message, 0, message.length);

        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.writeBytes(Arrays.copyOf(protoAndTag, 3 + 5));
        packet.write(RESPONSE);
        packet.write(SUCCESS);
        packet.write(SUCCESS);
        writeShort(packet, 13 + message.length);
        packet.writeBytes(message);
        return packet.toByteArray();
    }

    /** Writes the CRC16 (CCITT: polynomial 0x1021, start 0xFFFF) of a serial message, its CRC bytes taken as 0. */
    public static void putCrc(byte[] msg, int offset, int length) {
        msg[offset + 4] = msg[offset + 5] = 0;
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (msg[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        msg[offset + 4] = (byte) (crc >> 8);
        msg[offset + 5] = (byte) crc;
    }

    private static void item(ByteArrayOutputStream out, int code, int type, byte[] values) {
        writeShort(out, code);
        out.write(type);
        writeShort(out, values.length);
        out.writeBytes(values);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "projector-link");
        t.setDaemon(true);
        t.start();
    }

    private static void log(String s) {
        System.out.println("[projector link] " + s);
    }

    /** Usage: ProjectorLink BIND_ADDRESS [ID=NAME ...], e.g. 127.0.0.2 6=hdmi 17=network 8=computer1 */
    public static void main(String[] args) throws Exception {
        start(InetAddress.getByName(args[0]), PORT, Arrays.copyOfRange(args, 1, args.length));
        Thread.currentThread().join();
    }
}
