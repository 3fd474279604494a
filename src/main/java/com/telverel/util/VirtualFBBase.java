package com.telverel.util;

import java.nio.ByteBuffer;

/**
 * A source of pixels for the virtual frame buffer: the frame buffer server finds the
 * implementation by the class path handed to FbJni.getPackageName and reads frames from it.
 */
public interface VirtualFBBase
{
    ByteBuffer CapturedImage();
}
