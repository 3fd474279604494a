package com.dradania.camera;

import android.app.AlertDialog;
import android.content.Context;

import jp.co.casio.cassist.R;

/**
 * Dialog helpers for camera playback.
 */
public class CameraUtils {

    private AlertDialog.Builder mBuilder;
    private static AlertDialog mAlertDialog;
    
    private final static int THREAD_WAIT_FOR_FINISH_TIME = 1000;
    /**
     * Prepares the error message for a failed playback.
     * The dialog is neither created nor shown, and the thread is never started.
     * @param context context
     * @return void.
     */
    public static void showPlayingFailed(final Context context) {
        
        new AlertDialog.Builder(context).setMessage(R.string.MSG_ID072)
                .setCancelable(true);
        Thread timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The dialog field is static and shared by all calls. Dismiss runs only when it is
                // set.
                if (null != mAlertDialog) {
                    mAlertDialog.dismiss();
                }
            }
        });
    }
    
}
