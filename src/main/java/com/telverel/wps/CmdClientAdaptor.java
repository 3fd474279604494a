package com.telverel.wps;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Forwards CmdClient events and the connection close to the WPSClient given to SetEventUser.
 * The client's handlers run on a thread of their own: they may send commands, whose answers
 * the receive thread that raised the event has to read.
 */
public class CmdClientAdaptor extends CmdClient
{
    protected Object m_pEventUser;

    private final ExecutorService m_pHandlerExecutor = Executors.newSingleThreadExecutor(
            r -> new Thread(m_pThreadGroup, r, "CmdClientAdaptor"));

    CmdClientAdaptor() throws WPSException
    {
    }

    public void SetEventUser(Object pEventUser)
    {
        m_pEventUser = pEventUser;
    }

    private WPSClient Parent()
    {
        return (WPSClient) m_pEventUser;
    }

    private void Post(Runnable handler)
    {
        m_pHandlerExecutor.execute(handler);
    }

    @Override
    public synchronized int OnStartPlayImage(final byte pucSplit)
    {
        int nRet = super.OnStartPlayImage(pucSplit);
        Post(() -> Parent().OnStartPlayImage(pucSplit));
        return nRet;
    }

    @Override
    public synchronized int OnStopPlayImage(final byte pucSplit)
    {
        int nRet = super.OnStopPlayImage(pucSplit);
        Post(() -> Parent().OnStopPlayImage(pucSplit));
        return nRet;
    }

    @Override
    public synchronized int OnChangeValue(final byte[] sName, final byte[] sValue)
    {
        int nRet = super.OnChangeValue(sName, sValue);
        Post(() -> Parent().OnChangeValue(sName, sValue));
        return nRet;
    }

    @Override
    public int OnDeviceNotice(final byte[] pucMSG_CODE)
    {
        int nRet = super.OnDeviceNotice(pucMSG_CODE);
        Post(() -> Parent().OnDeviceNotice(pucMSG_CODE));
        return nRet;
    }

    @Override
    public synchronized int OnStopVideo(byte ucVTYPE, byte[] szURL, final byte[] STOP_INFO)
    {
        int nRet = super.OnStopVideo(ucVTYPE, szURL, STOP_INFO);
        Post(() -> Parent().OnStopVideo(STOP_INFO));
        return nRet;
    }

    @Override
    public int OnRelayCommand(final byte[] pCmdData)
    {
        Post(() -> Parent().OnRelayCommand(pCmdData));
        return super.OnRelayCommand(pCmdData);
    }

    @Override
    public int OnKeyboardCommand(final byte[] pCmdData)
    {
        Post(() -> Parent().OnKeyboardCommand(pCmdData));
        return super.OnKeyboardCommand(pCmdData);
    }

    @Override
    public int OnMouseCommand(final byte[] pCmdData)
    {
        Post(() -> Parent().OnMouseCommand(pCmdData));
        return super.OnMouseCommand(pCmdData);
    }

    @Override
    public void OnTouchEvent(final byte id, final int x, final int y, final byte state)
    {
        super.OnTouchEvent(id, x, y, state);
        Post(() -> Parent().OnTouchEvent(id, x, y, state));
    }

    @Override
    public int OnStringInput(final byte[] pCmdData)
    {
        Post(() -> Parent().OnStringInput(pCmdData));
        return super.OnStringInput(pCmdData);
    }

    /**
     * Runs at once: the reply the client fills goes back as the acknowledgement.
     */
    @Override
    public void OnForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage)
    {
        super.OnForwardMessage(nRecipientID, nSize, sSendMessage, strReplyMessage);
        Parent().OnForwardMessage(nRecipientID, nSize, sSendMessage, strReplyMessage);
    }

    /**
     * Acts only while still connected, like IBClientAdaptor: the connection is shut, then the
     * client learns the error code and is told. Once shut, the client always reads as
     * disconnected, so unlike IBClientAdaptor there is no status to check.
     */
    @Override
    protected void OnConnectClose()
    {
        Log.v(Global.szLogTag, "CmdClientAdaptor:: OnConnectClose()");
        if (IsConnected()) {
            super.OnConnectClose();
            Parent().m_nErrorCode = m_nErrorCode;
            Parent().m_pReuseObject = this;
            Parent().OnConnectClose();
        }
    }
}
