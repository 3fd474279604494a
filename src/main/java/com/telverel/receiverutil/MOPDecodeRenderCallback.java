/*
 * Declares two per-channel frame callbacks that take size, stride, flag and timestamp: Render gets
 * a Bitmap, and Decode gets a ByteBuffer with a codec value.
 */
package com.telverel.receiverutil;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * MCU->GUI 畫圖的Callback介面
 */
public interface MOPDecodeRenderCallback {
	int Render(int ch,int format,int Height,int Width,int Stride, boolean is_ib, int timestamp, Bitmap bitmap);
	int	Decode(int ch,int codec,int Height,int Width,int Stride, boolean is_ib, int timestamp, ByteBuffer  buf);
}
