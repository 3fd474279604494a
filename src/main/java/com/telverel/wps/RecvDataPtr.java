package com.telverel.wps;

import java.nio.ByteBuffer;

/**
 * The reader of one command's payload, called by the receive thread after the command byte.
 */
public class RecvDataPtr
{
    public interface RecvData
    {
        int function(ByteBuffer strBuffer) throws WPSException;
    }

    private RecvData m_Listener = null;

    public void setOnEventListener(RecvData listener)
    {
        m_Listener = listener;
    }

    public boolean hasListener()
    {
        return m_Listener != null;
    }

    public int performFunction(ByteBuffer strBuffer) throws WPSException
    {
        return m_Listener.function(strBuffer);
    }
}
