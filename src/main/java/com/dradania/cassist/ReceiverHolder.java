/*
 * Holds one receiver's IP, SSID, existence flag and announce data, and reads values for that
 * receiver from the SQLite table "ReceiverDecvice". The table is looked up by the ip and ssid
 * pair. Three getters return the favorite flag, the counter and the "last" value, and each follows
 * the same pattern. It closes any cursor still open in the shared field, queries one column
 * through get, reads the first row, then closes the cursor in finally. With no database, no
 * matching row or a failed query, the getter returns its default of false or 0.
 */
package com.dradania.cassist;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telverel.wps.DevAnnounceType;

public class ReceiverHolder
{
    private String TAG = "ReceiverSearch";
    private String m_IP ="";
    private String m_SSID="";
    boolean m_Exists = false;
    private DevAnnounceType m_devAnnounce = null;

    /**
     * One cursor is shared by all three getters; each call replaces it and leaves it closed.
     */
    Cursor m_Corsor = null;
    SQLiteDatabase m_ReceiverDB = null;

    public ReceiverHolder(String ip, String ssid, boolean exists, DevAnnounceType devAnnounce, SQLiteDatabase receiverDB)
    {
        m_IP = ip;
        m_SSID = ssid;
        m_ReceiverDB = receiverDB;
        m_Exists = exists;
        m_devAnnounce = devAnnounce;
    }

    public DevAnnounceType getDevAnnounce()
    {
        return  m_devAnnounce;
    }

    public boolean isExits()
    {
        return m_Exists;
    }

    public String getSSID()
    {
        return m_SSID;
    }

    public String getIP()
    {
        return m_IP;
    }


    public boolean isFavorite()
    {
        int i_favorite = 0;
        if (m_ReceiverDB != null)
        {
            // Closes a cursor that an earlier call left open before the field is overwritten.
            if (m_Corsor != null)
            {
                if (!m_Corsor.isClosed())
                {
                    m_Corsor.close();
                }
            }
            try {

                String[] targetColums = {"favorite"};
                m_Corsor = get(targetColums, this.m_IP,this.m_SSID);

                if (m_Corsor != null)
                {
                    // moveToFirst is false when no row matches the ip and ssid, so i_favorite
                    // stays 0.
                    if (m_Corsor.moveToFirst()) {
                        //Get favorite flag
                        i_favorite = m_Corsor.getInt(0);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "ReceiverHolder::isFavorite()" + e);
            }
            finally
            {
                if(m_Corsor != null) m_Corsor.close();
            }
        }

        // Any nonzero stored value counts as favorite, so 1 or 2 both give true.
        return (i_favorite == 0) ? false : true;
    }


    public int getCount()
    {
        int counter = 0;
        // With no database the method returns 0 without touching the cursor.
        if (m_ReceiverDB == null) {
            return counter;
        }
        if (m_Corsor != null)
        {
            if (!m_Corsor.isClosed())
            {
                m_Corsor.close();
            }
        }
        try {
            String[] targetColums = {"counter"};

            m_Corsor = get(targetColums, this.m_IP,this.m_SSID);

            if (m_Corsor != null)
            {
                // With no matching row the counter stays 0, which looks the same as a stored count
                // of 0.
                if (m_Corsor.moveToFirst())
                {
                    counter = m_Corsor.getInt(0);
                }


            }
        }
        catch (Exception e) {
            Log.e(TAG, "ReceiverHolder::getCount()" + e);
        }
        finally
        {
            if(m_Corsor != null) m_Corsor.close();
        }

        return counter;
    }



    public long getLastLoginTime()
    {
        long last = 0;


        if (m_ReceiverDB == null)
        {
            return last;
        }


        if (m_Corsor != null)
        {
            if (!m_Corsor.isClosed())
            {
                m_Corsor.close();
            }
        }
        try {
            String[] targetColums = {"last"};

            m_Corsor = get(targetColums, this.m_IP,this.m_SSID);

            if (m_Corsor != null)
            {
                if (m_Corsor.moveToFirst())
                {
                    // The column is read as a long; a missing row or an error leaves 0.
                    last = m_Corsor.getLong(0);
                }


            }
        }
        catch (Exception e) {
            Log.e(TAG, "ReceiverHolder::getLastLoginTime()" + e);
        }
        finally
        {
            if(m_Corsor != null) m_Corsor.close();
        }

        return last;
    }


    /**
     * Matches the receiver by exact ip and ssid through bound arguments. String.valueOf turns a
     * null value into the text "null", which is then matched literally.
     */
    private Cursor get(String[] column, String ip, String ssid) throws SQLException
    {

        String query = "ip = ? and ssid = ?";
        String[] queryArgs = {String.valueOf(ip), String.valueOf(ssid)};
        // The first argument, true, asks for DISTINCT rows; callers read only the first row in any
        // case.
        return m_ReceiverDB.query(true, "ReceiverDecvice", column, query, queryArgs,null, null, null,null);
    }
}
