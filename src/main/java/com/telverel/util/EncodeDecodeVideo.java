/*
 * Drives one Android MediaCodec video encoder held in static fields. h264_init chooses an encoder
 * and an input color format, then calls configure to create and start the codec. Each h264_encode
 * call then queues one raw frame and copies at most one encoded frame into the caller's buffer,
 * putting codec config bytes in front when they arrive. h264_exit releases the codec so that
 * h264_init can run again, and the calls must come in that order.
 */
package com.telverel.util;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

import junit.framework.Assert;

@SuppressLint("NewApi")
public class EncodeDecodeVideo {

    private static String TAG = "AWSENDER";
	/**
	 * Parameters stored once per init cycle by the asserting setters below and read by configure;
	 * mFrameRate also divides the timestamps in h264_encode.
	 */
	private static String mMime = null;
	private static int mWidth = 0;
	private static int mHeight = 0;
	private static int mFrameRate = 0;
	private static int mColorFormat = 0;
	private static int mBitRate = 0;
	
	private static MediaCodecInfo codecInfo = null;
	private static MediaCodec encoder = null;

	private static MediaFormat inputFormat = null;
	private static int numInputFrames = 0;
	private static int inputBufIndex  = 0;	
	private static boolean sawInputEOS = false;
	private static ByteBuffer[] encoderOutputBuffers = null;
	private static ByteBuffer[] encoderInputBuffers  = null;
	private static MediaCodec.BufferInfo info = null;
	/**
	 * Copy of the codec config bytes, held until the next output frame is written and then
	 * cleared.
	 */
	private static ByteBuffer bufCodecConfig = null;
	public static ByteBuffer buf = null;
	
    /**
     * Wait limit for each dequeue call, in microseconds: 250000 is a quarter second.
     */
    private static final long kTimeOutUs = 250000;

	private static synchronized void set_mime(String mime) {
		// junit Assert throws AssertionFailedError whatever the JVM assert setting is, so a null
		// or zero parameter aborts h264_init.
		Assert.assertTrue("mime is not assigned yet", mime != null);
		Log.d(TAG, "EncodeDecodeVideo:: Using mime " + mime);
		mMime = mime;
	}

	private static synchronized void set_width(int width) {
		Assert.assertTrue("width is not assigned yet", width != 0);
		Log.d(TAG, "EncodeDecodeVideo:: Using width " + width);
		mWidth = width;
	}

	private static synchronized void set_height(int height) {
		Assert.assertTrue("height is not assigned yet", height != 0);
		Log.d(TAG, "EncodeDecodeVideo:: Using height " + height);
		mHeight = height;
	}

	private static synchronized void set_frame_rate(int frameRate) {
		Assert.assertTrue("frameRate is not assigned yet", frameRate != 0);
		Log.d(TAG, "EncodeDecodeVideo:: Using frameRate " + frameRate);
		mFrameRate = frameRate;
	}

	private static synchronized void set_color_format(int colorFormat) {
		Assert.assertTrue("no supported color format", colorFormat != 0);
		Log.d(TAG, "EncodeDecodeVideo:: Using color format " + colorFormat);
		mColorFormat = colorFormat;
	}

	// Maps the encoder's color format to a frame format code:
    // 0 for planar formats, 2 for semi-planar formats.
	public static int get_color_format() {
		int nColorFomat;
		switch (mColorFormat) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: 		// I420
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar: 	// YV12
				nColorFomat = 0;
				break;
				
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: 		// NV12
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:	// NV21
			case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
				nColorFomat = 2;
				break;
				
			// Also returns 0 before h264_init has stored a format, while mColorFormat is still 0.
			default:				
				nColorFomat = 0;
			}
			
		return nColorFomat;
	}

	private static synchronized void set_bit_rate(int bitRate) {
		Assert.assertTrue("bitRate is not assigned yet", bitRate != 0);
		Log.d(TAG, "EncodeDecodeVideo:: Using bitRate " + bitRate);
		mBitRate = bitRate;
	}

	/**
	 * Works only while codecInfo is null: returns 1 if an encoder was configured and 0 if
	 * configure failed. A call after a successful one and before h264_exit returns 0 and changes
	 * nothing.
	 */
	@SuppressLint("NewApi")
	public static int h264_init(String mimeType, int srcWidth, int srcHeight,
			int frameRate, int bitRate) {

		if (codecInfo == null) {

			/* Acquire encoder parameters */
			set_mime(mimeType);
			set_width(srcWidth);
			set_height(srcHeight);
			set_frame_rate(frameRate);
			set_bit_rate(bitRate);

			/* Find proper encoder */
			int numCodecs = MediaCodecList.getCodecCount();
			// Scans the encoders in list order and stops at the first one accepted.
			for (int i = 0; i < numCodecs && codecInfo == null; i++) {
				MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
				if (!info.isEncoder()) {
					continue;
				}
				Log.d(TAG, "EncodeDecodeVideo:: Get encoder: " + info.getName());

				boolean match = false;
				boolean gotOne = false;
				String[] types = info.getSupportedTypes();
				// Once a supported type equals mimeType, match stays set for the following
				// entries. gotOne ends the scan, and match is cleared when one of the two named
				// encoders is turned down.
				for (int j = 0; j < types.length && !gotOne; j++) {
					if (types[j].equals(mimeType)) {
						match = true;
					}
					// These encoders are only accepted on the GT-I9100
					if (match) {
						if (info.getName().equals("OMX.Exynos.avc.enc")
								|| info.getName().equals("OMX.SEC.avc.enc")) {
							if (android.os.Build.MODEL
									.equalsIgnoreCase("GT-I9100")) {
								gotOne = true;
							} else {
								Log.w(TAG,
										"EncodeDecodeVideo:: Skip unlike one: "
												+ info.getName());
								match = false;
							}
						} else {
							gotOne = true;
						}
					}
				}
				
				if (match) {
					codecInfo = info;
				}
			}
			
			Log.d(TAG, "EncodeDecodeVideo:: Found " + codecInfo.getName()
					+ " supporting " + mimeType);

			/* Find color format */
			MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mimeType);
			int colorFormat = 0;
			// Takes the first listed format among the five YUV 4:2:0 layouts; a nonzero
			// colorFormat ends the loop.
			for (int i = 0; i < caps.colorFormats.length && colorFormat == 0; i++) {
				switch (caps.colorFormats[i]) {
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: 			// I420
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar: 		// YV12
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: 		// NV12
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:	// NV21
				case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
					colorFormat = caps.colorFormats[i];
					Log.i(TAG, "EncodeDecodeVideo:: Input format: " + caps.colorFormats[i]);
					break;
				default:
					Log.d(TAG, "EncodeDecodeVideo:: Skipping unsupported color format "
									+ caps.colorFormats[i]);
					break;
				}
			}
			
			// Semi-planar wins whenever the encoder lists it: capabilities that list Planar first
			// and then SemiPlanar end with SemiPlanar.
			if (colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
				for (int i = 0; i < caps.colorFormats.length; i++) {
					if (caps.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
						colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
						Log.i(TAG, "EncodeDecodeVideo:: Reset Input format to preferred one: " + colorFormat);
					}
				}	
			}
			
			// If none of the five layouts was listed, colorFormat is still 0 and the assert throws
			// before configure runs.
			set_color_format(colorFormat);
			configure();
			return codecInfo != null ? 1 : 0;
		}
		return 0;
	}

	/**
	 * Uses codecInfo and the parameters stored by h264_init, so it must run after that. An
	 * IOException is printed and clears codecInfo.
	 */
	public static void configure() {
		try {
		
			encoder = MediaCodec.createByCodecName(codecInfo.getName());
			
			/* Set encoder params and start the encoder ... */
			inputFormat = MediaFormat.createVideoFormat(mMime, mWidth, mHeight);
			inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
			inputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
			inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
			// Requests a key frame every 5 seconds, the unit MediaFormat uses for this key.
			inputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5 /* IFrameInterval */);
			Log.d(TAG, "EncodeDecodeVideo:: Configuring encoder with input format " + inputFormat);
			
			// No output surface or crypto is given, so frames arrive through input buffers; the
			// encode flag makes the codec an encoder.
			encoder.configure(inputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();
	
			/* Setup i/o buffer */
			encoderInputBuffers = encoder.getInputBuffers();
			encoderOutputBuffers = encoder.getOutputBuffers();
			info = new MediaCodec.BufferInfo();
			numInputFrames = 0;

		} catch (IOException e) {
			e.printStackTrace();
			encoder = null;
			codecInfo = null;
		}
	}
	
	// srcBuf contains frame data to be encoded and
	// dstBuf could be filled with encoded frame data
	public static int h264_encode(ByteBuffer srcBuf, ByteBuffer dstBuf) {

		/* Prepare input data */
		sawInputEOS = false;
		// sawInputEOS was just cleared, so this branch runs on every call and no input is flagged
		// as end of stream.
		if (!sawInputEOS) {
			// A negative index means no free input buffer within the timeout; the frame is then
			// not queued, but output is still polled.
			inputBufIndex = encoder.dequeueInputBuffer(kTimeOutUs);
			if (inputBufIndex >= 0) {

				// Retrieve available input buffer
				ByteBuffer tempdstBuf = encoderInputBuffers[inputBufIndex];
				// The queued size is srcBuf's limit, and the rewind below copies from index 0 up
				// to that limit.
				int sampleSize = srcBuf.limit();
				
				// clear() makes the whole buffer available for writing
				tempdstBuf.clear();
				if (srcBuf != null) {
					srcBuf.rewind();
					tempdstBuf.put(srcBuf); 
				}

				// The long cast keeps the product from overflowing int beyond 2147 frames; at 30
				// fps, frame 3 gets 3 * 1000000 / 30 = 100000 microseconds.
				long presentationTimeUs = (long) numInputFrames * 1000000 / mFrameRate;
				numInputFrames++;

				// Queue the filled input buffer
				encoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM: 0);
			}
		}

		int outputBufIndex = encoder.dequeueOutputBuffer(info, kTimeOutUs);
		boolean bContinueWhile = true;
		int ret = 0;
		// Each call returns at most one frame or one status. The frame dequeued after a config
		// buffer is handled in the same pass, or, if its index is negative, on the next pass,
		// which reports that status.
		while (bContinueWhile) {
			if (outputBufIndex >= 0) {

				// Stop looping by default
				bContinueWhile = false;

				/* Keep the codec configuration data to put before the next output frame */
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					Log.d(TAG, "EncodeDecodeVideo:: BUFFER_FLAG_CODEC_CONFIG with data size: " + info.size);
					buf = encoderOutputBuffers[outputBufIndex];
					buf.position(info.offset);
					buf.limit(info.offset + info.size);
					// Copies into a heap buffer because the codec's buffer is released right
					// after.
					bufCodecConfig = ByteBuffer.allocate(info.size);
					buf.get(bufCodecConfig.array(), 0, info.size);

					encoder.releaseOutputBuffer(outputBufIndex, false);
					outputBufIndex = encoder.dequeueOutputBuffer(info, kTimeOutUs);
					if (outputBufIndex < 0) {
						// Report the negative status on the next pass
						bContinueWhile = true;
						continue;
					}
				}
				
				if (System.currentTimeMillis() % 150 == 0) {
					Log.d(TAG, "EncodeDecodeVideo:: (Random log report) Get media data with data size: " + info.size);
				}

				/* Fill the output data buffer as per the info */
				buf = encoderOutputBuffers[outputBufIndex];
				buf.position(info.offset);
				buf.limit(info.offset + info.size);

				// Re-use the data container
				dstBuf.rewind();
				// dstBuf must be array-backed and large enough for the config prefix plus the
				// frame, because its limit and array() are used directly.
				dstBuf.limit(info.size); 
				
				/* Paste bufCodecConfig in front of the data output */
				if (null != bufCodecConfig) {
					// With 30 config bytes and a 1000-byte frame, the limit becomes 1030, the
					// config fills indices 0 to 29 and the frame is written from index 30.
					dstBuf.limit(dstBuf.limit() + bufCodecConfig.limit());			
					bufCodecConfig.get(dstBuf.array(), 0, bufCodecConfig.limit());
					dstBuf.position(bufCodecConfig.limit());
					bufCodecConfig = null;
				}
				
				buf.get(dstBuf.array(), dstBuf.position(), info.size);
				encoder.releaseOutputBuffer(outputBufIndex, false);

				// Returns the number of bytes written to dstBuf, including any config prefix.
				ret = dstBuf.limit();
				break; 
			} else {

				// Negative results carry no data: -1 means no output in time, -2 output format
				// changed, -3 output buffers changed, -4 any other status.
				if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					Log.d(TAG, "EncodeDecodeVideo:: INFO_TRY_AGAIN_LATER: " + outputBufIndex);
					ret = -1;
				} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					Log.d(TAG, "EncodeDecodeVideo:: INFO_OUTPUT_FORMAT_CHANGED: " + outputBufIndex);

					// Subsequent data will conform to new format.
					MediaFormat encFormat = encoder.getOutputFormat();
					Log.d(TAG, "EncodeDecodeVideo:: Encoder output format has changed to " + encFormat);

					ret = -2;
				} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					Log.d(TAG, "EncodeDecodeVideo:: INFO_OUTPUT_BUFFERS_CHANGED: " + outputBufIndex);
					// Fetches the array again so later output indices address the codec's current
					// buffers.
					encoderOutputBuffers = encoder.getOutputBuffers();
					ret = -3;
				} else {
					Log.e(TAG, "EncodeDecodeVideo:: Failed with unknown reasion.");
					ret = -4;
				}
				break;
			}
		}

		return ret;
	}

	/**
	 * Does nothing if no encoder exists; clearing codecInfo lets the next h264_init choose and
	 * configure a new encoder.
	 */
	public static void h264_exit() {
		if (encoder != null) {
			encoder.stop();
			encoder.release();
			encoder = null;

			codecInfo = null;
		}
	}
}
