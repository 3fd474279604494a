/*
 * Captures audio on a dedicated thread and passes each read to AudioProto for sending.
 * StartAudioSender stops any previous session and connects, then opens one of three capture
 * sources chosen by Global flags: Am264 JNI capture, AudioJni native capture or an AudioRecord on
 * the remote submix source. StopAudioSender clears the running flag, waits for the loop to end,
 * and only then closes the source and the connection.
 */
package com.telverel.wps;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.telverel.util.Am264CapJniWrapper;
import com.telverel.util.AudioJni;

import java.util.concurrent.TimeUnit;

public class AudioSender
{
	protected AudioProto	m_AudioProto			= null;

	protected AudioRecord	audioRecord				= null;

	protected byte[]		audioData				= null;

	protected int			m_nByteRate				= 0;

	protected Thread		m_pAudioRecordThread	= null;

	/**
	 * Volatile, so the capture thread sees StopAudioSender clearing it.
	 */
	protected volatile boolean		bIsRunning				= false;
	
    final int SOUND_SOURCE = MediaRecorder.AudioSource.REMOTE_SUBMIX;

	public AudioSender() throws WPSException
	{
		m_AudioProto = new AudioProto();
	}

	public void SetVideoStartPTS(int lTimeStamp)
	{
		m_AudioProto.SetVideoStartPTS(lTimeStamp);
	}

	public int StartAudioSender(String szHost, short usPort, int ulSamplesPerSec, int nChannels, int nBitsPerSample, int nBufferLength) throws WPSException
	{
		// With audio projection off, returns 0 without connecting or capturing.
		if (Global.bAudioProjection)
		{
			Log.d("AWSENDER", String.format("AudioSender:: In SamplesPerSec:%d Channels:%d BitsPerSample:%d BufferLength:%d",
					ulSamplesPerSec, nChannels, nBitsPerSample, nBufferLength));
		}
		else
		{
			return 0;
		}

		StopAudioSender();

		// Byte rate, for example 48000 × 2 × 16 / 8 = 192,000 bytes per second.
		m_nByteRate = ulSamplesPerSec * nChannels * nBitsPerSample / 8;

		m_AudioProto.Init(szHost, usPort, ulSamplesPerSec, nChannels, nBitsPerSample);

		if (Global.bUseAmAudio)
		{
			int AudioBuffer = Am264CapJniWrapper.AudioInit();
			if (AudioBuffer <= 0)
			{
				Log.e("AWSENDER", "AudioSender:: Can not get Buffer Length (<= 0). We should give up Audio Projection");
				m_AudioProto.CloseConnect();
				// Each capture setup failure closes the connection that was just opened and
				// returns -40.
				return -40;
			}

			// The read buffer is created only on the first start and is reused by later starts.
			if (audioData == null)
			{
				audioData = new byte[AudioBuffer];
			}
		}
		else
		{
			final int channelConfig = (nChannels == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			final int audioFormat = (nBitsPerSample == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;

			final int minBufferLength = AudioRecord.getMinBufferSize(ulSamplesPerSec, channelConfig, audioFormat);

			Log.i("AWSENDER", "AudioSender:: getMinBufferSize minBufferLength = " + minBufferLength);

			if (minBufferLength <= 0)
			{
				Log.e("AWSENDER", "AudioSender:: Can not get min Buffer Length (< 0). We should give up Audio Projection");
				m_AudioProto.CloseConnect();
				return -40;
			}

			if (audioData == null)
			{
				audioData = new byte[minBufferLength];
			}

			try
			{
				if (Global.bUseNativeAudioCap)
				{
					final int nRet = AudioJni.audioOpen();

					if (nRet < 0)
					{
						Log.e("AWSENDER", "AudioSender:: Failed to record audio from native.");
						m_AudioProto.CloseConnect();
						return -40;
					}
				}
				else
				{
					// The recorder's internal buffer is ten times the minimum, while each read
					// takes at most audioData's length, which is set to the minimum.
					audioRecord = new AudioRecord(SOUND_SOURCE, ulSamplesPerSec, channelConfig, audioFormat, minBufferLength * 10);
					audioRecord.startRecording();
				}
			}
			catch (Exception e)
			{
				Log.e("AWSENDER", "AudioSender:: Failed to record audio " + e);
				if (audioRecord != null)
				{
					audioRecord.release();
					audioRecord = null;
				}
				m_AudioProto.CloseConnect();
				return -40;
			}
		}

		bIsRunning = true;

		m_pAudioRecordThread = new Thread()
		{
			@Override
			public void run()
			{
				// Raises the capture thread to urgent audio priority before the read loop starts.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO/* -19 */);

				int numByteRead = 0;

				long tLastFailed = 0;

				while (bIsRunning)
				{
					if (Global.bUseAmAudio)
					{
						numByteRead = Am264CapJniWrapper.AudioRead(audioData);

						// An empty read sleeps 40 ms and retries. If the sleep is interrupted, the
						// loop falls through with 0 bytes to the failure logging below.
						if (numByteRead == 0)
						{
							try
							{
								TimeUnit.MILLISECONDS.sleep(40);
								continue;
							}
							catch (InterruptedException e)
							{
								Log.e("AWSENDER", "AudioSender:: ", e);
							}
						}
					}
					else
					{
						final long tSend = System.currentTimeMillis();

						if (Global.bUseNativeAudioCap)
						{
							numByteRead = AudioJni.audioRead(audioData);
						}
						else
						{
							numByteRead = audioRecord.read(audioData, 0, audioData.length);
						}

						final long tSent = System.currentTimeMillis();

					}

					if (numByteRead > 0)
					{
						try
						{
							m_AudioProto.SendAudioChunk(numByteRead, audioData, 0);
						}
						catch (WPSException e1)
						{
							Log.e("AWSENDER", "AudioSender:: ", e1);

							// A send failure triggers a reconnect through ReInit unless a stop is
							// under way, and the failed chunk is not resent.
							try
							{
								if (bIsRunning)
								{
									m_AudioProto.ReInit();
								}
							}
							catch (WPSException e2)
							{
								Log.e("AWSENDER", "AudioSender:: ", e2);
							}
						}
					}
					else
					{
						if (numByteRead == AudioRecord.ERROR_INVALID_OPERATION)
						{
							Log.e("AWSENDER", "AudioSender:: Failed to send chunk. (AudioRecord.ERROR_INVALID_OPERATION)");
						}
						else if (numByteRead == AudioRecord.ERROR_BAD_VALUE)
						{
							Log.e("AWSENDER", "AudioSender:: Failed to send chunk. (AudioRecord.ERROR_BAD_VALUE)");
						}
						else
						{
							// Other failures are logged only after more than 5 s without a
							// failure. tLastFailed moves forward on every failure, so failures
							// arriving once a second log only the first.
							final long tNow = System.currentTimeMillis();

							if ((tNow - tLastFailed) > 5000)
							{
								Log.e("AWSENDER", "AudioSender:: Failed to send chunk.(" + numByteRead + ")");
							}

							tLastFailed = tNow;
						}
					}
				}
			}
		};

		m_pAudioRecordThread.start();

		return 0;
	}

	public int StopAudioSender()
	{
		Log.v("AWSENDER", "AudioSender:: StopAudioSender()");

		if (bIsRunning)
		{
			// Cleared before the join so the loop exits. The capture source is closed only after
			// the thread has ended, so no read runs against a closed source.
			bIsRunning = false;

			try
			{
				if (m_pAudioRecordThread != null)
				{
					m_pAudioRecordThread.join();
					m_pAudioRecordThread = null;
				}

				if (Global.bUseAmAudio)
				{
					Am264CapJniWrapper.AudioDeInit();
				}
				else
				{
					if (Global.bUseNativeAudioCap)
					{
						AudioJni.audioClose();
					}
					else if (audioRecord != null)
					{
						audioRecord.stop();
						audioRecord.release();
					}
				}
			}
			catch (Exception e)
			{
				Log.e("AWSENDER", "AudioSender:: ", e);
			}

			m_AudioProto.CloseConnect();
		}

		return 0;
	}

	public boolean IsAudioSending()
	{
		Log.v("AWSENDER", "AudioSender:: IsAudioSending()");
		// Reports AudioProto's connection state, not whether the capture thread is running.
		return m_AudioProto.IsConnected();
	}
}
