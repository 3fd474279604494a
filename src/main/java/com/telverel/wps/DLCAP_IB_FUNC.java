/*
 * Holds one listener: the engine calls performFunction for each image block, which passes the
 * block and parameter on to the last listener set, or returns 0 when none is set.
 */
package com.telverel.wps;

/**
 * The callback a capture engine hands each image block to.
 */
public class DLCAP_IB_FUNC
{
    public interface Function
    {
        int function(IMAGE_BLOCK imageBlock, byte[] parameter) throws WPSException;
    }

    private Function m_Listener = null;

    public void setOnFunctionListener(Function listener)
    {
        m_Listener = listener;
    }

    public int performFunction(IMAGE_BLOCK imageBlock, byte[] parameter) throws WPSException
    {
        return (m_Listener == null) ? 0 : m_Listener.function(imageBlock, parameter);
    }
}
