/*
 * Streams PCM audio chunks to a receiver over a socket connection handled by ProtocolBase. Init
 * opens the connection, and SendAudioHeader then writes the format and waits for the receiver's
 * version reply, which OnRecvReceiverVer stores. That version decides the command prefix, whether
 * chunks carry a command byte and whether unacknowledged chunks get dropped. SendAudioChunk
 * numbers each chunk, and OnRecvChunkAck records the latest acknowledged number for the drop
 * check. ReInit reruns Init with the stored parameters.
 */
package com.telverel.wps;

import android.util.Log;

import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class AudioProto extends ProtocolBase
{
	public static final int		AUDIO_CHUNK_ACK		= 0x10;
	public static final int		AUDIO_CHUNK			= 0x12;
	public static final int		RECEIVER_VER		= 0x14;
	public static final int		VOLUME_UP			= 0x16;
	public static final int		VOLUME_DOWN			= 0x18;
	public static final int		SWITCH_MUTE_STATE	= 0x20;
	
	protected int				m_ulAudioPlayFreq	= 48000;
	protected int				m_ulMaxChunkSize	= 65536;
	protected int				m_lVideoStartPTS	= 0;
	protected int				m_nDelayTolerence	= 10;
	protected int				m_dw1stAbsPts;
	protected String			m_strHost;
	protected short				m_usPort;
	protected int				m_ulSamplesPerSec;
	protected int				m_nChannels;
	protected int				m_nBitsPerSample;
	protected int				m_ulAckSerialNum;
	protected int				m_ulSerialNum;
	protected short				m_usReceiverVer;
	
	/**
	 * One buffer is reused for every outgoing chunk: a header and 24 reserved bytes, followed by
	 * the PCM payload.
	 */
	public ByteBuffer			m_chunk				= ByteBuffer.allocate(39856);
	private ByteBuffer			m_bufTmp;
	
	AudioProto() throws WPSException
	{
		((Buffer) m_chunk).limit(11045);
		m_bufTmp = ByteBuffer.allocate(64);
		
		SetCmdPrefix(new String("AudioPro").getBytes(), 8);
		
		// Each of the 256 command codes gets handler objects. Each registered code then gets two
		// callbacks: one reads its fixed-size payload from the socket, and one parses the bytes
		// read.
		for (int i = 0; i < 256; i++)
		{
			m_RecvDataTable[i] = new RecvDataPtr();
			m_EventCommandTable[i] = new EventCommandPtr();
		}
		
		m_EventCommandTable[AUDIO_CHUNK_ACK].setOnEventListener(new EventCommandPtr.EventCommand()
		{
			public int function(byte[] bData) throws WPSException
			{
				return OnRecvChunkAck(bData);
			}
		});
		m_RecvDataTable[AUDIO_CHUNK_ACK].setOnEventListener(new RecvDataPtr.RecvData()
		{
			public int function(ByteBuffer bData) throws WPSException
			{
				return RecvChunkAckData(bData);
			}
		});
		
		m_EventCommandTable[RECEIVER_VER].setOnEventListener(new EventCommandPtr.EventCommand()
		{
			public int function(byte[] bData) throws WPSException
			{
				return OnRecvReceiverVer(bData);
			}
		});
		m_RecvDataTable[RECEIVER_VER].setOnEventListener(new RecvDataPtr.RecvData()
		{
			public int function(ByteBuffer bData) throws WPSException
			{
				return RecvReceiverVer(bData);
			}
		});
	}
	
	public void SetVideoStartPTS(int lTimeStamp)
	{
		m_lVideoStartPTS = lTimeStamp;
	}
	
	public int Init(String szHost, short usPort, int ulSamplesPerSec, int nChannels, int nBitsPerSample) throws WPSException
	{
		Log.d("AWSENDER", String.format("AudioProto:: Init %s %d %d %d %d", szHost, usPort, ulSamplesPerSec, nChannels, nBitsPerSample));
		// Any earlier connection is closed first, so ReInit can reconnect simply by calling Init
		// again.
		CloseConnect();
		
		m_strHost = szHost;
		m_usPort = usPort;
		m_ulSamplesPerSec = ulSamplesPerSec;
		m_nChannels = nChannels;
		m_nBitsPerSample = nBitsPerSample;
		// Zeroing these makes the next chunk set a new timestamp base, and the version has to be
		// reported again for this connection.
		m_dw1stAbsPts = 0;
		m_usReceiverVer = 0;
		SetCmdPrefix(new String("AudioPro").getBytes(), 8);
		
		Vector<Short> vecPort = new Vector<Short>();
		
		vecPort.addElement(usPort);
		
		OpenConnect(szHost, vecPort, false, 10);
		
		SendAudioHeader(ulSamplesPerSec, nChannels, nBitsPerSample);
		
		// Bits per second of raw PCM, for example 48000 × 2 channels × 16 bits = 1,536,000.
		final int nBitRate = ulSamplesPerSec * nChannels * nBitsPerSample;
		
		try
		{
			// Two seconds of audio in bytes: 1,536,000 / 8 × 2 = 384,000 bytes of socket send
			// buffer.
			final int nSndBuf = nBitRate / 8 * 2;
			GetSocket().socket().setSendBufferSize(nSndBuf);
		}
		catch (SocketException e)
		{
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}
		
		return RETURN(0);
	}
	
	public int ReInit() throws WPSException
	{
		Log.v("AWSENDER", "AudioProto:: ReInit");
		return Init(m_strHost, m_usPort, m_ulSamplesPerSec, m_nChannels, m_nBitsPerSample);
	}
	
	protected int SendAudioHeader(int ulSamplesPerSec, int nChannels, int nBitsPerSample) throws WPSException
	{
		Log.v("AWSENDER", "AudioProto:: SendAudioHeader");
		m_ulSerialNum = 0;
		m_ulAckSerialNum = 0;
		
		// A newly allocated buffer is zero-filled, so after the 13 bytes written here the rest of
		// the 44 bytes are zeros. Rewind moves the position back to 0 while the limit stays at 44.
		ByteBuffer bufHeader = ByteBuffer.allocate(44);
		
		bufHeader.putInt(ulSamplesPerSec);
		bufHeader.putInt(nChannels);
		bufHeader.putInt(nBitsPerSample);
		bufHeader.put((byte) 1);
		
		((Buffer) bufHeader).rewind();
		
		ProtocolBase.WriteSocket(m_Socket, bufHeader);
		
		// Polls 100 times at 50 ms, about five seconds in all, for OnRecvReceiverVer to store a
		// version.
		final int iMaxPollCount = 100;
		
		// Wait for the receiver to report its version
		for (int i = 0; i < iMaxPollCount; i++)
		{
			if (m_usReceiverVer >= 0x1000)
			{
				Log.i("AWSENDER", String.format("AudioProto:: New audio server with ver: 0x%x (>=0x1000)", m_usReceiverVer));
				break;
			}
			
			try
			{
				TimeUnit.MILLISECONDS.sleep(50);
			}
			catch (Exception e)
			{
				Log.e("AWSENDER", "AudioProto:: ", e);
			}
		}
		
		// A version below 0x1000 means an older receiver: the command prefix is cleared, and
		// chunks are later sent without their command byte.
		if (m_usReceiverVer < 0x1000)
		{
			SetCmdPrefix(new String("").getBytes(), 0);
			Log.i("AWSENDER", String.format("AudioProto:: Old audio server with ver: 0x%x (<0x1000)", m_usReceiverVer));
		}
		
		// Receivers at 0x1001 and above allow chunks of up to 196608 bytes; older ones allow
		// 65536.
		m_ulMaxChunkSize = m_usReceiverVer >= 0x1001 ? 196608 : 65536;
		
		return RETURN(0);
	}
	
	public int GetAudioPlayFreq()
	{
		Log.v("AWSENDER", "AudioProto:: GetAudioPlayFreq");
		return m_ulAudioPlayFreq;
	}
	
	public int SendAudioChunk(int ulChunkSize, byte[] chunk, int ulAbsPts) throws WPSException
	{
		int iReturn;
		
		// For receivers up to 0x1001, once more than m_nDelayTolerence chunks are unacknowledged,
		// this chunk is dropped and the ack counter is raised to exactly that distance. For
		// example, with ack 5 and serial 16, 15 < 16, so ack becomes 6 and nothing is sent. The
		// next call sees 16 < 16 as false and sends.
		if (m_ulAckSerialNum > 0 && GetReceiverVersion() <= 0x1001 && (m_ulAckSerialNum + m_nDelayTolerence) < m_ulSerialNum)
		{
			Log.w("AWSENDER", String.format("AudioProto:: SendAudioChunk drop one audio chunk %d %d", m_ulAckSerialNum, m_ulSerialNum));
			m_ulAckSerialNum = m_ulSerialNum - m_nDelayTolerence;
			iReturn = RETURN(10);
		}
		else
		{
			// The first chunk fixes the timestamp base: the video start PTS if one was set,
			// otherwise this chunk's own timestamp. Every chunk then sends its offset from that
			// base.
			if (m_dw1stAbsPts == 0)
			{
				if (m_lVideoStartPTS == 0)
				{
					m_dw1stAbsPts = ulAbsPts;
				}
				else
				{
					m_dw1stAbsPts = m_lVideoStartPTS;
				}
			}
			
			((Buffer) m_chunk).rewind();
			
			if (m_usReceiverVer >= 0x1000)
			{
				m_chunk.put((byte) AUDIO_CHUNK);
			}
			else
			{
				m_chunk.put((byte) 0);
			}
			
			m_chunk.putInt(ulChunkSize);
			m_chunk.putInt(++m_ulSerialNum);
			m_chunk.putInt(ulAbsPts - m_dw1stAbsPts);
			
			((Buffer) m_chunk).position(m_chunk.position() + 24);
			
			// Copies straight into the backing array without moving the position, then the limit
			// is moved to cover the payload.
			System.arraycopy(chunk, 0, m_chunk.array(), m_chunk.position(), ulChunkSize);
			
			((Buffer) m_chunk).limit(m_chunk.position() + ulChunkSize);
			
			if ((m_ulSerialNum % 1000) == 0)
			{
				Log.d("AWSENDER", String.format("AudioProto:: SendAudioChunk %d %d %d", ulChunkSize, m_ulSerialNum, ulAbsPts - m_dw1stAbsPts));
			}
			
			if (m_usReceiverVer >= 0x1000)
			{
				SendCommandDataEx(m_chunk, 0, m_chunk.limit(), 0);
			}
			else
			{
				SendCommandDataEx(m_chunk, 1, m_chunk.limit() - 1, 0);
			}
			
			iReturn = RETURN(0);
		}
		
		return iReturn;
	}
	
	public short GetReceiverVersion()
	{
		return m_usReceiverVer;
	}
	
	protected int RecvChunkAckData(ByteBuffer strBuffer) throws WPSException
	{
		((Buffer) strBuffer).clear();
		((Buffer) strBuffer).limit(4);
		
		return ProtocolBase.ReadSocket(m_Socket, strBuffer);
	}
	
	protected int OnRecvChunkAck(byte[] pulSerialNum)
	{
		// ByteBuffer reads big-endian by default, so the four bytes are taken as the acknowledged
		// serial in network byte order.
		System.arraycopy(pulSerialNum, 0, m_bufTmp.array(), 0, 4);
		((Buffer) m_bufTmp).rewind();
		m_ulAckSerialNum = m_bufTmp.getInt();
		
		if (m_ulAckSerialNum % 1000 == 0)
		{
			Log.d("AWSENDER", String.format("AudioProto:: OnRecvChunkAck %d", m_ulAckSerialNum));
		}
		
		return -1;
	}
	
	protected int RecvReceiverVer(ByteBuffer strBuffer) throws WPSException
	{
		Log.v("AWSENDER", "AudioProto:: RecvReceiverVer");
		((Buffer) strBuffer).clear();
		((Buffer) strBuffer).limit(34);
		
		return ProtocolBase.ReadSocket(m_Socket, strBuffer);
	}
	
	protected int OnRecvReceiverVer(byte[] pusReceiverVer)
	{
		System.arraycopy(pusReceiverVer, 0, m_bufTmp.array(), 0, 34);
		((Buffer) m_bufTmp).rewind();
		// Reads a 2-byte version, then a 4-byte playback frequency. A frequency of 0 or less keeps
		// the previous value, which starts at 48000.
		m_usReceiverVer = m_bufTmp.getShort();
		
		final int ulAudioPlayFreq = m_bufTmp.getInt();
		
		if (ulAudioPlayFreq > 0)
		{
			m_ulAudioPlayFreq = ulAudioPlayFreq;
		}
		
		Log.d("AWSENDER", String.format("AudioProto:: OnRecvReceiverVer 0x%x %d", m_usReceiverVer, ulAudioPlayFreq));
		
		return -1;
	}
}
