/*
 * Defines how screens reach the device client. A manager's wpsOpen hands back a proxy, and the
 * proxy covers scanning, login, image playback, playback settings and device queries. A separate
 * callback interface reports three kinds of network or engine error. Callers get one proxy and
 * make every later call through it.
 */
package com.dradania.fragment;

import android.content.Context;
import android.view.View;

import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.DeviceCapType;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;
import com.dradania.cassist.WPSClientAdapter;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Vector;

public interface WPSManager {
    
    /**
     * Gives the operations a screen can request. In WPSManagerImpl some of them block until the
     * work is done and others only queue it.
     */
    public static interface WPSProxy {
        
        public int getDevicesCount();

        public Vector<DevAnnounceType> getScanResults();
        
        public void startScan();
        
        public void searchReceiverWithoutBlock();

        public WPSClientAdapter getWPSClient();

        /**
         * Takes a recipient id, the message size and bytes, and a buffer meant to receive the
         * reply.
         */
        public void goForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage,
                ByteBuffer strReplyMessage);
        
        public void setIgnoreNCC(boolean ignore);
        
        public void playImageFile(String fileName);
        
        public void playImageBuffer(ByteBuffer buf, int w,int h,int bpp);
        
        public void pausePlayImage();
        
        public void resumePlayImage();
        
        public void wpsLogin(InetAddress addrDevice, String loginName,String loginCode);
        
        public void wpsLogout();
        
        public void startPlayImage(View view,int Format);

        public void startPlayImageBlock(View view,int Format);        
        
        public void stopPlayImage();
        
        public void showErrorMessage(Context context, WPSException e);
        
        public void setMaximunFPS(int fps);
        
        public void setResolutionLimit(int nMaxWidth, int nMazHeight, int nMinWidth, int nMinHeight);
        
        public void setWPSNetworkErrorCallbackForward(WPSNetworkErrorCallback cb);
        
        public void setPlayImage(int degree);

        public WPSClient.STATUS getWPSStatus();

        /**
         * These two queries throw WPSException to the caller instead of handling it.
         */
        public int getDeviceStatus(byte[] strDevInfo) throws WPSException;

        public int getDeviceCap(DeviceCapType type) throws WPSException;
    }


    /**
     * Reports a failed send, a closed connection, or a capture engine error with its integer code.
     */
    public static interface WPSNetworkErrorCallback {
        public void onSendIBError();

        public void onConnectClose();

        public void onCapEngineError(int error);
    }

    /**
     * Returns the proxy that all further calls go through.
     */
    public WPSProxy wpsOpen(WPSNetworkErrorCallback cb);


}
