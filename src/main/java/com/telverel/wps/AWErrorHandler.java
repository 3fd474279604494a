package com.telverel.wps;

/**
 * Keeps the error code of the last call, which RETURN also hands back as the call's result.
 */
public class AWErrorHandler
{
    protected int m_nErrorCode = 0;

    public int GetErrorCode()
    {
        return m_nErrorCode;
    }

    protected int RETURN(int nErrorCode)
    {
        m_nErrorCode = nErrorCode;
        return nErrorCode;
    }

    protected void SET_ERR(int nErrorCode)
    {
        m_nErrorCode = nErrorCode;
    }
}
