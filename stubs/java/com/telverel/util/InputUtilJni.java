/*
 * Stand-in for the SDK's native library InputUtilJni (touch injection into the device), which
 * can't be had. A Java program on this machine has no touch device to write to, so opening one
 * fails as on a device without access to it.
 */
package com.telverel.util;

public class InputUtilJni
{
    private static int sRotateDegree = 0;

    /**
     * The screen rotation that injected coordinates are turned by.
     */
    public static void setScrInfo(int rotateDegree)
    {
        sRotateDegree = rotateDegree;
    }

    /**
     * Opens the multi-touch event device: none is available here, so -1.
     */
    public static int openMtEvent()
    {
        return -1;
    }

    public static void cleanUp()
    {
        sRotateDegree = 0;
    }
}
