/*
 * Stand-in for the SDK's native library AudioJni, which captures what the device plays and can't
 * be had. Here that sound is raw PCM (48 kHz, stereo, 16 bit) from the file named by the system
 * property audiojni.pcm, played in a loop; without it, silence. Reads come at that rate, as from
 * a live capture.
 */
package com.telverel.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

public class AudioJni
{
    private static final int BYTE_RATE = 48000 * 2 * 2;

    private static byte[] sPcm = null;
    private static int sPos = 0;
    private static boolean sOpen = false;

    public static synchronized int audioOpen()
    {
        String path = System.getProperty("audiojni.pcm");
        try {
            sPcm = (path == null) ? null : Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return -1;
        }
        sPos = 0;
        sOpen = true;
        return 0;
    }

    /**
     * Fills buf with the next stretch of sound and returns its length, or -1 when closed.
     */
    public static int audioRead(byte[] buf)
    {
        synchronized (AudioJni.class) {
            if (!sOpen) {
                return -1;
            }
            for (int i = 0; i < buf.length; i++) {
                if (sPcm == null || sPcm.length == 0) {
                    buf[i] = 0;
                } else {
                    buf[i] = sPcm[sPos];
                    sPos = (sPos + 1) % sPcm.length;
                }
            }
        }
        try {
            TimeUnit.MILLISECONDS.sleep(buf.length * 1000L / BYTE_RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return buf.length;
    }

    public static synchronized void audioClose()
    {
        sOpen = false;
        sPcm = null;
    }

    public static void stopAudioServer()
    {
        audioClose();
    }
}
