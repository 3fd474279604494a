package com.telverel.wps;

/**
 * The handler of a command the peer starts, given the payload its RecvDataPtr read.
 */
public class EventCommandPtr
{
    public interface EventCommand
    {
        int function(byte[] commandData) throws WPSException;
    }

    private EventCommand m_Listener = null;

    public void setOnEventListener(EventCommand listener)
    {
        m_Listener = listener;
    }

    public boolean hasListener()
    {
        return m_Listener != null;
    }

    public int performFunction(byte[] commandData) throws WPSException
    {
        return m_Listener.function(commandData);
    }
}
