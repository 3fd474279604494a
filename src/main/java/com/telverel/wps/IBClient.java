/*
 * Streams captured screen regions to a receiver over a socket as framed image blocks, with
 * optional LZO or JPEG compression, or already-encoded H.264 data passed through. Start configures
 * the global capture pool, works out the output size and offsets, sizes the four static work
 * buffers and then starts capture. The capture engine calls back through IBCallbackAdaptor into
 * IBCallback, which splits oversized blocks into strips and hands each one to WriteImageBlock.
 * WriteImageBlock masks, compresses, frames and sends a block, then holds back until the
 * receiver's ack serial number catches up. Acks arrive through the IB_ACK dispatch entries
 * registered in the constructor, and Stop closes capture and drops the shared buffers.
 */
package com.telverel.wps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.telverel.receiverutil.Define;
import com.telverel.util.FbJni;
import com.telverel.util.ImageUtilJni;
import com.telverel.util.LzoJni;
import com.telverel.util.Size;
import com.telverel.util.TurboJpegJni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Image-block sender built on ProtocolBase; it also listens for capture-engine errors, which it
 * only logs.
 */
public class IBClient extends ProtocolBase implements OnErrorEventListener{
	
	/**
	 * Command code for the receiver's ack; it indexes m_EventCommandTable and m_RecvDataTable and
	 * is the eighth byte of the expected IB handshake.
	 */
	public static final int IB_ACK = 0x10;
	
	/**
	 * WriteRectHeader writes 4 for JPEG_FMT, 7 for H264_FMT and 2 for every other value, which for
	 * LZO, JPEG and H.264 equals the constant's ordinal, so the order of constants must be kept.
	 */
	public static enum IB_FORMAT {
		BMP_FMT,
		RLE_FMT,
		LZO_FMT,   
		XLZO_FMT,
		JPEG_FMT,
		LZH_FMT,
		RESERVCED_FMT,
		H264_FMT;
	}
	
	/**
	 * INDETERMINATE lets Start choose aspect-ratio handling from the split mode.
	 */
	public static enum TRI_BOOL {
		TRUE,
		INDETERMINATE,
		FALSE;
	}
	
	/**
	 * Reported by GetStatus, which combines the socket state with the capture engine's status.
	 */
	public static enum STATUS {
		STATUS_STOP,
		STATUS_PLAY,
		STATUS_PAUSE,
		STATUS_DISCONNECTED;
	}		
	
	protected static final class JSS {
		public static final int SS_OTHER = 0;
		public static final int SS_411 = 411;
		public static final int SS_420 = 420;
		public static final int SS_422 = 422;
		public static final int SS_444 = 444;
	}

	/**
	 * Static, so every instance shares them: the source is masked raw pixels, the compressed
	 * buffer is encoder output, the work memory is LZO scratch space and the send buffer holds one
	 * framed packet. Start sizes them, WriteImageBlock fills them and Stop sets them to null.
	 */
	protected static ByteBuffer m_strSrcBuf = null;
    protected static ByteBuffer m_strCmpBuf = null;
    protected static ByteBuffer m_strWrkMem = null;
    protected static ByteBuffer m_strSendBuf = null;
    
    /**
     * Framing markers: AWINDIB starts the rect header, VSMK follows the length fields and IBTAIL
     * ends each packet.
     */
    private static final String szAWINDIB = new String("AWINDIB");
    private static final String szVSMK = new String("VSMK");
    private static final String szIBTAIL = new String("IBTAIL");
    
    protected IB_FORMAT m_SelectFmt;
    
    protected View m_hCapWnd = null; 
    protected boolean m_bBitBltCap = false;
    protected int m_nCapScr;
    protected boolean m_bCursorMode = true;
    
    protected int m_nFbWidth; // frame buffer width
    protected int m_nMaxRectSize;
    protected int m_nDevWidth;
    protected int m_nDevHeight;
    protected int m_nOutWidth;
    protected int m_nOutHeight;
    /**
     * WriteRectHeader rounds both offsets down to a multiple of 16 before adding them to the block
     * coordinates.
     */
    protected int m_nXOffset; // if split = 2 or 4
    protected int m_nYOffset; // if split = 3 or 4

    /**
     * Values 1 to 4 select half-size output; Start uses 2, 3 and 4 to place the image in the right
     * half, bottom half or bottom-right quarter.
     */
    protected byte m_ucSplit;
    protected byte m_biDevBPP;
    protected boolean m_b32BppAlpha;
    /**
     * The highest serial number the receiver has acked; 0 until the first ack, and while it is 0
     * WriteImageBlock never waits.
     */
    protected int m_ulAckSerialNum;
    /**
     * Pre-incremented for every packet sent, so the first packet after Start carries serial 1.
     */
    protected int m_ulSerialNum;
    /**
     * Used only so OnRecvIbAck can wake a sender that is waiting in WriteImageBlock for a newer
     * ack.
     */
    protected Lock m_Cotex = new ReentrantLock();
    protected Condition m_Cond = m_Cotex.newCondition();
    protected String m_strFileName = "";
    /**
     * Clock time, truncated to int milliseconds, of the last packet over 8 KB; it drives the LZH
     * wait rule and WaitIbQueueDone.
     */
    protected int m_dwLastBibTime = 0;
    /**
     * Stop sets this so any ack wait loop ends at its next check.
     */
    protected boolean m_bNoMoreWaitAck = false;
    
    /**
     * How many packets may be in flight without an ack; 0 turns the ack wait off.
     */
    protected int m_nIbQueueSize = 4;
    protected int m_nJpegQuality = 85;
    /**
     * Largest block sent whole; Start quarters it in split modes, and IBCallback strips LZO blocks
     * that exceed it.
     */
    protected int m_nIbBufSize = 1572864; // 1.5 MB
    
    protected int m_nFrameCount = 0;
    protected long m_ldbDataCount = 0; 
    /**
     * Only set for LZO: it is the extra room the in-place compressor needs and also the offset at
     * which the source bytes sit inside m_strCmpBuf.
     */
    int m_nOverheadSize; // is used for m_strCmpBuf capacity.
    protected boolean m_bIbHandshake = false;
    /**
     * Holds a partly read 12-byte handshake per socket, so a read that times out part way can
     * resume on the next HandShake call; OpenConnect clears it.
     */
    protected HashMap<SocketChannel, ByteBuffer> m_mapHandshake = new HashMap<SocketChannel, ByteBuffer>();

    protected boolean m_bAvoidScanRace = true;
    protected boolean m_bFullscreenJPEG = false;
    
    protected int m_nRotateDegree = 0; // set rotate degree for image
       
    protected DLCAP_IB_FUNC IBCallbackAdaptor = new DLCAP_IB_FUNC();
	
	protected Context m_SvcPkgContext = null;
	protected Class<?> m_SvcClass = null;
	/**
	 * Remote port of the last socket that passed the IB handshake; -1 when none or after a
	 * disconnect.
	 */
	protected int m_LastIBPort = -1;
    protected ByteBuffer m_imgBuf = null;
	protected int m_imgBufWidth = 0;
	protected int m_imgBufHeight = 0;
	protected int m_imgBufBpp = 16;
	int i = 0;
	
  	/**
  	 * Starts with empty buffers, sets the 7-byte command prefix and wires both the capture
  	 * callback and the ack handlers, so capture blocks and acks can be processed once Start runs.
  	 */
  	public IBClient() throws WPSException {		
        m_strSrcBuf = ByteBuffer.allocate(0);
        m_strCmpBuf = ByteBuffer.allocate(0);
        m_strWrkMem = ByteBuffer.allocate(0);
        m_strSendBuf = ByteBuffer.allocate(0);
        
    	SetCmdPrefix("wppib\0\0".getBytes(), 7); // must be 7 bytes
    	
    	// register IB callback function
		IBCallbackAdaptor.setOnFunctionListener(new DLCAP_IB_FUNC.Function() {
			@Override
			public int function(IMAGE_BLOCK imageBlock, byte[] parameter) throws WPSException {
				return IBCallback(imageBlock);
			}
		});
		
        // register Dispatch event for IB ack
		for (int i = 0 ; i < 256 ; i++) {
			m_RecvDataTable[i] = new RecvDataPtr(); 
			m_EventCommandTable[i] = new EventCommandPtr();
		}		
        
		m_EventCommandTable[IB_ACK].setOnEventListener(new EventCommandPtr.EventCommand(){
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnRecvIbAck(commandData); 
			}
		});
        // The receive handler reads the 4-byte ack payload; the event handler above then parses
        // it.
        m_RecvDataTable[IB_ACK].setOnEventListener(new RecvDataPtr.RecvData() {
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException{
				return RecvIbAckData(strBuffer); // receive 4 bytes ack serial number
			}
		});
    }
     
    /**
     * Clearing and limiting to 4 makes ReadSocket read exactly the ack serial number and nothing
     * of the next message.
     */
    protected int RecvIbAckData(ByteBuffer strBuffer) throws WPSException {		
		strBuffer.clear();
		strBuffer.limit(4);
		return ReadSocket(m_Socket, strBuffer);
	}
    
    // get ack serial number to signal that the receiver is ready for receiving image block (IB)
    protected int OnRecvIbAck(byte[] pulSerialNum) {
		ByteBuffer bb = ByteBuffer.wrap(pulSerialNum);
		m_ulAckSerialNum = bb.getInt();

		m_Cotex.lock();
		try {
			m_Cond.signalAll();
		} finally {
			m_Cotex.unlock();
		}
		return 1;
	}
     
    /**
     * Writes a 30-byte header: 7 marker bytes, bpp, format code, a zero byte, elapsed time, four
     * shifted coordinates, the raw byte count and a checksum. The checksum equals the sum of the
     * four written coordinates plus org_bytes: with offsets 16 and 0, rect 0,0 to 15,15 and 512
     * bytes it is 32+0+15+15+512 = 574.
     */
    protected void WriteRectHeader(int elapse_time, short x1, short y1, short x2, short y2, int org_bytes) {
    	// The header always starts at offset 0; WriteImageBlock appends the rest of the packet
    	// after it.
    	m_strSendBuf.rewind();
        m_strSendBuf.put(szAWINDIB.getBytes());
        m_strSendBuf.put(m_biDevBPP);
        switch(m_SelectFmt) {
        case JPEG_FMT:
        	m_strSendBuf.put((byte)4);
        	break;	
        case H264_FMT:
        	m_strSendBuf.put((byte)7);
        	break;
        default:
        	m_strSendBuf.put((byte)2);
        }
        m_strSendBuf.put((byte)0);
        m_strSendBuf.putInt(elapse_time);
        
        // Rounds the stored offsets down to a multiple of 16, for example 37 becomes 32, and this
        // change is kept in the fields.
        m_nXOffset &= 0xfffffff0;
        m_nYOffset &= 0xfffffff0;
        m_strSendBuf.putShort((short)(m_nXOffset + x1));
        m_strSendBuf.putShort((short)(m_nYOffset + y1));
        m_strSendBuf.putShort((short)(m_nXOffset + x2));
        m_strSendBuf.putShort((short)(m_nYOffset + y2));

        int chksum = (m_nXOffset * 2) + (m_nYOffset * 2) + x1 + y1 + x2 + y2 + org_bytes;
        m_strSendBuf.putInt(org_bytes);
        m_strSendBuf.putInt(chksum);
    }   
    
	/**
	 * Keeps writing until the buffer is drained or 20 seconds have passed, so a write that returns
	 * 0 is simply repeated. Data still left after the deadline raises IB_EXHAUSTED_SEND, and an
	 * IOException is wrapped as JAVA_EXCEPTION.
	 */
	protected int BestEffortSend(SocketChannel s, ByteBuffer buf) throws WPSException {
		long dwStartTime = System.currentTimeMillis();
		int nWrite = 0, nLen = 0;
		
		try {
			do {
				nWrite = s.write(buf);
				nLen += nWrite;
			} while (buf.hasRemaining() && (System.currentTimeMillis() - dwStartTime < 20000));
			
			if (buf.hasRemaining()) {
				throw new WPSException(Error.IB_EXHAUSTED_SEND, null, null, null);
			}			
		} catch (IOException e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}
		
		return nLen;
	}
    
    /**
     * Builds one packet from a block and sends it, returning its length, or 0 when no open socket
     * exists or an H.264 or fullscreen-JPEG block other than serial 1 is skipped. The packet is
     * the rect header, lengths, payload and tail; after the send the method may wait for acks.
     */
    protected int WriteImageBlock(IMAGE_BLOCK pImageBlock) throws Exception { 
   	
    long comp_buf_len = 0;
    int x1, y1, x2, y2;
    int w, h;
   	int version_num = 20070810;
   
	long dwStartTime = System.currentTimeMillis();
	
	SocketChannel s = GetSocket();
	// Without an open socket the block is dropped after a 30-microsecond pause instead of failing.
	if(s == null){
		try {
			TimeUnit.MICROSECONDS.sleep(30);
		} catch (InterruptedException e) {
    		Log.e("AWSENDER", "IBClient:: ", e);
		}
	    return 0;
	}
	if(!s.isOpen()){
		try {
			TimeUnit.MICROSECONDS.sleep(30);
		} catch (InterruptedException e) {
    		Log.e("AWSENDER", "IBClient:: ", e);
		}
	    return 0;
	}

    if(Global.bGetFrameDirectly == false){
    }
   	
    // For LZO the source is a slice of m_strCmpBuf starting m_nOverheadSize bytes in, so both
    // share one backing array, letting the compressor work in place; that offset is also passed to
    // the compressor.
    if(IB_FORMAT.LZO_FMT == this.m_SelectFmt)
    {
    	m_strCmpBuf.position(this.m_nOverheadSize);
    	
    	m_strSrcBuf = m_strCmpBuf.slice(); 
    	m_strCmpBuf.rewind();
    }
    else
    {
    	m_strSrcBuf.rewind();
    	m_strCmpBuf.rewind(); 
    }	
    
    m_strSendBuf.clear();
    
    //	  Get block size
    if((IB_FORMAT.H264_FMT == this.m_SelectFmt) || (true == this.m_bFullscreenJPEG))
    {
    	if(1 != pImageBlock.usIbSerialNum)
    	{
    		return 0;
    	}
    	x1 = y1 = 0;
    	x2 = m_nFbWidth - 1;
    	y2 = m_nOutHeight - 1;
    }
    else if(IB_FORMAT.JPEG_FMT == this.m_SelectFmt)
    {             
        // JPEG rects are widened to 16-pixel alignment plus 32 pixels, then clamped: left 37 and
        // right 100 become 32 and 100|15 = 111, plus 32 = 143, so w is 112.
        x1 = pImageBlock.rectIB.left & 0xfff0;
        x2 = pImageBlock.rectIB.right;
        x2 |= 0xf;        
        x2 += 0x20;
        x2 = Math.min(m_nFbWidth - 1, x2);
        y1 = pImageBlock.rectIB.top & 0xfff0;
        y2 = pImageBlock.rectIB.bottom;
        y2 |= 0xf;
        y2 += 0x20;
        y2 = Math.min(m_nOutHeight - 1, y2);
    }
    else
    {
        x1 = pImageBlock.rectIB.left;
        x2 = pImageBlock.rectIB.right;
        y1 = pImageBlock.rectIB.top;
        y2 = pImageBlock.rectIB.bottom;    	
    }
    
    w = x2 - x1 + 1;
    h = y2 - y1 + 1;
    
    // JPEG always takes 32-bit pixels as X888, while H.264 and 32 bpp with alpha take 8888; all
    // other cases keep the block's format.
    FrameBufferBase.COLOR_FORMAT nColorFormat = pImageBlock.nColorFormat;
    if(((FrameBufferBase.COLOR_FORMAT.CF_32BPP_0888 == pImageBlock.nColorFormat) || (FrameBufferBase.COLOR_FORMAT.CF_32BPP_8888 == pImageBlock.nColorFormat)) &&
   	   (IB_FORMAT.JPEG_FMT == m_SelectFmt))
    {
    	nColorFormat = FrameBufferBase.COLOR_FORMAT.CF_32BPP_X888;
    }
    else if((IB_FORMAT.H264_FMT == this.m_SelectFmt) || ((32 == this.m_biDevBPP) && this.m_b32BppAlpha))
    {
    	nColorFormat = FrameBufferBase.COLOR_FORMAT.CF_32BPP_8888;
    }
    
    // Unless frames come in already encoded, IBMask copies the rect from the frame buffer into
    // m_strSrcBuf in the chosen pixel format.
    if(false == Global.bGetFrameDirectly)
    {
    	Size size = new Size(m_nFbWidth, m_nOutHeight);
    	Rect rect = new Rect(x1, y1, x2, y2);   	    	
    	DLCap.IBMask(m_strSrcBuf, pImageBlock.pFB.array(), size, rect, nColorFormat);
    }
    
    WriteRectHeader(pImageBlock.lMilliseconds, (short)x1, (short)y1, (short)x2, (short)y2, w*h*(this.m_biDevBPP/8));

	// Raw size of the rect, for example 112 by 48 at 32 bpp gives 21504 bytes.
	int org_len = w * h * (this.m_biDevBPP / 8);

	// Compress data
	long dwProcessTime = System.currentTimeMillis();

	switch (this.m_SelectFmt)
	{
	// Every format other than JPEG and H.264, including BMP, RLE and LZH, is compressed with LZO;
	// the length comes back through the one-element array.
	default:
		long[] comp_len = new long[1];
		LzoJni.lzo1x_1_compress(m_strSrcBuf.array(), org_len,
				m_strCmpBuf.array(), comp_len, m_strWrkMem.array(),
				this.m_nOverheadSize);
		comp_buf_len = comp_len[0];
		break;
	case JPEG_FMT:
		// With direct frames the block buffer already holds the encoded image, so its limit is the
		// payload length.
		if (false != Global.bGetFrameDirectly)
		{
			comp_buf_len = pImageBlock.pFB.limit();
		}
		else
		{
		    	try {
		    		int jpeg_quality = this.m_nJpegQuality;
		    		// 6 is used for 16-bit pixels and for unrecognised frame-buffer codes; 32-bit
		    		// screen capture copies codes 2 to 5 through, codes 0 and 1 map to 6, and file
		    		// mode uses 3.
		    		int nPixelFmt = 6;
		    		switch(nColorFormat)
		    		{
		    		case CF_16BPP_565:
		    		case CF_16BPP_0555:	
		    			nPixelFmt = 6;						
		    			break;
		    		case CF_32BPP_0888:
		    		case CF_32BPP_8888:
		    		case CF_32BPP_X888:
		    			if (m_strFileName.length() <= 0)							
		    			{
		    				switch(DLCapCore.GetFbColorFormat())
		    				{
		    				case 4:
		    					nPixelFmt = 4;
		    					break;
		    				case 5:
		    					nPixelFmt = 5;
		    					break;
		    				case 3:
		    					nPixelFmt = 3;
		    					break;								
		    				case 2:
		    					nPixelFmt = 2;
		    					break;
		    				case 1:
		    				case 0:
		    					nPixelFmt = 6;
		    					break;							
		    				default:
		    					break;
		    				}		    					
		    			}
		    			else
		    			{
		    				nPixelFmt = 3;
		    			}
		    			break;
		    		default:
		    			break;
		    		}
		    		// File mode encodes with m_nJpegQuality, while screen capture uses
		    		// Global.nQuality.
		    		if(m_strFileName.length() > 0)
		    		{
		    			if(m_nRotateDegree % 180 == 0)
		    			{
		    				// For this source name, any block not already 0888 is converted in
		    				// place from 565 to 8888 and encoded as format 3; rotations of 90 or
		    				// 270 degrees skip the conversion.
		    				if(m_strFileName.equals("AWIND_IMAGE_BUFFER") && (pImageBlock.nColorFormat != FrameBufferBase.COLOR_FORMAT.CF_32BPP_0888)){						    	
		    					ImageUtilJni.BGR565ToBGRA8888(this.m_strSrcBuf.array(), w, h);
		    					nPixelFmt = 3;
		    					comp_buf_len = TurboJpegJni.EncodeJpeg(w, h, nPixelFmt,
	    									this.m_strSrcBuf.array(), jpeg_quality, this.m_strCmpBuf.array(), this.m_strCmpBuf.capacity());
		    				}
		    				else
		    				{
		    					comp_buf_len = TurboJpegJni.EncodeJpeg(w, h, nPixelFmt,
		    							this.m_strSrcBuf.array(), jpeg_quality, this.m_strCmpBuf.array(), this.m_strCmpBuf.capacity());	    						
		    				}
		    			}
		    			else
		    			{
		    				comp_buf_len = TurboJpegJni.EncodeJpeg(w, h, nPixelFmt,
	    							this.m_strSrcBuf.array(), jpeg_quality, this.m_strCmpBuf.array(), this.m_strCmpBuf.capacity());	    					
		    			}
		    		}
		    		else
		    		{
			    		Log.d("AWSENDER", "IBClient pixFmt = " + nPixelFmt + " w = " + w + " h = " + h);
		    			comp_buf_len = TurboJpegJni.EncodeJpeg(w, h, nPixelFmt,
		    					this.m_strSrcBuf.array(), Global.nQuality, this.m_strCmpBuf.array(), this.m_strCmpBuf.capacity());	    			
		    		}						
					// Limits the buffer to the encoded length so only the JPEG bytes count as
					// payload.
					m_strCmpBuf.limit((int)comp_buf_len);
		    	} catch (Exception e) {
		    		throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		    	} catch (OutOfMemoryError e) {
		    		Log.e("AWSENDER", "IBClient:: ", e);
					throw new WPSException(Error.COMM_OUT_OF_MEM, "TOO LARGE", null, null);
				}
	}
		break;
	case H264_FMT:
		// H.264 blocks arrive encoded, so the payload is the block buffer up to its limit.
		comp_buf_len = pImageBlock.pFB.limit();
		break;			
	}				
				
	// Send compressed data
	dwProcessTime = System.currentTimeMillis() - dwProcessTime;
	// After the 30-byte header come 16 bytes of lengths, marker and version, then the payload,
	// then a 42-byte tail, so a packet is payload plus 88 bytes, which matches the margin Start
	// adds to the send buffer.
	this.m_strSendBuf.putInt(org_len); 
	this.m_strSendBuf.putInt((int)comp_buf_len);
	this.m_strSendBuf.put(this.szVSMK.getBytes());
	
	this.m_strSendBuf.putInt(version_num);
	
	if(false != Global.bGetFrameDirectly)
	{
		// Direct and H.264-style data is copied straight from the block; otherwise the payload
		// starts at offset 0 of the compressed buffer.
		System.arraycopy(pImageBlock.pFB.array(), 0, this.m_strSendBuf.array(), this.m_strSendBuf.position(), (int)comp_buf_len);
	}
	else
	{
		System.arraycopy(this.m_strCmpBuf.array(), 0, this.m_strSendBuf.array(), this.m_strSendBuf.position(), (int)comp_buf_len);	
	}
	this.m_strSendBuf.position(this.m_strSendBuf.position() + (int)comp_buf_len);
	
	this.m_strSendBuf.putInt(++this.m_ulSerialNum);
	this.m_strSendBuf.put(this.m_ucSplit);
	this.m_strSendBuf.putShort(pImageBlock.usIbSerialNum);
	this.m_strSendBuf.putShort(pImageBlock.usIbTotalNum);
	// These 27 tail bytes are not written, so they keep whatever the send buffer already held
	// there.
	this.m_strSendBuf.position(m_strSendBuf.position() + 27);
	this.m_strSendBuf.put(this.szIBTAIL.getBytes());

	dwProcessTime = System.currentTimeMillis() - dwProcessTime;
		
	// Sets the limit to the packet end and rewinds, so the send covers exactly the framed bytes.
	m_strSendBuf.limit(m_strSendBuf.position());
	this.m_strSendBuf.rewind();
	BestEffortSend(GetSocket(), this.m_strSendBuf);

	dwProcessTime = System.currentTimeMillis() - dwProcessTime;
	
	// Only packets over 8192 bytes update the last-big-send time.
	if(this.m_strSendBuf.limit() > 8 * 1024)
	{
		this.m_dwLastBibTime = (int)System.currentTimeMillis();
	}
	
	// Throttling applies once an ack has arrived, the queue size is non-zero and Stop is not
	// running; for LZH it also needs a big send within the last 3000 ms.
	if(	(0 != this.m_ulAckSerialNum) &&
		(0 != this.m_nIbQueueSize)	&&
		(false == this.m_bNoMoreWaitAck))
	{
		if(	(IB_FORMAT.LZH_FMT != this.m_SelectFmt) ||
			(3000 >= ((int)System.currentTimeMillis() - this.m_dwLastBibTime)))
		{			
			int nWaitCount = 0;
			// Waits in 5 ms steps, at most 250 times (about 1.25 s), while the sent serial runs
			// ahead of the ack plus queue size minus 1. With ack 10 and queue 4, serials up to 13
			// go straight on, and serial 14 waits for ack 11.
			while(	(nWaitCount < 250) &&
					(false == m_bNoMoreWaitAck) &&
					(this.m_ulAckSerialNum + this.m_nIbQueueSize - 1 < this.m_ulSerialNum))
			{
				m_Cotex.lock();
				try {
					m_Cond.await(5, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
		    		Log.e("AWSENDER", "CmdClient:: ", e);
				} finally {
					m_Cotex.unlock();
				}
				nWaitCount++;
			}
		}
	}
			
	// After a full send the position equals the limit, so this is the packet length in bytes.
	return m_strSendBuf.position();
}
	
    /**
     * Rotates the block's pixels in place when the angle is not a multiple of 360, the format is
     * not JPEG and a file name is set. Bits per pixel come from the byte count: 1,920,000 bytes
     * for 800 by 600 gives 32; width and height are swapped for 90 and 270 degrees.
     */
    protected void ValidateLZOPhoto(IMAGE_BLOCK pImageBlock)
    {
		//PARAM : rotate has to be value such as 0, 90, 180, 270
		//Do not perform it when rotate == 0, 360 or the format is JPEG
		//Rotation can make sense when the length of srcbuffername is larger than 0
		if(m_nRotateDegree % 360 != 0 && m_SelectFmt != IB_FORMAT.JPEG_FMT && m_strFileName.length() > 0)
		{
			Log.i("AWSENDER", "IBClient:: ValidateLZOPhoto() condition is true, so start to rotate.");
			int ch = pImageBlock.rectIB.bottom - pImageBlock.rectIB.top + 1;
			int cw = pImageBlock.rectIB.right - pImageBlock.rectIB.left + 1;
			short biBitCount = (short)(pImageBlock.lBytes * 8 / ch / cw);
    		
    		ImageUtilJni.rotateBitmap(pImageBlock.pFB.array(), null,
    				m_nRotateDegree % 180 == 0 ? cw : ch,
    						m_nRotateDegree % 180 == 0 ? ch : cw,
    								biBitCount, m_nRotateDegree);
    		
    		pImageBlock.pFB.rewind();
    		Log.i("AWSENDER", "IBClient:: ValidateLZOPhoto() finished");
		}
	}

    /**
     * Blocks with a negative top send nothing and return 0. Blocks within m_nMaxRectSize, and all
     * JPEG and H.264 blocks, are sent whole; other blocks are sent as horizontal strips. Every
     * block with a non-negative top adds one to the frame count, and all bytes sent add to the
     * data total.
     */
    protected int IBCallback(IMAGE_BLOCK pImageBlock) throws WPSException {
    	int nSentBytes = 0;
    	try{
        if(pImageBlock.rectIB.top >= 0)
        {
            this.m_nFrameCount++;
            if((pImageBlock.lBytes <= this.m_nMaxRectSize) || (IB_FORMAT.JPEG_FMT == this.m_SelectFmt) || (IB_FORMAT.H264_FMT == this.m_SelectFmt))
            {
                ValidateLZOPhoto(pImageBlock);
                nSentBytes = WriteImageBlock(pImageBlock);
                if (nSentBytes < 0)
					return -10;
            }
        }
        if(pImageBlock.rectIB.top < 0)
		{
		}
		else if(	(pImageBlock.lBytes > this.m_nMaxRectSize) &&
                    (IB_FORMAT.JPEG_FMT != this.m_SelectFmt) &&
                    (IB_FORMAT.H264_FMT != this.m_SelectFmt))
		{
			// split a block that is too large into horizontal strips
            IMAGE_BLOCK ImageBlockCopy = new IMAGE_BLOCK(pImageBlock);

			int i, nStrips;
			int bottom = ImageBlockCopy.rectIB.bottom;
			int ch = ImageBlockCopy.rectIB.bottom - ImageBlockCopy.rectIB.top + 1;
			int cw = ImageBlockCopy.rectIB.right - ImageBlockCopy.rectIB.left + 1;
			short biBitCount = (short)(ImageBlockCopy.lBytes * 8 / ch / cw);
            
            ValidateLZOPhoto(ImageBlockCopy);
                
            // The strip count rounds up, so 3,000,000 bytes with a 1,572,864 limit gives 2. Each
            // strip has ch/nStrips rows, and the last strip takes the remainder.
            nStrips = ((ImageBlockCopy.lBytes + this.m_nMaxRectSize - 1) / this.m_nMaxRectSize);
			for(i = 0; i < (nStrips - 1); i++)
			{
				// With ch 600 and two strips, the first strip covers rows top to top+299.
				ImageBlockCopy.rectIB.bottom = ImageBlockCopy.rectIB.top + (ch / nStrips) - 1;

				// Byte count from rows, width and bits, for example 300 by 1280 at 32 bits gives
				// 1,536,000.
				ImageBlockCopy.lBytes = ((ImageBlockCopy.rectIB.bottom - ImageBlockCopy.rectIB.top + 1) * cw) * biBitCount / 8;

				nSentBytes += WriteImageBlock(ImageBlockCopy);
				if (nSentBytes < 0)
					return -10;
				   
				ImageBlockCopy.rectIB.top = ImageBlockCopy.rectIB.bottom + 1;
				// Only the first strip carries the block's elapsed time; later strips send 0.
				ImageBlockCopy.lMilliseconds = 0;
			} // for
			
			// The last strip ends at the original bottom, so it also takes any rows left over by
			// the integer division.
			ImageBlockCopy.rectIB.bottom = bottom;
			ImageBlockCopy.lBytes = ((ImageBlockCopy.rectIB.bottom - ImageBlockCopy.rectIB.top + 1) * cw) * biBitCount / 8;
			
			nSentBytes += WriteImageBlock(ImageBlockCopy);
			if (nSentBytes < 0)
				return -10;
		}
        
        this.m_ldbDataCount += nSentBytes;
        
        return nSentBytes;
    	} catch (WPSException e) {
    		throw e;
    	} catch (Exception e) {
    		throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
    	}
	}

	
	/**
	 * A window that fits the device keeps its size; otherwise it is scaled by the tighter ratio or
	 * stretched to the device size. For 1920 by 1080 into 1280 by 800 with aspect kept, 1280/1920
	 * is below 800/1080, so the output is 1280 by 720. Results are put at position 0 of fresh
	 * buffers, and callers read index 0.
	 */
	protected void CalcOutputSize(int nWndWidth, int nWndHeight, int nDevWidth, int nDevHeight, 
								  boolean bMaintainAspectRatio, IntBuffer nOutWidth, IntBuffer nOutHeight) { 
		if(nWndWidth <= nDevWidth && nWndHeight <= nDevHeight) { 
			nOutWidth.put(nWndWidth);
			nOutHeight.put(nWndHeight); 
		} else if(bMaintainAspectRatio) { 
			if (((float) nDevWidth / (float) nWndWidth) < ((float) nDevHeight / (float) nWndHeight)) {
				nOutWidth.put(nDevWidth); 
				nOutHeight.put((nWndHeight * nDevWidth) / nWndWidth); 
			} else {
				nOutHeight.put(nDevHeight); 
				nOutWidth.put((nWndWidth * nDevHeight) / nWndHeight); 
			} 
		} else {
			nOutWidth.put(nDevWidth); 
			nOutHeight.put(nDevHeight); 		
		} 
	}	
	
	public void SetIbHandshake(boolean bIbHandshake) { 
		m_bIbHandshake = bIbHandshake; 
	}
	
	/**
	 * Clears any partial handshakes from an earlier connection before ProtocolBase connects to one
	 * of the listed ports.
	 */
	public int OpenConnect(InetAddress addrHost, Vector<Short>  vecPort, boolean bWriteOnly) throws WPSException {
		String strIP = addrHost.getHostAddress();
		
		Log.d("AWSENDER", String.format("IBClient:: OpenConnect %s %d", strIP, vecPort.size()));
		m_mapHandshake.clear();
		return super.OpenConnect(strIP, vecPort,  bWriteOnly, 10);
	}	
	
	/**
	 * A non-empty name switches Start and the JPEG path from screen capture to file mode.
	 */
	public void SetFileName(String szFileName) {
		m_strFileName = szFileName; 
		Global.dlcapPool.SetFileName(m_strFileName);
	}

	public void SetImageBuffer(ByteBuffer imgBuf, int width, int height, int bpp) {
		m_imgBuf = imgBuf;
		m_imgBufWidth = width;
		m_imgBufHeight = height;
		m_imgBufBpp = bpp;		
		Global.dlcapPool.SetImageBuffer(imgBuf, width, height, bpp);
	} 
	
	public void SetCursorMode(boolean bCursorMode) {
		m_bCursorMode = bCursorMode; 
	}
	
	public void SetWindowCapture(View hCapWnd, boolean bBitBltCap) {
		m_hCapWnd = hCapWnd; 
		m_bBitBltCap = bBitBltCap; 
	} 
	
	public void SetScreenCapture(int nCapScr){
		m_nCapScr = nCapScr;
	}
	
	public void Set16BitRGB(boolean bRGB565) {
		Log.d("AWSENDER", String.format("IBClient:: Set16BitRGB %s", bRGB565));
		Global.dlcapPool.Set16BitRGB(bRGB565);
	} 
	
	public void SetIbQueueSize(int nIbQueueSize) { 
		m_nIbQueueSize = nIbQueueSize; 
	} 
	
	public void SetJpegQuality(int nJpegQuality) {
		m_nJpegQuality = nJpegQuality; 
	} 
	
	public void SetIbBufSize(int nIbBufSize) {
		m_nIbBufSize = nIbBufSize; 
	} 
	
	public void SetAvoidScanRace(boolean bAvoidScanRace) {
		m_bAvoidScanRace = bAvoidScanRace; 
	}
	
	/**
	 * Fullscreen JPEG turns off dirty-rect scanning globally, since whole frames are sent anyway.
	 */
	public void SetFullscreenJPEG(boolean bFullscreenJPEG) {
		m_bFullscreenJPEG = bFullscreenJPEG; 
		Global.bEnableScanDirtyRect = !m_bFullscreenJPEG; 
	}
	
	public void SetCapLayer(boolean bCapLayer){
		Global.dlcapPool.SetCapLayer(bCapLayer);
	}
	
	public void SetRectDist(int nRectDist) { 
		Global.dlcapPool.SetRectDist(nRectDist); 
	} 
	
	public void SetMaxFrameTime(int nMaxFrameTime) { 
		Global.dlcapPool.SetMaxFrameTime(nMaxFrameTime); 
	} 
	
	public void SetMaxFPS(int nMaxFPS) { 
		Global.dlcapPool.SetMaxFPS(nMaxFPS);
	} 
	
	public void SetAndroidScreenCapService(Context packageContext, Class<?> cls) {
		m_SvcPkgContext = packageContext;
		m_SvcClass = cls; 
	}

	/**
	 * Chooses rect distance and bpp for the format, stops any earlier session, then configures the
	 * pool, computes output size and offsets, opens capture, sizes buffers and starts capture.
	 */
	public int Start(int nDevWidth, int nDevHeight, byte biDevBPP, byte ucSplit, 
					 IB_FORMAT SelectFmt, boolean b32BppAlpha, float fResizeFactor,int rotateDegree,TRI_BOOL tbMaintainAspectRatio) throws WPSException { 
		this.m_SelectFmt = SelectFmt;
		if(IB_FORMAT.JPEG_FMT == SelectFmt)
		{
			// Screen-capture JPEG reads bpp from the frame buffer and falls back to 32 when that
			// returns -1; file-mode JPEG and H.264 always use 32.
			if(m_strFileName.length() == 0)
			{
				if(m_bFullscreenJPEG == true)
					SetRectDist(10000);
				else
					SetRectDist(128);
				biDevBPP = (byte)FbJni.getFbBpp();  
				if(biDevBPP == -1)
					biDevBPP = 32;
			}
			else
				biDevBPP = 32;			
		}
		else if(IB_FORMAT.H264_FMT == SelectFmt)
		{
			SetRectDist(10000);
			biDevBPP = 32;
		}
		Log.d("AWSENDER", String.format("IBClient:: Start devw:%d devh:%d bpp:%d split:%#2X fmt:%s 32alpha:%s", nDevWidth, nDevHeight, biDevBPP, ucSplit, this.m_SelectFmt,b32BppAlpha));
		
		Stop(false);

		Global.dlcapPool.SetWindowCapture(m_hCapWnd, m_bBitBltCap);
		Global.dlcapPool.SetScreenCapture(m_nCapScr);
		Global.dlcapPool.SetCursorMode(m_bCursorMode);
		m_nRotateDegree = rotateDegree;
		Global.dlcapPool.SetRotateDegree(m_nRotateDegree);
		Global.dlcapPool.SetSelectFmt(m_SelectFmt);
		int nWndWidth;
		int nWndHeight;
		if (this.m_strFileName.length() == 0)
		{
			IntBuffer w = IntBuffer.allocate(1); 
			IntBuffer h = IntBuffer.allocate(1); 
			Global.dlcapPool.GetWindowSize(w, h); 
			nWndWidth = w.get(0);
			nWndHeight = h.get(0);
		}
		else
		{
			nWndWidth = nDevWidth;
			nWndHeight = nDevHeight;
		}
	
		// A resize factor of 0.5 halves a 1920 by 1080 window to 960 by 540 before fitting.
		nWndWidth = (int)(nWndWidth * fResizeFactor);
		nWndHeight = (int)(nWndHeight * fResizeFactor);
	
		int nXOffset = 0, nYOffset = 0;
	
	    // Split modes halve the device size, and modes 2, 3 and 4 shift the origin: 1920 by 1080
	    // in mode 4 gives offsets 960 and 540 and a 960 by 540 area.
	    if((ucSplit >= 1) && (ucSplit <= 4)) { 
			switch(ucSplit) { 
			case 2: nXOffset = (nDevWidth / 2); break; 
			case 3: nYOffset = (nDevHeight / 2); break; 
			case 4: nXOffset = (nDevWidth / 2); nYOffset = (nDevHeight / 2); break; 
			} 
			nDevWidth = (nDevWidth / 2); 
			nDevHeight = (nDevHeight / 2); 
	    }
	
		IntBuffer nOutWidth = IntBuffer.allocate(1); 
		IntBuffer nOutHeight = IntBuffer.allocate(1);
		
		boolean bMaintainAspectRatio ;
		if ((tbMaintainAspectRatio == TRI_BOOL.TRUE)) {
			bMaintainAspectRatio = true;
		} else if ((tbMaintainAspectRatio == TRI_BOOL.FALSE)) {
			bMaintainAspectRatio = false;
		} else if ((ucSplit >= 1) && (ucSplit <= 4)) {
			bMaintainAspectRatio = false;
		} else {
			bMaintainAspectRatio = true;
	    }
	
		CalcOutputSize(nWndWidth, nWndHeight, nDevWidth, nDevHeight, bMaintainAspectRatio, nOutWidth, nOutHeight);
		// Output size is rounded down to a multiple of 16, for example 1080 becomes 1072, and any
		// leftover space is centred through the offsets.
		nOutWidth.put(0, (nOutWidth.get(0) & 0xfffffff0));
		nOutHeight.put(0, (nOutHeight.get(0) & 0xfffffff0));
		nXOffset += (nDevWidth - nOutWidth.get(0)) / 2;
		nYOffset += (nDevHeight - nOutHeight.get(0)) / 2;
		
		// In the bottom-half modes the y offset moves to the 16-multiple above its rounded-down
		// value when that is below the halved height: 540 rounds to 528, which is below 540, so it
		// becomes 544. The x offset below works the same way.
		if ((nYOffset & 0xfffffff0) < nDevHeight && (ucSplit == 3 || ucSplit == 4))
		{
			nYOffset = (nYOffset & 0xfffffff0) + 0x10;
		}
	
		if ((nXOffset & 0xfffffff0) < nDevWidth && (ucSplit == 2 || ucSplit == 4))
		{
			nXOffset = (nXOffset & 0xfffffff0) + 0x10;
		}
		
		Log.d("AWSENDER", String.format("IBClient:: Start CalcSize x:%d y:%d wndw:%d wndh:%d outw:%d outh:%d", nXOffset, nYOffset, nWndWidth, nWndHeight, nOutWidth.get(0), nOutHeight.get(0)));
	
		Global.dlcapPool.SetBitCount(biDevBPP);
		Global.dlcapPool.Open(this.IBCallbackAdaptor, null, nOutWidth.get(0), nOutHeight.get(0));
		
		Log.v("AWSENDER", String.format("IBClient:: Start driverless screen capture engine.")); 
		IntBuffer wb = IntBuffer.allocate(1);
		IntBuffer hb = IntBuffer.allocate(1);
		Global.dlcapPool.dlcap.GetFrameBufSize(wb, hb); // this function must call after Open function
	    m_nFbWidth = wb.get(0);   // due to alignment, frame buffer width could be different to window width 	
		int nFbHeight = hb.get(0); // due to alignment, frame buffer height could be different to window height
	
		// initialize internal variables 
		m_nDevWidth = nDevWidth;
		m_nDevHeight = nDevHeight; 
		m_ulAckSerialNum = 0; // acquired by the on event callback function
		m_ulSerialNum = 0; 
		m_ucSplit = ucSplit; 
		m_biDevBPP = biDevBPP;
		m_b32BppAlpha = b32BppAlpha;
		m_nXOffset = nXOffset;
		m_nYOffset = nYOffset; 
		m_nOutWidth = nOutWidth.get(0);
		m_nOutHeight = nOutHeight.get(0);
		// Split modes allow a quarter of the buffer size per block: 1,572,864 / 4 = 393,216 bytes.
		if ((ucSplit >= 1) && (ucSplit <= 4)) {
			m_nMaxRectSize = m_nIbBufSize / 4;
		} else {
	    	m_nMaxRectSize = m_nIbBufSize;	    	
		}
		m_nFrameCount = 0;
		m_ldbDataCount = 0; 
 
	
		try {
			if(IB_FORMAT.LZO_FMT == m_SelectFmt)
			{
				// LZO needs room for the input plus in_len/16 + 64 + 3 bytes of growth, with the
				// input part capped at 49151, plus 3 more. For FbSize 393,216 that gives 49151 +
				// 24576 + 67 + 3 = 73,797.
				int FbSize = Math.min(this.m_nMaxRectSize, (m_nFbWidth * nOutHeight.get(0)) * biDevBPP / 8);
				/*
				 implementation note {Compress Buffer} :
					 For in-place compression make sure that the output is at 
				     least (in_len + in_len / 16 + 64 + 3) bytes larger than the input.
					 There is no need to align your buffers to 4 bytes boundary.
				*/
				m_nOverheadSize = (FbSize > 49151 ? ((49151)) : FbSize) + (FbSize / 16) + 64 + 3;
				
				m_nOverheadSize += 3;
				
				if (m_strCmpBuf == null) {
					m_strCmpBuf = ByteBuffer.allocate(0);        		
				}
				if (m_strCmpBuf.capacity() < (m_nOverheadSize + FbSize)) {
					m_strCmpBuf = ByteBuffer.allocate(FbSize + m_nOverheadSize);
				} else {
					m_strCmpBuf.clear();
				}

				if (m_strSendBuf == null) {
					m_strSendBuf = ByteBuffer.allocate(0);        		
				}
				if (m_strSendBuf.capacity() < FbSize + m_nOverheadSize + 88) {
					m_strSendBuf = ByteBuffer.allocate(FbSize + m_nOverheadSize + 88);
				} else {
					m_strSendBuf.clear();
				}			
				if (m_strWrkMem == null) {
					m_strWrkMem = ByteBuffer.allocate(0);        		
				}
				if (m_strWrkMem.capacity() < 65536) {
					m_strWrkMem = ByteBuffer.allocate(65536);
				} else {
					m_strWrkMem.clear();
				}
			}
			else
			{
				// Other formats get a source buffer for a whole frame, a compressed buffer half
				// that size and a send buffer 88 bytes larger: 1280 by 720 at 32 bpp gives
				// 3,686,400, 1,843,200 and 1,843,288.
				int size = ((m_nFbWidth * nOutHeight.get(0)) * biDevBPP / 8);
				if ((m_strWrkMem == null) || (m_strWrkMem.capacity() < 65536)) {
					m_strWrkMem = ByteBuffer.allocate(65536);
				}
				if (m_strSrcBuf != null)
				{
					if (m_strSrcBuf.capacity() >= size)
					{
						m_strSrcBuf.limit(size);
						Arrays.fill(m_strSrcBuf.array(), (byte) 0);
						m_strSrcBuf.rewind();
						Log.i("AWSENDER", "IBClient:: Not allocate m_strSrcBuf but reset limit!");
					}
					else
					{
						m_strSrcBuf = ByteBuffer.allocate(0);
						System.gc();
						m_strSrcBuf = ByteBuffer.allocate(size);
						Log.i("AWSENDER", "IBClient:: Reallocate new buffer size for m_strSrcBuf");
					}
				}
				else
				{
					m_strSrcBuf = ByteBuffer.allocate(size);
					Log.i("AWSENDER", "IBClient:: Allocate new buffer for m_strSrcBuf");
				}

				size = (m_strSrcBuf.capacity() / 2);
				if (m_strCmpBuf != null)
				{
					if (m_strCmpBuf.capacity() >= size)
					{
						m_strCmpBuf.limit(size);
						Arrays.fill(m_strCmpBuf.array(), (byte) 0);
						m_strCmpBuf.rewind();
						Log.i("AWSENDER", "IBClient:: Not allocate m_strCmpBuf but reset limit!");
					}
					else
					{
						m_strCmpBuf = ByteBuffer.allocate(0);
						System.gc();
						m_strCmpBuf = ByteBuffer.allocate(size);
						Log.i("AWSENDER", "IBClient:: Reallocate new buffer size for m_strCmpBuf");
					}
				}
				else
				{
					m_strCmpBuf = ByteBuffer.allocate(size);
					Log.i("AWSENDER", "IBClient:: Allocate new buffer for m_strCmpBuf");
				}					

				size += 88;
				if (m_strSendBuf != null)
				{
					if (m_strSendBuf.capacity() >= size)
					{
						m_strSendBuf.limit(size);
						Arrays.fill(m_strSendBuf.array(), (byte) 0);
						m_strSendBuf.rewind();
						Log.i("AWSENDER", "IBClient:: Not allocate m_strSendBuf but reset limit!");
					}
					else
					{
						m_strSendBuf = ByteBuffer.allocate(0);
						System.gc();
						m_strSendBuf = ByteBuffer.allocate(size);
						Log.i("AWSENDER", "IBClient:: Reallocate new buffer size for m_strSendBuf");
					}
				}
				else
				{
					m_strSendBuf = ByteBuffer.allocate(size);
					Log.i("AWSENDER", "IBClient:: Allocate new buffer for m_strSendBuf");
				}					
			}
	    }
		catch (Exception e) { 
			Log.e("AWSENDER", "IBClient:: ", e);
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		} catch (OutOfMemoryError e) {
    		Log.e("AWSENDER", "IBClient:: ", e);
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
	    }
		Log.d("AWSENDER", String.format("IBClient:: Start vars fbw:%d fbh:%d maxfb:%d", m_nFbWidth, nFbHeight, this.m_nMaxRectSize));
	
		// Screen capture with a capture service configured starts that service and listens for its
		// errors; otherwise the engine starts directly, and a failed start raises
		// IB_START_SCR_CAP.
		if ((m_strFileName.length() <= 0) && (m_SvcPkgContext != null) && (m_SvcClass != null)) {
    		((DLCapCore)Global.dlcapPool.dlcap).SetErrorEventListener(this); 
    		m_SvcPkgContext.startService(new Intent(m_SvcPkgContext, m_SvcClass));
		}
		else if(!Global.dlcapPool.dlcap.Start()){
			throw new WPSException(Error.IB_START_SCR_CAP, null, null, null);
		}
		
		return RETURN(0); 
	}
	
	/**
	 * Sleeps out the rest of one second since the last big send; a send 300 ms ago gives a 700 ms
	 * sleep, and any value outside 1 to 1000 ms skips the sleep.
	 */
	protected void WaitIbQueueDone(boolean bWaitIbQueueDone) throws WPSException {
        if (bWaitIbQueueDone) {
        	int nSleepTime = 1000 - ((int)System.currentTimeMillis() - this.m_dwLastBibTime);
			if ((nSleepTime > 0) && (nSleepTime <= 1000)) {
				try {
					TimeUnit.MILLISECONDS.sleep(nSleepTime);	
				} catch(InterruptedException e) {
					throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
				}
			}
		}
	}
   	
	/**
	 * Raising m_bNoMoreWaitAck first lets a sender stuck in the ack loop exit before capture
	 * closes; the flag is cleared again so the next session can wait normally. The shared buffers
	 * are dropped, so Start must size them again before any block is written.
	 */
	public int Stop(boolean bWaitIbQueueDone) throws WPSException {
		Log.d("AWSENDER", String.format("IBClient:: Stop %s", GetStatus()));

		m_bNoMoreWaitAck = true;
   	 	
   	 	FrameBufferBase.STATUS s = (Global.dlcapPool.dlcap == null) ? FrameBufferBase.STATUS.STATUS_STOP : Global.dlcapPool.dlcap.GetStatus();
		if (FrameBufferBase.STATUS.STATUS_STOP != s) {
			Global.dlcapPool.dlcap.Close();
			WaitIbQueueDone(bWaitIbQueueDone);
		}
		m_bNoMoreWaitAck = false;
	
    	if ((m_SvcPkgContext != null) && (m_SvcClass != null)) {
    		m_SvcPkgContext.stopService(new Intent(m_SvcPkgContext, m_SvcClass));		
    	}	
    	
    	// clear allocated memory
    	m_strWrkMem = null;
    	m_strSrcBuf = null; 
   	 	m_strCmpBuf = null;
   	 	m_strSendBuf = null; 
    	System.gc();

		return RETURN(0); 
	}
	
	public int Pause() { 
		Log.d("AWSENDER", String.format("IBClient:: Pause %s", GetStatus())); 
		if (Global.dlcapPool.dlcap != null) {
			Global.dlcapPool.dlcap.Pause();
	    }
		return RETURN(0);
	}
	
	public int Resume() {
		Log.d("AWSENDER", String.format("IBClient:: Resume %s", GetStatus())); 
		Global.dlcapPool.dlcap.Resume();	
		return RETURN(0);
	}
	
	public void RefreshScreenImage() throws WPSException {
		Log.v("AWSENDER", String.format("IBClient:: RefreshScreenImage")); 
		if (Global.dlcapPool.dlcap != null) { 
			Global.dlcapPool.dlcap.RefreshScreen();
	    }
	}	
	
	public void SetCursorPosition(Point point) {
		Log.d("AWSENDER", String.format("IBClient:: SetCursorPosition (%d,%d)", point.x, point.y));
		if (Global.dlcapPool.dlcap != null) { 
			Global.dlcapPool.dlcap.SetCursorPosition(point); 
	    }
	}
	
	/**
	 * Not connected gives DISCONNECTED, connected with no engine gives STOP, and an engine status
	 * other than stop, play or pause also maps to DISCONNECTED.
	 */
	public STATUS GetStatus() { 
		STATUS status;
		if (this.IsConnected()) { 
			if (Global.dlcapPool.dlcap != null) { 
				switch(Global.dlcapPool.dlcap.GetStatus()) {
				case STATUS_STOP:
					status = STATUS.STATUS_STOP; 
	
					break;
				case STATUS_PLAY:	           		
					status = STATUS.STATUS_PLAY;
					
					break;
				case STATUS_PAUSE:			
					status = STATUS.STATUS_PAUSE;
										
					break;							
				default:
					status = STATUS.STATUS_DISCONNECTED; 
				}		
			} else { 
				status = STATUS.STATUS_STOP; 
		    }
		} else { 
			status = STATUS.STATUS_DISCONNECTED; 
	    }
		return status; 
	}
	
	public int GetFrameCount() {
		return m_nFrameCount; 
	}
	
	public long GetDataCount() { 
		return m_ldbDataCount; 
	}
	
	/**
	 * A failing Stop is only logged, so the connection is still closed by the superclass.
	 */
	@Override
	public void CloseConnect() { 
		Log.d("AWSENDER", String.format("IBClient:: CloseConnect")); 
		try {
			Stop(false);
			m_LastIBPort = -1;
		} catch(WPSException e) {
    		Log.e("AWSENDER", "IBClient:: ", e);
		}
		super.CloseConnect(); 
	}
	
	@Override
	public void OnConnectClose() {
		Log.w("AWSENDER", String.format("IBClient:: IB socket disconnected!"));
		m_LastIBPort = -1;
		super.OnConnectClose(); 
	}
	
	public int GetLastIBPort() { 
		return m_LastIBPort; 
	}
	
	/**
	 * When the IB handshake is off, the base handshake is enough. Otherwise 12 bytes are gathered
	 * across calls with 700 ms reads, and only a full, matching buffer records the port and
	 * returns 0; a partial read returns -1 but keeps its bytes for the next call.
	 */
	@Override
	protected int HandShake(SocketChannel sock) {
		super.HandShake(sock);
		
		if(m_bIbHandshake == false)
			return 0;
		
		int nLen = 0;
		// Read the IB handshake from the client
		if(m_mapHandshake.get(sock) == null)
		{
			m_mapHandshake.put(sock, ByteBuffer.allocate(12));
		}
			        
		try {
			nLen = ProtocolBase.ReadSocketTimeout(sock, m_mapHandshake.get(sock), 700);
			if (nLen == 0) {
				return -1;
			}
		} catch (WPSException e) {
			return -1;			
		}
	
		// Expected bytes are the 7-byte command prefix, the IB_ACK code and four zero bytes.
		ByteBuffer bb = ByteBuffer.wrap(new byte[]{'w', 'p', 'p', 'i', 'b', 0x0, 0x0, 0x10, 0x0, 0x0, 0x0, 0x0});
			        
		if(!m_mapHandshake.get(sock).hasRemaining())
		{
			m_mapHandshake.get(sock).rewind();
			// ByteBuffer.equals compares the remaining bytes, and after the rewind that covers all
			// 12.
			if (m_mapHandshake.get(sock).equals(bb))
			{
				Log.i("AWSENDER", "IBClient:: IB connection handshake OK!");
				m_LastIBPort = sock.socket().getPort();
				return 0;
			}
		}
		
		return -1;
	}

	@Override
	public void OnError(int errorCode) {
		Log.w("AWSENDER", "IBClient:: Got the error from DLCapCore: " + errorCode);
	}
	
	/**
	 * Writes the whole array to the path, replacing any existing file; an IOException is logged
	 * and the stream closed.
	 */
	public static void saveFile(byte buf[], String filePath, int len) {
		Log.i(Define.szLog, "saveFile file = " + filePath);
		File tempFile = new File(filePath);
		OutputStream os = null;
		try {
			os = new FileOutputStream(tempFile);
			os.write(buf);
			os.flush();
			os.close();
		} catch (IOException e) {
			Log.e(Define.szLog, "saveFile" + e);
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e2) {
			}
		}
	}
}
