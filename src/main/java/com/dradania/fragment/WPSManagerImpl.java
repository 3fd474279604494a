/*
 * Implements the manager by moving client work onto one background HandlerThread. Proxy methods
 * pack their arguments into a Message, using a HashMap when there are several values, and
 * WPSHandler makes the matching client call in handleMessage. Blocking proxy methods then call
 * waitDone, so they return only after the queue has drained up to that point. The looper handles
 * messages one at a time in send order, so a login queued before startPlayImage runs first. The
 * scan results and the client live in outer fields shared by the proxy, which runs on the caller's
 * thread, and the handler, which runs on the background thread. WPSException thrown inside
 * handleMessage is printed there and never reaches the caller.
 */
package com.dradania.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.DeviceCapType;
import com.telverel.wps.IBClient;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSClientExt;
import com.telverel.wps.WPSException;
import com.dradania.cassist.WPSClientAdapter;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Vector;

public class WPSManagerImpl implements WPSManager {

    private static final String TAG = WPSManagerImpl.class.getSimpleName();
    

    /**
     * The port range passed to DeviceDiscover on each scan, from 1047 through 1050.
     */
    private static final short mSearchPortBegin = 1047;

    private static final short mSearchPortEnd = 1050;

    private static final String WPS_HANDLER_THREAD = "WPS Handler Thread";   
    
    /**
     * Values for Message.what, which handleMessage switches on.
     */
    private static final int START_SCAN = 0;
    private static final int PAUSE_PLAY_IMAGE = 2;
    private static final int RESUME_PLAY_IMAGE = 3;
    private static final int START_PLAY_IMAGE = 4;
    private static final int STOP_PLAY_IMAGE = 5;
    private static final int PLAY_IMAGE_BUFFER = 6;
    private static final int PLAY_IMAGE_FILE = 7;
    private static final int SET_MAZ_FPS = 9;
    private static final int SET_IGNORE_NCC = 10;
    private static final int GO_FORWARD_MESSAGE = 11;
    private static final int WPS_OPEN = 12;    
    private static final int WPS_LOGIN = 13;    
    private static final int WPS_LOGOUT = 14;    
    private static final int WPS_GO_LOGIN = 15;  
    private static final int SEARCH_RECEIVER_WITHOUT_BLOCK = 16;  
    private static final int SET_SEARCH_DONE_LISTENER = 17;
    private static final int SET_LOGIN_DONE_CALLBACK = 18;
    private static final int SET_DISMISS_LISTENER = 19;
    private static final int SHOW_ERROR_MESSAGE = 20;
    private static final int SET_RESOLUTION_LIMIT = 21;
    private static final int WPS_NETWORK_ERROR_CALLBACK_FORWARD = 22;
    private static final int SET_PLAY_IMAGE_FOR_ANDROID = 23;

    
    /**
     * Keys into the HashMap payloads. The proxy method that writes a map and the handler case that
     * reads it must use the same constant.
     */
    private static final String WPS_INTERNET_ADDRESS   = "wps_internet_address";
    private static final String WPS_LOGIN_NAME = "wps_login_name";
    private static final String WPS_LOGIN_CODE = "wps_login_code";
    private static final String WPS_PLAY_IMAGE_BUFFER = "wps_play_image_buffer";
    private static final String WPS_RESOLUTION_MAZ_WIDTH = "wps_resolution_maz_width";
    private static final String WPS_RESOLUTION_MAZ_HEIGHT = "wps_resolution_maz_height";
    private static final String WPS_RESOLUTION_MIN_WIDTH = "wps_resoluton_min_width";
    private static final String WPS_RESOLUTION_MIN_HEIGHT = "wps_resolution_min_height";
    private static final String WPS_ROTATE_DEGREES = "wps_rotate_degrees";
    private static final String WPS_FILE_NAME = "wps_file_name";
    private static final String WPS_IMAGE_WIDTH = "wps_image_width";
    private static final String WPS_IMAGE_HEIGHT = "wps_image_height";
    private static final String WPS_IMAGE_BPP = "wps_image_bpp";
 
    /**
     * Replaced with a new Vector on the handler thread at each scan and read directly by the proxy
     * on the caller's thread. It is null before the first scan and after a failed one.
     */
    private Vector<DevAnnounceType> mDevices;
    /**
     * The client every handler case calls into. While it is null, getWPSStatus reports
     * disconnected.
     */
    private WPSClientAdapter mWpsClient;
    /**
     * The only handler on the background looper. The proxy's sends and waitDone both go through
     * it.
     */
    private WPSHandler mWPSHandler;
    
    private WPSProxy mWpsProxy;

    /**
     * HandlerThread.getLooper waits until the thread has prepared its looper, so the handler is
     * bound before the constructor returns.
     */
    public WPSManagerImpl() {        
        HandlerThread thread = new HandlerThread(WPS_HANDLER_THREAD);
        thread.start();
        mWPSHandler = new WPSHandler(thread.getLooper());
    }

    /**
     * Queues WPS_OPEN and then builds a new proxy whenever mWpsClient is null. Otherwise it
     * returns the proxy from the previous call.
     */
    @Override
    public WPSProxy wpsOpen(WPSNetworkErrorCallback cb) {
        mWPSHandler.obtainMessage(WPS_OPEN).sendToTarget();
        if (mWpsClient == null) {
            mWpsProxy = new WPSProxy();
        }
        return mWpsProxy;
    }

    /**
     * Wraps a callback so that each event is posted to the main looper, and the wrapped callback
     * runs there later, not inside the reporting call.
     */
    private static class WPSNetworkErrorCallbackForward implements WPSNetworkErrorCallback {

        private final Handler mHandler = new Handler(Looper.getMainLooper());

        private final WPSNetworkErrorCallback mCallback;
        
        /**
         * A null callback gives a null wrapper, so a wrapper never holds a null target.
         */
        public static WPSNetworkErrorCallbackForward getNewInstance(WPSNetworkErrorCallback cb) {
            if (cb == null) {
                return null;
            }
            return new WPSNetworkErrorCallbackForward(cb);
        }

        private WPSNetworkErrorCallbackForward(WPSNetworkErrorCallback cb) {
            mCallback = cb;
        }

        @Override
        public void onSendIBError() {
            mHandler.post(new Runnable() {
                public void run() {
                    mCallback.onSendIBError();
                }
            });
        }

        @Override
        public void onConnectClose() {
            mHandler.post(new Runnable() {
                public void run() {
                    mCallback.onConnectClose();
                }
            });
        }

        @Override
        public void onCapEngineError(int error) {
            // The code is captured per call, so errors posted back to back each deliver their own
            // code.
            mError = error;
            final int code = error;
            mHandler.post(new Runnable() {
                public void run() {
                    mCallback.onCapEngineError(code);
                }
            });
        }

        private int mError;
    }

    /**
     * An inner, non-static class, so it reads the outer fields and sends through the outer
     * handler. startScan, playImageBuffer, pausePlayImage, resumePlayImage, wpsLogin and
     * startPlayImageBlock wait for the queue. The others return as soon as the message is queued.
     */
    class WPSProxy implements WPSManager.WPSProxy {
       
        /**
         * Returns 0 both before any scan and after a failed scan.
         */
        public int getDevicesCount() {
            return mDevices != null ? mDevices.size() : 0;
        }

        /**
         * Returns the shared Vector itself, which the next scan replaces, or null.
         */
        public Vector<DevAnnounceType> getScanResults() {
            return mDevices;
        }

        /**
         * Waiting means discovery has finished when this returns. For example, startScan followed
         * by getDevicesCount reports the new count.
         */
        public void startScan() {
            mWPSHandler.obtainMessage(START_SCAN).sendToTarget();
            mWPSHandler.waitDone();
        }
        
        public void searchReceiverWithoutBlock() {
        }

        public WPSClientAdapter getWPSClient() {
            return null;
        }

        public void goForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage,
                ByteBuffer strReplyMessage) {
        }
        
        /**
         * The boolean is boxed into obj, and the handler casts it back to Boolean.
         */
        public void setIgnoreNCC(boolean ignore) {
            mWPSHandler.obtainMessage(SET_IGNORE_NCC, ignore).sendToTarget();
        }
        
        public void playImageFile(String fileName) {
            mWPSHandler.obtainMessage(PLAY_IMAGE_FILE,fileName).sendToTarget();
        }
        
        /**
         * A Message has only two int slots and one object, so the buffer and three ints travel in
         * a map. The caller blocks until the handler has passed them on.
         */
        public void playImageBuffer(ByteBuffer buf, int w,int h,int bpp) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(WPS_PLAY_IMAGE_BUFFER,buf);
            map.put(WPS_IMAGE_WIDTH,w);
            map.put(WPS_IMAGE_HEIGHT,h);
            map.put(WPS_IMAGE_BPP,bpp);
            
            mWPSHandler.obtainMessage(PLAY_IMAGE_BUFFER,map).sendToTarget();
            mWPSHandler.waitDone();
        }
        
        public void pausePlayImage(){
            mWPSHandler.obtainMessage(PAUSE_PLAY_IMAGE).sendToTarget();
            mWPSHandler.waitDone();
        }
        
        public void resumePlayImage(){
            mWPSHandler.obtainMessage(RESUME_PLAY_IMAGE).sendToTarget();
            mWPSHandler.waitDone();
        }
        
        public void wpsLogin(InetAddress addrDevice, String loginName,String loginCode) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(WPS_INTERNET_ADDRESS,addrDevice);
            map.put(WPS_LOGIN_NAME,loginName);
            map.put(WPS_LOGIN_CODE,loginCode);
            
            // Message.obtain with a target is the same as obtainMessage. The caller waits until
            // the login call has returned on the handler thread.
            Message m = Message.obtain(mWPSHandler, WPS_LOGIN, map);
            m.sendToTarget();
            mWPSHandler.waitDone();
        }
        
        public void wpsLogout() {
            mWPSHandler.obtainMessage(WPS_LOGOUT).sendToTarget();
        }
        
        /**
         * The second argument goes in arg1 and the view in obj. The handler passes arg1 on as the
         * format. This variant does not wait.
         */
        public void startPlayImage(View imgView, int imgque){
            mWPSHandler.obtainMessage(START_PLAY_IMAGE,imgque,0,imgView).sendToTarget();
        }

        /**
         * Sends the same message as startPlayImage, but waits until the handler has processed it.
         */
        public void startPlayImageBlock(View imgView, int imgque){
            mWPSHandler.obtainMessage(START_PLAY_IMAGE,imgque,0,imgView).sendToTarget();
            mWPSHandler.waitDone();
        }

        public void stopPlayImage() {
            mWPSHandler.obtainMessage(STOP_PLAY_IMAGE).sendToTarget();
        }

        public void showErrorMessage(Context context, WPSException wpse) {
        }
        
        public void setMaximunFPS(int fps) {
            // The fps value is boxed into obj, and the handler unboxes it as an Integer.
            mWPSHandler.obtainMessage(SET_MAZ_FPS,fps).sendToTarget();
        }

        /**
         * Four ints do not fit a Message's two arg slots, so they go in a map keyed by the
         * resolution constants.
         */
        public void setResolutionLimit(int nMaxWidth,int nMazHeight,int nMinWidth,int nMinHeight){
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            map.put(WPS_RESOLUTION_MAZ_WIDTH,nMaxWidth);
            map.put(WPS_RESOLUTION_MAZ_HEIGHT,nMazHeight);
            map.put(WPS_RESOLUTION_MIN_WIDTH,nMinWidth);
            map.put(WPS_RESOLUTION_MIN_HEIGHT,nMinHeight);
            
            mWPSHandler.obtainMessage(SET_RESOLUTION_LIMIT,map).sendToTarget(); 
        }
        
        public void setWPSNetworkErrorCallbackForward(WPSNetworkErrorCallback cb) {
            // A null cb leads to a null obj in the message.
            WPSNetworkErrorCallbackForward forward = WPSNetworkErrorCallbackForward.getNewInstance(cb);
            mWPSHandler.obtainMessage(WPS_NETWORK_ERROR_CALLBACK_FORWARD, forward).sendToTarget();
        }
        
        /**
         * The degree is boxed into obj and becomes the last argument of SetPlayImage.
         */
        public void setPlayImage(int degree) {
            mWPSHandler.obtainMessage(SET_PLAY_IMAGE_FOR_ANDROID,degree).sendToTarget();
        }

        /**
         * Makes no client call while there is no client.
         */
        public WPSClient.STATUS getWPSStatus() {
            return mWpsClient == null ? WPSClient.STATUS.STATUS_DISCONNECTED : mWpsClient.GetStatus();
        }

        /**
         * Runs on the caller's thread, not the handler thread, and needs a non-null mWpsClient.
         */
        public int getDeviceStatus(byte[] strDevInfo) throws WPSException {          
            return mWpsClient.GetDeviceStatus(strDevInfo);
        }

        public int getDeviceCap(DeviceCapType type) throws WPSException {
            return mWpsClient.m_CmdClient.GetDeviceCap(type);
        }
    }
    
    /**
     * Runs every queued client call on the background looper.
     */
    private class WPSHandler extends Handler {
        public WPSHandler(Looper looper) {
            super(looper);
        }

        // Blocks the caller until every message queued before this call has been handled.
        public boolean waitDone() {
            // A new lock for each call, so concurrent waiters each wake from their own runnable.
            final Object waitDoneLock = new Object();
            Runnable unlockRunnable = new Runnable() {
                public void run() {
                    synchronized (waitDoneLock) {
                        waitDoneLock.notifyAll();
                    }
                }
            };

            // The lock is taken before posting. The unlock runnable needs the same lock, which
            // wait releases, so notifyAll cannot fire before the caller is waiting. This must not
            // be called on the handler's own thread, or the runnable could never run.
            synchronized (waitDoneLock) {
                mWPSHandler.post(unlockRunnable);
                try {
                    waitDoneLock.wait();
                } catch (InterruptedException e) {
                    Log.v(TAG, "waitDone interrupted");
                    // The messages queued before this call still run. The caller just stops
                    // waiting for them.
                    return false;
                }
            }
            return true;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_SCAN:
                    try {
                        // A new list is assigned before discovery, so results from earlier scans
                        // are dropped.
                        mDevices = new Vector<DevAnnounceType>();
                        mWpsClient.DeviceDiscover(mDevices, false, false, mSearchPortBegin,
                                mSearchPortEnd);
                    } catch (WPSException e) {
                        // A failed discovery leaves no result list, so getScanResults returns null
                        // instead of an empty list.
                        mDevices = null;
                        e.printStackTrace();
                    }
                    break;
                case PLAY_IMAGE_FILE:
                    try {
                        mWpsClient.PlayImageFile((String)msg.obj, (byte) 0x80);
                    } catch (WPSException e) {
                        e.printStackTrace(); 
                    }
                    break;
                case PLAY_IMAGE_BUFFER:

                    // Each cast must match the type that playImageBuffer put under the key. A
                    // missing int key would throw when unboxed.
                    ByteBuffer buf = (ByteBuffer) ((HashMap<String, Object>) msg.obj)
                            .get(WPS_PLAY_IMAGE_BUFFER);
                    int w = (Integer) ((HashMap<String, Object>) msg.obj).get(WPS_IMAGE_WIDTH);
                    int h =  (Integer) ((HashMap<String, Object>) msg.obj).get(WPS_IMAGE_HEIGHT);
                    int bpp =  (Integer) ((HashMap<String, Object>) msg.obj).get(WPS_IMAGE_BPP);
                    try {
                        mWpsClient.PlayImageBuffer(buf,w,h,bpp,(byte)0x80);
                    } catch (WPSException e) {
                        e.printStackTrace(); 
                    }
                    break;
                case START_PLAY_IMAGE:
                     try {
                         mWpsClient.StartPlayImage((View)msg.obj, msg.arg1 ,1.0f,(byte) 0x80);                         
                     } catch (WPSException e) {
                         e.printStackTrace(); 
                     }
                     break;
                case STOP_PLAY_IMAGE:
                     try {
                         mWpsClient.StopPlayImage();
                     } catch (WPSException e) {
                         e.printStackTrace(); 
                     }
                     break;
                case WPS_LOGIN:
                     try {

                      mWpsClient.Login((InetAddress)((HashMap<String, Object>) msg.obj).get(WPS_INTERNET_ADDRESS),
                                         (String)((HashMap<String, Object>) msg.obj).get(WPS_LOGIN_NAME),
                                         (String)((HashMap<String, Object>) msg.obj).get(WPS_LOGIN_CODE),
                                         20, 30, 20,false);
                     } catch (WPSException e) {
                         e.printStackTrace(); 
                     }
                     break;
                case SET_MAZ_FPS:                    
                     // These setters are called without a try block, so they throw no checked
                     // exception.
                     mWpsClient.SetMaxFPS((Integer)msg.obj);
                     break;
                 case SET_RESOLUTION_LIMIT:
                     int nMazWidth = (Integer)((HashMap<String, Object>) msg.obj).get(WPS_RESOLUTION_MAZ_WIDTH);
                     int nMazHeight = (Integer)((HashMap<String, Object>) msg.obj).get(WPS_RESOLUTION_MAZ_HEIGHT);
                     int nMinWidth = (Integer)((HashMap<String, Object>) msg.obj).get(WPS_RESOLUTION_MIN_WIDTH);
                     int nMinHeight = (Integer)((HashMap<String, Object>) msg.obj).get(WPS_RESOLUTION_MIN_HEIGHT);

                     mWpsClient.SetResLimit(nMazWidth, nMazHeight,nMinWidth,nMinHeight);
                     break;
                 case SET_IGNORE_NCC:                   
                     mWpsClient.SetIgnoreNCC((Boolean)msg.obj);

                     break;
                 case SET_PLAY_IMAGE_FOR_ANDROID:
                     int degree = (Integer)msg.obj ;
                     mWpsClient.SetPlayImage(null,
                                             false, 
                                             false, 
                                             mWpsClient.IsHardwareScaler() || mWpsClient.m_CmdClient.IsFrameBufferChangeable() ? 4 : 1,
                                             IBClient.TRI_BOOL.TRUE, 
                                             2,
                                                false, 
                                                false,
                                                32,
                                                WPSClientAdapter.CF_16BPP_565,
                                                true, 
                                                1,
                                                1000, 
                                                2,       
                                                85,
                                                0,
                                                WPSClientExt.IC_DEFAULT,
                                                0, 
                                                0, 
                                                (short) 0,
                                                degree);
                     break;
                 default:
                     break;
            }
        }
    }
}
