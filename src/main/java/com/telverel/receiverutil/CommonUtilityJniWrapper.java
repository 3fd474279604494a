/*
 * Groups static helpers for file saving and reading, CPU info lines from /proc/cpuinfo, and a
 * local IPv4 lookup. It also exposes native pixel-conversion and bitmap-copy routines from a
 * library loaded when the class is first used. A failed load is only logged, so the Java helpers
 * keep working while the native methods throw UnsatisfiedLinkError.
 */
package com.telverel.receiverutil;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Enumeration;

public class CommonUtilityJniWrapper
{
	static
	{
		try
		{
			System.loadLibrary("receiver_commonutility");
		} catch (UnsatisfiedLinkError ule)
		{
			Log.e("receiver", "UtilityJniWrapper:: Unsatisfied Link Error: Failed to load library [commonutility]!");
		}
	}
	
	public static void saveFile(ByteBuffer buf, String strFile, int size)
	{
		Log.i(Define.szLog, "saveFile file = " + strFile);
		// Copies exactly size bytes from the buffer's current position and advances it. If fewer
		// bytes remain, get throws BufferUnderflowException before any file is opened.
		byte[] temp = new byte[size];
		buf.get(temp, 0, size);
		File tempFile = new File(strFile);
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(tempFile);
			os.write(temp);
			os.flush();
			os.close();
		} catch (IOException e)
		{
			Log.e(Define.szLog, "saveFile" + e);
			try
			{
				if (os != null)
					os.close();
			} catch (IOException e1)
			{
			}
		}
	}
	
	/**
	 * Unlike the ByteBuffer overload, this one ignores size and writes the whole array.
	 */
	public static void saveFile(byte[] buf, String strFile, int size)
	{
		Log.i(Define.szLog, "saveFile file = " + strFile);		
		File tempFile = new File(strFile);
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(tempFile);
			os.write(buf);
			os.flush();
			os.close();
		} catch (IOException e)
		{
			Log.e(Define.szLog, "saveFile" + e);
			try
			{
				if (os != null)
					os.close();
			} catch (IOException e1)
			{
			}
		}
	}
	
	public static String readFile(String strFile) throws IOException
	{
		Log.i(Define.szLog, "readFile file = " + strFile);
		File file = new File(strFile);

		FileInputStream fi = new FileInputStream(file);
		// Reads in 256-byte chunks. For example, a 600-byte file takes reads of 256, 256 and 88
		// bytes before read returns -1.
		byte[] buffer = new byte[256];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int readLen = 0;
		try
		{
			try
			{
				int tempLen = 0;
				while ((tempLen = fi.read(buffer)) != -1)
				{
					readLen += tempLen;
					bos.write(buffer, 0, tempLen);
				}
			} finally
			{
				// The stream is closed whether or not reading fails. The outer catch rethrows the
				// same exception.
				fi.close();
			}
		} catch (IOException e)
		{
			throw e;
		}
		// The bytes are decoded with the platform default charset. readLen equals the count
		// written to bos, so the whole content is used.
		return new String(bos.toByteArray(), 0, readLen);
	}

	public static void writeFile(byte[] buf, String strFile) throws IOException
	{
		Log.i(Define.szLog, "writeFile file = " + strFile);
		File file = new File(strFile);
		// Any existing file is truncated. The inner finally closes the stream even if write or
		// flush throws.
		FileOutputStream fo = new FileOutputStream(file);
		try
		{
			try
			{
				fo.write(buf);
				fo.flush();
			} finally
			{
				fo.close();
			}
		} catch (IOException e)
		{
			throw e;
		}
	}

	public static native void BGR565ToBGRA8888(byte[] buf, int width, int height);

	public static native int BGRA8888ToBGR565(byte[] buf, ByteBuffer pixels, int width, int height);

	/**** Check Device CPU Information ****/
	// ProcessorCount
	// Features
	// BogoMIPS
	// CPU architecture
	// CPU revision
	// CPU part
	// CPU variant
	// CPU implementer
	// Hardware
	// Revision
	// Serial
	// Build.CPU_ABI
	public static final int	NUM_PROCESSOR					= 0;
	/**
	 * These constants are slot indexes into the line array that getInfoFunc builds. Index 8 has no
	 * constant.
	 */
	public static final int	NUM_BOGOMIPS					= 1;
	public static final int	NUM_FEATURES					= 2;
	public static final int	NUM_CPU_IMPLEMENTER		= 3;
	public static final int	NUM_CPU_ARCHITECTURE	= 4;
	public static final int	NUM_CPU_VARIANT				= 5;
	public static final int	NUM_CPU_PART					= 6;
	public static final int	NUM_CPU_REVISION			= 7;
	public static final int	NUM_HARDWARE					= 9;
	public static final int	NUM_REVISION					= 10;
	public static final int	NUM_SERIAL						= 11;
	public static final int	NUM_ABI								= 12;

	/**
	 * num picks a line by position, not a field name. Up to 50 lines of /proc/cpuinfo are read
	 * fresh on each call, and slot 12 is then overwritten with Build.CPU_ABI. So getInfoFunc(0)
	 * returns whatever the first line is. A slot past the file's last line returns null, and num
	 * outside 0 to 49 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getInfoFunc(int num)
	{
		int i = 0;
		String[] cpuAllInfo = new String[50];
		File file = new File("/proc/cpuinfo");
		if (file.exists())
		{
			/*************************** Get the cpu information ***************************/
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
				for (String aLine = null; i < cpuAllInfo.length && (aLine = br.readLine()) != null; ++i)
				{
					cpuAllInfo[i] = aLine;
				}
				if (br != null)
					br.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		/*************************** Get the Build.CPU_ABI ***************************/
		cpuAllInfo[NUM_ABI] = Build.CPU_ABI;
		return cpuAllInfo[num];
	}

	/**** Rotate jpeg bitmap and bitmap****/
	public static native int RotateBitmap(byte[] bmp, ByteBuffer jpegBuf, int fileLen, int rotation, int type);

	public static native int BlankBitmap(Bitmap dstBitmap, int dstX, int dstY, int width, int height);

	public static native int SetPixels(Bitmap dstBitmap, byte[] pixels, int dstX, int dstY, int width, int height);

	public static native int SetPixels(Bitmap dstBitmap, int[] pixels, int dstX, int dstY, int width, int height);

	public static native int RGBA8888ToBGR565(byte[] bmp, ByteBuffer buf, int format, int dataLen);
	
	public static native int copyBitmapToBitmap(Bitmap srcBitmap, Bitmap dstBitmap);
	
	public static native int setPixelFromBitmaptoBitmap(Bitmap srcBitmap, Bitmap dstBitmap, int dstX, int dstY, int width, int height);
	
	/**
	 * Returns the first non-loopback address without a colon, which is an IPv4 address. Interfaces
	 * are checked in enumeration order, and any whose lowercased name contains rmnet is skipped.
	 * Returns null when nothing matches or enumeration fails.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				if(intf.getName().toLowerCase().contains("rmnet"))
					continue;
				
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ipAddress = inetAddress.getHostAddress().toString();
						if(ipAddress.indexOf(":") == -1)
							return ipAddress;
					}
				}
			}
		} catch (SocketException e) {

		} catch (Exception e) {
			Log.e(Define.szLog, "CommonUtilityJniWrapper::getLocalIpAddress() " + e);
		}
		return null;
	}

	
}
