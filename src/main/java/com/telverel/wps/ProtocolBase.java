package com.telverel.wps;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The socket layer under the command, image block and audio channels. Every frame is the
 * channel's command prefix, one command byte and the command's payload. A receive thread reads
 * the frames: it reads each payload through m_RecvDataTable, then hands it to the handler in
 * m_EventCommandTable when the peer started the command, and otherwise takes it as the answer
 * RequestCommand waits for. A frame with the custom prefix goes to OnCustCommand. The socket is
 * non-blocking once connected.
 */
public class ProtocolBase extends AWErrorHandler
{
    protected SocketChannel m_Socket = null;
    protected RecvDataPtr[] m_RecvDataTable = new RecvDataPtr[256];
    protected EventCommandPtr[] m_EventCommandTable = new EventCommandPtr[256];
    /**
     * The frame being sent. It starts with the command prefix, and between sends its position
     * rests after the command byte's place.
     */
    protected ByteBuffer m_strCmdData = ByteBuffer.allocate(1024);
    protected volatile boolean m_bKeepThread = false;
    protected ThreadGroup m_pThreadGroup = null;
    protected Thread m_pConnectCloseThread = null;
    protected volatile boolean m_bFuncPending = false;

    private volatile byte[] m_sCmdPrefix = new byte[0];
    private byte[] m_sCustCmdPrefix = null;
    private Thread m_pRecvThread = null;
    private final ByteBuffer m_strRecvData = ByteBuffer.allocate(65536);
    private final Object m_SendLock = new Object();
    private final Lock m_AnsLock = new ReentrantLock();
    private final Condition m_AnsCond = m_AnsLock.newCondition();
    private int m_nWaitAns = -1;
    private boolean m_bAnsArrived = false;
    private boolean m_bRecvEnded = false;

    protected void SetCmdPrefix(byte[] sPrefix, int nLen)
    {
        synchronized (m_SendLock) {
            m_sCmdPrefix = Arrays.copyOf(sPrefix, nLen);
            m_strCmdData.clear();
            m_strCmdData.put(m_sCmdPrefix);
            m_strCmdData.position(nLen + 1);
        }
    }

    protected void SetCustCmdPrefix(byte[] sPrefix)
    {
        m_sCustCmdPrefix = sPrefix.clone();
    }

    /**
     * Connects to the first port of vecPort that takes the connection, waiting up to nTimeout
     * seconds for each, and whose HandShake passes. Without bWriteOnly a receive thread starts.
     */
    public int OpenConnect(String szHost, Vector<Short> vecPort, boolean bWriteOnly, int nTimeout) throws WPSException
    {
        if (vecPort.isEmpty()) {
            throw Fail(Error.PB_EMPTY_PORTNO_VEC, null, null, null);
        }
        Disconnect();
        WPSException last = null;
        for (Short port : vecPort) {
            SocketChannel sock = null;
            try {
                sock = SocketChannel.open();
                sock.socket().connect(new InetSocketAddress(szHost, port & 0xFFFF), nTimeout * 1000);
                sock.configureBlocking(false);
            } catch (IOException e) {
                Close(sock);
                last = new WPSException(Error.PB_NO_CONNECTION, szHost, String.valueOf(port & 0xFFFF), e);
                continue;
            }
            if (HandShake(sock) < 0) {
                Close(sock);
                last = new WPSException(Error.PB_CONN_HANDSHAKE, null, null, null);
                continue;
            }
            m_AnsLock.lock();
            try {
                m_bRecvEnded = false;
            } finally {
                m_AnsLock.unlock();
            }
            final SocketChannel sockRecv = sock;
            m_Socket = sock;
            m_bKeepThread = true;
            if (!bWriteOnly) {
                m_pRecvThread = new Thread(m_pThreadGroup, getClass().getSimpleName() + " receive") {
                    @Override
                    public void run() {
                        RecvLoop(sockRecv);
                    }
                };
                m_pRecvThread.start();
            }
            return RETURN(0);
        }
        SET_ERR(last.getErrorCode());
        throw last;
    }

    /**
     * Checks a new connection before it is used; below 0 rejects it.
     */
    protected int HandShake(SocketChannel sock)
    {
        return 0;
    }

    public void CloseConnect()
    {
        Disconnect();
    }

    private void Disconnect()
    {
        m_bKeepThread = false;
        Close(m_Socket);
        Thread t = m_pRecvThread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Log.w("AWSENDER", "ProtocolBase:: ", e);
            }
        }
        m_pRecvThread = null;
        m_Socket = null;
    }

    /**
     * The peer has gone: no further operation on this connection.
     */
    protected void OnConnectClose()
    {
        m_bKeepThread = false;
        Close(m_Socket);
    }

    protected void OnConnectCloseThread(ThreadGroup group, String name)
    {
        m_pConnectCloseThread = new Thread(group, name) {
            @Override
            public void run() {
                OnConnectClose();
            }
        };
        m_pConnectCloseThread.start();
    }

    /**
     * Waits briefly for an earlier helper thread to end; never for the calling thread itself.
     */
    protected void ResetThreadPtr(Thread thread)
    {
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(100);
            } catch (InterruptedException e) {
                Log.w("AWSENDER", "ProtocolBase:: ", e);
            }
        }
    }

    public boolean IsConnected()
    {
        SocketChannel sock = m_Socket;
        return sock != null && sock.isOpen() && sock.isConnected();
    }

    public SocketChannel GetSocket()
    {
        return m_Socket;
    }

    public boolean IsFuncPending()
    {
        return m_bFuncPending;
    }

    /**
     * Sends nReqCmd with its payload and waits up to nTimeout seconds for the answer nAnsCmd,
     * whose payload the receive thread has read by then.
     */
    protected int RequestCommand(int nReqCmd, int nAnsCmd, String szName, byte[] sData, boolean bFuncPending,
                                 int nTimeout) throws WPSException
    {
        SocketChannel sock = m_Socket;
        if (sock == null || !sock.isOpen()) {
            throw Fail(Error.PB_GRACE_CLOSED, null, null, null);
        }
        m_AnsLock.lock();
        try {
            if (bFuncPending) {
                m_bFuncPending = true;
            }
            m_nWaitAns = nAnsCmd;
            m_bAnsArrived = false;
            SendFrame(sock, nReqCmd, sData, 0, sData.length);
            long nDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(nTimeout);
            while (!m_bAnsArrived) {
                if (m_bRecvEnded) {
                    throw Fail(Error.PB_GRACE_CLOSED, null, null, null);
                }
                long nLeft = nDeadline - System.nanoTime();
                if (nLeft <= 0) {
                    throw Fail(Error.CMD_TIMEOUT, szName, String.valueOf(nTimeout), null);
                }
                m_AnsCond.awaitNanos(nLeft);
            }
            return RETURN(0);
        } catch (InterruptedException e) {
            throw Fail(Error.JAVA_EXCEPTION, null, null, e);
        } finally {
            m_nWaitAns = -1;
            if (bFuncPending) {
                m_bFuncPending = false;
            }
            m_AnsLock.unlock();
        }
    }

    /**
     * Sends an answer the peer does not wait a reply for. Called from the receive thread's
     * handlers, so a failure is returned as its error code.
     */
    protected int AckCommand(int nCmd, String szName, byte[] sData)
    {
        try {
            SendFrame(m_Socket, nCmd, sData, 0, sData.length);
            return RETURN(0);
        } catch (WPSException e) {
            Log.w("AWSENDER", "ProtocolBase:: AckCommand " + szName + " " + e);
            return RETURN(e.getErrorCode());
        }
    }

    /**
     * Sends nLen bytes of sData from nOffset after the command prefix; they start with the
     * command byte.
     */
    protected int SendCommandData(byte[] sData, int nLen, int nOffset, boolean bFuncPending) throws WPSException
    {
        if (bFuncPending) {
            m_bFuncPending = true;
        }
        try {
            SendFrame(m_Socket, -1, sData, nOffset, nLen);
        } finally {
            if (bFuncPending) {
                m_bFuncPending = false;
            }
        }
        return RETURN(0);
    }

    protected int SendCommandDataEx(ByteBuffer buf, int nOffset, int nLen, int nReserved) throws WPSException
    {
        SendFrame(m_Socket, -1, buf.array(), buf.arrayOffset() + nOffset, nLen);
        return RETURN(0);
    }

    /**
     * Handles what the custom prefix announces; the prefix has been read.
     */
    protected int OnCustCommand() throws WPSException
    {
        return 0;
    }

    /**
     * Answers a command the peer started, with its handler's result.
     */
    protected void HandleRetVal(byte ucCmd, int nRetVal)
    {
    }

    /**
     * Reads until buf is full and returns the number of bytes read. Throws when the connection
     * ends.
     */
    public static int ReadSocket(SocketChannel sock, ByteBuffer buf) throws WPSException
    {
        return Transfer(sock, buf, false, -1);
    }

    /**
     * Reads until buf is full or nTimeout milliseconds pass; returns the number of bytes read.
     */
    public static int ReadSocketTimeout(SocketChannel sock, ByteBuffer buf, int nTimeout) throws WPSException
    {
        return Transfer(sock, buf, false, nTimeout);
    }

    public static int WriteSocket(SocketChannel sock, ByteBuffer buf) throws WPSException
    {
        return Transfer(sock, buf, true, -1);
    }

    /**
     * Reads into buf, or writes it, until it has no room or bytes left or, with a timeout of 0
     * or more, until that many milliseconds pass. Waits on a selector while the non-blocking
     * socket is not ready.
     */
    private static int Transfer(SocketChannel sock, ByteBuffer buf, boolean bWrite, int nTimeout) throws WPSException
    {
        long nDeadline = System.currentTimeMillis() + nTimeout;
        int nTotal = 0;
        Selector sel = null;
        try {
            while (buf.hasRemaining()) {
                int n = bWrite ? sock.write(buf) : sock.read(buf);
                if (n < 0) {
                    throw new WPSException(Error.PB_GRACE_CLOSED, null, null, null);
                }
                nTotal += n;
                if (n == 0) {
                    long nLeft = (nTimeout < 0) ? 100 : Math.min(100, nDeadline - System.currentTimeMillis());
                    if (nLeft <= 0) {
                        break;
                    }
                    if (sel == null) {
                        sel = Selector.open();
                        sock.register(sel, bWrite ? SelectionKey.OP_WRITE : SelectionKey.OP_READ);
                    }
                    sel.select(nLeft);
                    sel.selectedKeys().clear();
                }
            }
        } catch (IOException e) {
            throw new WPSException(Error.PB_GRACE_CLOSED, null, null, e);
        } finally {
            Close(sel);
        }
        return nTotal;
    }

    private void SendFrame(SocketChannel sock, int nCmd, byte[] sData, int nOffset, int nLen) throws WPSException
    {
        if (sock == null) {
            throw Fail(Error.PB_GRACE_CLOSED, null, null, null);
        }
        synchronized (m_SendLock) {
            byte[] sPrefix = m_sCmdPrefix;
            int nSize = sPrefix.length + ((nCmd >= 0) ? 1 : 0) + nLen;
            if (m_strCmdData.capacity() < nSize) {
                m_strCmdData = ByteBuffer.allocate(nSize);
            }
            m_strCmdData.clear();
            m_strCmdData.put(sPrefix);
            if (nCmd >= 0) {
                m_strCmdData.put((byte) nCmd);
            }
            m_strCmdData.put(sData, nOffset, nLen);
            m_strCmdData.flip();
            try {
                WriteSocket(sock, m_strCmdData);
            } finally {
                m_strCmdData.clear();
                m_strCmdData.position(sPrefix.length + 1);
            }
        }
    }

    private void RecvLoop(SocketChannel sock)
    {
        try {
            while (m_bKeepThread && sock == m_Socket) {
                ByteBuffer head = ByteBuffer.allocate(m_sCmdPrefix.length);
                ReadSocket(sock, head);
                if (Arrays.equals(head.array(), m_sCmdPrefix)) {
                    ByteBuffer cmd = ByteBuffer.allocate(1);
                    ReadSocket(sock, cmd);
                    Dispatch(cmd.get(0) & 0xFF);
                } else if (m_sCustCmdPrefix != null && Arrays.equals(head.array(), m_sCustCmdPrefix)) {
                    OnCustCommand();
                } else {
                    Log.w("AWSENDER", "ProtocolBase:: unknown prefix " + Arrays.toString(head.array()));
                }
            }
        } catch (Exception e) {
            if (m_bKeepThread && sock == m_Socket) {
                Log.w("AWSENDER", "ProtocolBase:: connection ended " + e);
                SET_ERR((e instanceof WPSException) ? ((WPSException) e).getErrorCode() : Error.JAVA_EXCEPTION);
                OnConnectCloseThread(m_pThreadGroup, "OnConnectCloseThread");
            }
        } finally {
            m_AnsLock.lock();
            try {
                m_bRecvEnded = true;
                m_AnsCond.signalAll();
            } finally {
                m_AnsLock.unlock();
            }
        }
    }

    private void Dispatch(int nCmd) throws WPSException
    {
        RecvDataPtr recv = m_RecvDataTable[nCmd];
        if (recv == null || !recv.hasListener()) {
            Log.w("AWSENDER", "ProtocolBase:: unknown command " + nCmd);
            return;
        }
        m_strRecvData.clear();
        recv.performFunction(m_strRecvData);
        EventCommandPtr event = m_EventCommandTable[nCmd];
        if (event != null && event.hasListener()) {
            byte[] sData = new byte[m_strRecvData.limit()];
            m_strRecvData.get(0, sData);
            HandleRetVal((byte) nCmd, event.performFunction(sData));
        } else {
            m_AnsLock.lock();
            try {
                if (nCmd == m_nWaitAns) {
                    m_bAnsArrived = true;
                    m_AnsCond.signalAll();
                }
            } finally {
                m_AnsLock.unlock();
            }
        }
    }

    private WPSException Fail(int nErrorCode, String szArg1, String szArg2, Throwable cause)
    {
        SET_ERR(nErrorCode);
        return new WPSException(nErrorCode, szArg1, szArg2, cause);
    }

    private static void Close(java.io.Closeable c)
    {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.w("AWSENDER", "ProtocolBase:: " + e);
            }
        }
    }
}
