/*
 * Decodes H.264 with the platform MediaCodec and renders each frame onto a Surface rather than
 * into the caller's byte array. A caller gets the shared instance and calls init with a surface
 * and size, which tears down any earlier codec and starts a new one. After that, each decodeH264
 * call queues at most one input and drains at most one output. release stops the codec and clears
 * the static handle, so the next getInstance builds a fresh object.
 */
package com.telverel.decoder;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.telverel.receiverutil.DecoderAndSurfaceViewRenderInterface;
import com.telverel.receiverutil.Define;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class MediaCodecDecoder extends AbsDecoder implements DecoderAndSurfaceViewRenderInterface
{
	/**
	 * This static handle is set by the constructor and by init, and cleared by release.
	 */
	private static MediaCodecDecoder	mMediaCodecDecoder	= null;
	String																TAG									= "MediaCodecDecoder";
	
	private Surface										mSurface						= null;
	private int												mVideoWidth					= 0;
	private int												mVideoHeight				= 0;
	
	private String										MIME_TYPE						= MediaFormat.MIMETYPE_VIDEO_AVC;
	MediaCodec												decoder							= null;
	MediaFormat												format							= null;
	
	private boolean										isInit							= false;

	private MediaCodecDecoder()
	{
		mMediaCodecDecoder = this;
	}
	
	/**
	 * Because the constructor stores itself in the handle, repeated calls return the same object
	 * until release nulls it.
	 */
	public static MediaCodecDecoder getInstance()
	{
		if(mMediaCodecDecoder == null)
			return new MediaCodecDecoder();
		else
			return mMediaCodecDecoder;
	}
	
	@Override
	public boolean init(Surface surface, int videoWidth, int videoHeight)
	{
		Log.i(Define.szLog, "MediaCodecDecoder::init surface = " + surface + " width = " + videoWidth + " height = " + videoHeight);
		boolean bRet = true;
		
		try
		{
			// release also nulls the static handle, so it is set back to this right after.
			release();
			mMediaCodecDecoder = this;
			
			mSurface = surface;
			mVideoWidth = videoWidth;
			mVideoHeight = videoHeight;
			
			decoder = MediaCodec.createDecoderByType(MIME_TYPE);

			format = MediaFormat.createVideoFormat(MIME_TYPE, mVideoWidth, mVideoHeight);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
			// The surface given here is where output buffers are drawn when they are released with
			// render set to true.
			decoder.configure(format, surface, null, 0);
			decoder.setVideoScalingMode(android.media.MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			decoder.start();

			isInit = true;
			// Blocks the calling thread for one second after start before success is reported.
			TimeUnit.MILLISECONDS.sleep(1 * 1000);
		} catch (Exception e)
		{
			e.printStackTrace();
			bRet = false;
			isInit = false;
		}

		return bRet;
	}
	
	@Override
	public boolean init()
	{
		// This decoder needs a surface, so the argument-less init always returns false.
		return false;
	}
	
	@Override
	public boolean isInit()
	{
		return isInit;
	}
	
	@Override
	public int decodeH264(ByteBuffer encodeDataBuf, int nDataLen, int nWidth, int nHeight, byte[] decodeDataBuf, int rgbFmt, boolean bFirstIB)
	{
		try
		{
			ByteBuffer[] inputBuffers = decoder.getInputBuffers();
			ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

			// The copy below reads the backing array from index 0, so encodeDataBuf must be
			// array-backed and must hold at least nDataLen bytes.
			encodeDataBuf.rewind();

			// Waits up to 10 ms (10000 µs) for a free input slot. If none frees up, this call's
			// data is not queued.
			int inIndex = decoder.dequeueInputBuffer(10000);
			if (inIndex >= 0)
			{
				ByteBuffer buffer = inputBuffers[inIndex];
				buffer.clear();
				buffer.put(encodeDataBuf.array(), 0, nDataLen);
				// Clearing again resets the position to 0, so offset 0 and size nDataLen cover the
				// copied bytes.
				buffer.clear();

				if (nDataLen <= 0)
				{
					Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
					decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				} else
				{
					// bFirstIB marks the buffer as codec configuration data. Every other frame is
					// flagged as a key frame.
					if (bFirstIB)
						decoder.queueInputBuffer(inIndex, 0, nDataLen, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
					else
						decoder.queueInputBuffer(inIndex, 0, nDataLen, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
				}
			}
			// Waits up to 200 ms for one output. The result is either a buffer index (0 or more)
			// or one of the negative INFO codes below.
			int decoderStatus = decoder.dequeueOutputBuffer(info, 200000);
			switch (decoderStatus)
			{
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					Log.i(TAG, "----------- dequeueOutputBuffer timed outm, try again later!");
					break;
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					Log.i(TAG, "----------- INFO_OUTPUT_BUFFERS_CHANGED");
					// This refreshed array is local. The next call fetches the buffers again
					// anyway.
					outputBuffers = decoder.getOutputBuffers();
					break;

				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					Log.i(TAG, "------------ New format " + decoder.getOutputFormat());
					Log.i(TAG, "------------ New format presentationTimeUS = " + info.presentationTimeUs);
					break;

				default:
					// Render the decoded frame straight to the configured surface
					ByteBuffer buffer = outputBuffers[decoderStatus];
					// Passing true draws the buffer on the surface and hands it back to the codec.
					// No bytes reach decodeDataBuf.
					decoder.releaseOutputBuffer(decoderStatus, true);
					break;
			}

			// After end of stream appears on output, the codec is released and isInit becomes
			// false, so init must run again before more decoding.
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
			{
				Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM, decode finished!!!!!");
				release();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.w(Define.szLog, "MediaCodecDecoder::decodeH264 " + e);
		}
		
		// Always returns 0, because frames go to the surface and no length is produced.
		return 0;
	}
	
	@Override
	public int decodeJPG(ByteBuffer encodeDataBuf, int nDataLen, int nWidth, int nHeight, byte[] decodeDataBuf, int rgbFmt, boolean bFirstIB)
	{
		return 0;
	}
	
	@Override
	public void release()
	{
		if(decoder != null)
		{
			decoder.stop();
			decoder.release();
		}
		mMediaCodecDecoder = null;
		decoder = null;
		isInit = false;
	}

	/**
	 * Scans the codec's color formats for the MIME type in listed order and returns the first one
	 * isRecognizedFormat accepts. If none match, it logs an error and returns 0.
	 */
	private static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType)
	{
		int colorFormat = 0;

		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
		for (int i = 0; i < capabilities.colorFormats.length; i++)
		{
			int format = capabilities.colorFormats[i];
			if (isRecognizedFormat(format))
			{
				colorFormat = format;
				break;
			}
		}
		if (colorFormat == 0)
			Log.e(Define.szLog, "MediaCodecDecoder::selectColorFormat couldn't find a good color format for " + codecInfo.getName() + " / " + mimeType);
		return colorFormat;
	}

	private static boolean isRecognizedFormat(int colorFormat)
	{
		switch (colorFormat)
		{
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: // 19
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar: // 20
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // 21
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar: // 39
			case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar: // 2130706688
				return true;
			default:
				return false;
		}
	}
	
}
