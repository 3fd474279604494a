/*
 * Stand-in for the SDK's native library WpsJni, which can't be had: plain Java doing its work.
 * Discovery sends its request datagrams over the loopback network only (127.0.0.1 to
 * 127.0.0.254, every port of the range) and collects the answers. The dirty-rectangle scan
 * compares two frames the way the capture engine expects.
 */
package com.telverel.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WpsJni
{
    private static final byte[] DISCOVER_REQUEST = "wppdisc".getBytes();
    private static final int QUIET_MS = 500;
    private static final int MAX_RECTS = 32;

    /**
     * Binds a socket to the first free port of [portBegin, portEnd) on the loopback network,
     * asks every loopback address on every port of the range, and writes the answers one after
     * another into out. Collecting ends after timeout seconds, or once no answer has come for
     * half a second. Returns 0, or -1 when no port of the range could be bound. The interface
     * address nic is not used: the answers travel over loopback only.
     */
    public static int deviceDiscover(int nic, byte[] out, short portBegin, short portEnd, int timeout)
    {
        Arrays.fill(out, (byte) 0);
        DatagramSocket sock = null;
        for (int port = portBegin; port < portEnd && sock == null; port++) {
            try {
                sock = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            } catch (SocketException e) {
                // port taken, try the next one
            }
        }
        if (sock == null) {
            return -1;
        }
        try {
            byte[] net = InetAddress.getLoopbackAddress().getAddress();
            for (int host = 1; host < 255; host++) {
                net[3] = (byte) host;
                InetAddress addr = InetAddress.getByAddress(net);
                for (int port = portBegin; port < portEnd; port++) {
                    if (!new InetSocketAddress(addr, port).equals(sock.getLocalSocketAddress())) {
                        sock.send(new DatagramPacket(DISCOVER_REQUEST, DISCOVER_REQUEST.length, addr, port));
                    }
                }
            }
            long deadline = System.currentTimeMillis() + timeout * 1000L;
            int used = 0;
            byte[] buf = new byte[2048];
            while (true) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                sock.setSoTimeout((int) Math.min(QUIET_MS, left));
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(p);
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (used + p.getLength() <= out.length) {
                    System.arraycopy(buf, 0, out, used, p.getLength());
                    used += p.getLength();
                }
            }
        } catch (IOException e) {
            return -1;
        } finally {
            sock.close();
        }
        return 0;
    }

    /**
     * Compares the frame cur with old (rows of fbWidth pixels, bpp bits each, outWidth by
     * outHeight used) in bands of 16 rows. Each band's changed area becomes a rectangle; one that
     * lies within rectDist of the previous one is merged with it. Beyond 32 rectangles all are
     * merged into one. The rectangles (inclusive left, top, right, bottom) go into rects as
     * little-endian ints; returns their number.
     */
    public static int scanDirtyRect(byte[] old, java.nio.ByteBuffer cur, int fbWidth, int outWidth, int outHeight,
                                    int bpp, int rectDist, byte[] rects)
    {
        int bytes = bpp / 8;
        int stride = fbWidth * bytes;
        int len = outWidth * bytes;
        byte[] row = new byte[len];
        List<int[]> list = new ArrayList<>();
        for (int y0 = 0; y0 < outHeight; y0 += 16) {
            int l = Integer.MAX_VALUE, r = -1, t = -1, b = -1;
            for (int y = y0; y < Math.min(y0 + 16, outHeight); y++) {
                int off = y * stride;
                cur.get(off, row, 0, len);
                int first = Arrays.mismatch(old, off, off + len, row, 0, len);
                if (first < 0) {
                    continue;
                }
                int last = len - 1;
                while (old[off + last] == row[last]) {
                    last--;
                }
                l = Math.min(l, first / bytes);
                r = Math.max(r, last / bytes);
                if (t < 0) {
                    t = y;
                }
                b = y;
            }
            if (r < 0) {
                continue;
            }
            int[] prev = list.isEmpty() ? null : list.get(list.size() - 1);
            if (prev != null && t - prev[3] <= rectDist && l - prev[2] <= rectDist && prev[0] - r <= rectDist) {
                prev[0] = Math.min(prev[0], l);
                prev[2] = Math.max(prev[2], r);
                prev[3] = b;
            } else {
                list.add(new int[] {l, t, r, b});
            }
        }
        if (list.size() > Math.min(MAX_RECTS, rects.length / 16)) {
            int[] all = list.get(0).clone();
            for (int[] q : list) {
                all[0] = Math.min(all[0], q[0]);
                all[2] = Math.max(all[2], q[2]);
                all[3] = Math.max(all[3], q[3]);
            }
            list.clear();
            list.add(all);
        }
        java.nio.ByteBuffer out = java.nio.ByteBuffer.wrap(rects).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int[] q : list) {
            for (int v : q) {
                out.putInt(v);
            }
        }
        return list.size();
    }
}
