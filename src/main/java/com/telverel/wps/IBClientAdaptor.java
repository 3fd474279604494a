/*
 * Forwards IBClient close and error callbacks to the owning WPSClient. Before calling that
 * client's handler, it copies the error code and itself into the client's fields. SetEventUser
 * must receive a WPSClient before any callback arrives, because both callbacks cast the stored
 * object to WPSClient. A client already in STATUS_DISCONNECTED is not notified.
 */
package com.telverel.wps;

import android.util.Log;

public class IBClientAdaptor extends IBClient
{
    protected Object         m_pEventUser;

    IBClientAdaptor() throws WPSException
    {
    }

    public void SetEventUser(Object pEventUser) 
    {
        m_pEventUser = pEventUser;
    }

    @Override
    public void OnConnectClose()
    {
        Log.v(Global.szLogTag, "IBClientAdapter:: OnConnectClose()");

        if (IsConnected())
        {
            //	Disable further operation
            super.OnConnectClose();

            //	Inform parent
            if (WPSClient.STATUS.STATUS_DISCONNECTED != ((WPSClient) m_pEventUser).GetStatus())
            {
                ((WPSClient) m_pEventUser).m_nErrorCode = m_nErrorCode;
                ((WPSClient) m_pEventUser).m_pReuseObject = this;
                ((WPSClient) m_pEventUser).OnSendIBError();
            }
        }
    }

    @Override
    public void OnError(int errorCode)
    {
        Log.w(Global.szLogTag, "IBClientAdapter:: OnError()");

        if (WPSClient.STATUS.STATUS_DISCONNECTED != ((WPSClient) m_pEventUser).GetStatus())
        {
            ((WPSClient) m_pEventUser).m_nErrorCode = errorCode;
            ((WPSClient) m_pEventUser).m_pReuseObject = this;

            // Only IB_EXHAUSTED_SEND is reported as a send failure; every other code, whether
            // listed here or not, goes to OnCapEngineError with the same code.
            switch (errorCode)
            {
                case Error.IB_EXHAUSTED_SEND:
                    ((WPSClient) m_pEventUser).OnSendIBError();
                    break;

                case Error.IB_START_SCR_CAP:
                case Error.COMM_OUT_OF_MEM:
                case Error.JAVA_EXCEPTION:
                    ((WPSClient) m_pEventUser).OnCapEngineError(errorCode);
                    break;

                default:
                    ((WPSClient) m_pEventUser).OnCapEngineError(errorCode);
                    break;
            }
        }

        // The base handler runs for every code, even when the client is disconnected and nothing
        // was forwarded.
        super.OnError(errorCode);
    }
}
