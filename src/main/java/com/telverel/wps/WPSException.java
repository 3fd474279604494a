package com.telverel.wps;

/**
 * An SDK error: one of the codes of Error, with the message of its ERROR_STRING_TABLE entry
 * filled with up to two arguments.
 */
public class WPSException extends Exception
{
    private final int m_nErrorCode;

    public WPSException(int nErrorCode, String szArg1, String szArg2, Throwable cause)
    {
        super(Message(nErrorCode, szArg1, szArg2, cause), cause);
        m_nErrorCode = nErrorCode;
    }

    public int getErrorCode()
    {
        return m_nErrorCode;
    }

    private static String Message(int nErrorCode, String szArg1, String szArg2, Throwable cause)
    {
        for (ErrorStringEntry entry : Error.ERROR_STRING_TABLE) {
            if (entry.nErrorCode == nErrorCode) {
                return String.format(entry.szErrorString, szArg1, szArg2);
            }
        }
        return "Error " + nErrorCode + ((cause != null) ? ": " + cause : "");
    }
}
