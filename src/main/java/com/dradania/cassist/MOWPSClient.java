/*
 * Keeps one process-wide WPS client that pauses and resumes image playback on background threads
 * and reports lost connections. When onErrorCallback gets CONNECT_CLOSE, it sets the dialog
 * message and posts to MyHandler, which shows the alert, starts the one-second dismiss timer and
 * notifies each registered OnErrorListener. Every error code also disconnects the UART. The dialog
 * and the listener calls are skipped while the settings allow use without connecting.
 */
package com.dradania.cassist;

import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telverel.util.FbJni;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;
import com.dradania.preference.SettingsPreference;
import com.dradania.uart.Uart;

import java.util.ArrayList;

import jp.co.casio.cassist.R;

public class MOWPSClient extends WPSClientAdapter{
    String TAG = "MOWPSClient";
    private ArrayList<OnErrorListener> mErrorArray;

    private static MOWPSClient sMOWPSClient = null;

    public static final int CONNECT_CLOSE = 0;
    public static final int SEND_IB_ERROR = 1;
    public static final int CAP_ENGINE_ERROR = 2;
    public static final int FAIL_START_PLAY_IMAGE = 3;

    private static final int THREAD_WAIT_FOR_FINISH_TIME = 1000;//1000ms

    private MyHandler mHandler = new MyHandler();
    private AlertDialog mAlertDialog;
    private AlertDialog.Builder mBuilder;
    CountDownTimer mTimerToDissmiseDialog = null;

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built the client, and the dialog is created and shown there.
     */
    class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg){
            if(!IsUseWithoutConnecting() && mBuilder != null) {
                // Dismisses the previous alert first, so repeated close errors never leave stacked
                // dialogs.
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }

                mAlertDialog = mBuilder.create();
                mAlertDialog.show();

                // The timer dismisses whichever alert is current once THREAD_WAIT_FOR_FINISH_TIME
                // (1000 ms) has passed.
                if (mTimerToDissmiseDialog != null) {
                    mTimerToDissmiseDialog.start();
                }
                for (int i = 0; i < mErrorArray.size(); i++) {
                    mErrorArray.get(i).onError(CONNECT_CLOSE);
                }
            }
        }
    }

    public interface OnErrorListener {
        public void onError(int errorCode);
    }

    private MOWPSClient(Context context) throws WPSException {
        super(context);
        init(context);
    }

    private boolean IsUseWithoutConnecting(){
        SettingsPreference sp = SettingsPreference.getInstance(mContext);
        return sp.getUseWithoutConnecting();
    }

    /**
     * If the constructor throws WPSException, this returns null and the next call tries again. A
     * 32 bpp framebuffer keeps the default color format, and any other depth selects 16-bit
     * RGB565.
     */
    public static MOWPSClient getInstance(Context context){
        if(sMOWPSClient == null){
            try {
                sMOWPSClient = new MOWPSClient(context);
                sMOWPSClient.Set16BitFormat( (FbJni.getFbBpp() == 32) ?
                        WPSClientAdapter.CF_DEFAULT : WPSClientAdapter.CF_16BPP_565 );
                sMOWPSClient.SetIbQueueSize(0);
            } catch (WPSException e) {
                e.printStackTrace();
            }
        }
        return sMOWPSClient;
    }

    private void init(Context context){
        mErrorArray = new ArrayList<OnErrorListener>();

        mBuilder = new AlertDialog.Builder(context);
        // The tick interval equals the total time, so only onFinish does any work.
        mTimerToDissmiseDialog = new CountDownTimer(THREAD_WAIT_FOR_FINISH_TIME, THREAD_WAIT_FOR_FINISH_TIME) {

            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                if (mAlertDialog != null)
                    mAlertDialog.dismiss();
            }
        };
    }

    public void resume(){
        // Depends on getInstance having succeeded. It does nothing while playback is already
        // running, and the resume call runs on its own thread so the caller does not wait.
        if(sMOWPSClient.GetStatus() != WPSClient.STATUS.STATUS_PLAY_IMAGE ){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sMOWPSClient.ResumePlayImage();
                    } catch (WPSException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void pause(){
        // Unlike resume, this checks no status and always starts a thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sMOWPSClient.PausePlayImage();
                } catch (WPSException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public WPSClient.STATUS getStatus(){
        return GetStatus();
    }

    /**
     * Null is ignored, but a duplicate is kept and notified once for each time it was added.
     */
    public void registerErrorHandling(OnErrorListener onError){
        if(onError != null) mErrorArray.add(onError);
    }

    public void unregisterErrorHandling(OnErrorListener onError){
        // ArrayList.remove drops only the first matching entry.
        mErrorArray.remove(onError);
    }

    public void onErrorCallback(int error){
        Log.i(TAG, "onErrorCallback errorcode = " + error);
        if(error == CONNECT_CLOSE)
        {
            // The message must be set before posting, because the handler builds the dialog from
            // mBuilder.
            mBuilder.setMessage(R.string.MSG_ID072).setCancelable(false);
            mHandler.sendEmptyMessage(error);
        }
        Uart.getInstance().disconnect();
    }
}
