/*
 * Starts and stops image playback through a WPSClientAdapter obtained from MOWPSClient for the
 * content view's context, and tracks whether it is playing in mState. start() and stop() each
 * spawn a new thread, which runs startWpsDone or stopWpsDone. Both take the static mLock, so start
 * and stop sequences from any controller run one at a time. Each calls the adapter and then reads
 * GetStatus() to decide whether mState becomes STATS_PLAY or STATS_STOP. MyHandler shows a dialog
 * built from mBuilder whenever it receives a message.
 */
package com.dradania.fragment;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;
import com.dradania.cassist.MOWPSClient;
import com.dradania.cassist.WPSClientAdapter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class WpsController implements IWpsController {

    private static final String LOG_TAG = WpsController.class.getSimpleName();

    /**
     * Static, so every controller instance shares it and their start and stop sequences never
     * overlap.
     */
    private static ReentrantLock mLock;

    public static final int STATS_PLAY = 0;
    public static final int STATS_STOP = 1;

    /**
     * Starts as STATS_STOP and is changed only by startWpsDone (to STATS_PLAY) and stopWpsDone (to
     * STATS_STOP); getStats returns it without asking the adapter.
     */
    private int mState = STATS_STOP;

    private AlertDialog mAlertDialog;

    private View mContentView;
    private WPSClientAdapter mWPSClientAdapter;

    private WpsStartUpThread mWpsStartUpThread;
    private WpsStopThread mWpsStopThread;

    /**
     * Passed as the last argument of mopStartPlayImage.
     */
    private byte mSplitMode = (byte) 0x80;
    /**
     * The poll interval in milliseconds and the retry cap for stopWpsDone; with 1000 and 10 a stop
     * waits roughly ten seconds at most before giving up.
     */
    private int THREAD_WAIT_TIME = 1000;
    private int MAX_RETRY = 10;
    private int mRetry = 0;

    private AlertDialog.Builder mBuilder;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs the
     * controller, so that thread needs a Looper.
     */
    private MyHandler mHandler = new MyHandler();

    static {
        mLock = new ReentrantLock();
    }

    public WpsController(View contentView) {
        init(contentView);
    }

    private void init(View contentView) {
        this.mContentView = contentView;
        this.mWPSClientAdapter = MOWPSClient.getInstance(contentView.getContext());

        mBuilder = new AlertDialog.Builder(contentView.getContext());
    }

    public int getStats() {
        return mState;
    }

    @Override
    public void configure() {

    }

    /**
     * A WPSException from the adapter is printed and swallowed, so callers never see logout
     * failures.
     */
    public void logout() {
        try {
            this.mWPSClientAdapter.Logout();
        } catch (WPSException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        // A fresh thread object is created for each start() and stop(), so the controller can be
        // started and stopped again.
        mWpsStartUpThread = new WpsStartUpThread();
        mWpsStartUpThread.start();
    }

    @Override
    public void stop() {
        // As in start(), a new thread object is made each time.
        mWpsStopThread = new WpsStopThread();
        mWpsStopThread.start();
    }

    /**
     * Polls every 100 ms for mContentView to be non-null, for up to 2 seconds, then continues
     * whether or not it was found.
     */
    private void startWpsDone() {
        //  wait 2sec timeout
        long timeout = 2000;
        long start = System.currentTimeMillis();
        while (null == mContentView) {
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long current = System.currentTimeMillis();
            if (current - start > timeout) break;
        }
        // Both the monitor and the ReentrantLock are held, so a concurrent stopWpsDone blocks
        // until this start sequence finishes.
        synchronized (mLock) {
            mLock.lock();
            try {
                // After starting playback, the loop below spins on GetStatus() until it reports
                // STATUS_PLAY_IMAGE or STATUS_DISCONNECTED.
                this.mWPSClientAdapter.mopStartPlayImage(this.mContentView, 0, 0, mSplitMode);
                //examine status first
                while (WPSClient.STATUS.STATUS_DISCONNECTED != this.mWPSClientAdapter.GetStatus()) {
                    if (this.mWPSClientAdapter.GetStatus() == WPSClient.STATUS.STATUS_PLAY_IMAGE) {
                        break;
                    }
                }
                // Reached when the status loop ends; mState changes only if playing. An
                // exception skips this and leaves mState unchanged.
                if (this.mWPSClientAdapter.GetStatus() == WPSClient.STATUS.STATUS_PLAY_IMAGE) {
                    mState = STATS_PLAY;
                }
            } catch (WPSException e) {
                // The adapter's error code is logged at debug level before the trace is printed.
                Log.d(LOG_TAG, "error code= " + e.getErrorCode());
                e.printStackTrace();
            }
            mLock.unlock();
        }
    }

    private void stopWpsDone() {
        synchronized (mLock) {
            mLock.lock();
            try {
                this.mWPSClientAdapter.StopPlayImage();
            } catch (WPSException e) {
                e.printStackTrace();
            }

            {
                // Returns when the status is DISCONNECTED or STOP, setting mState to STATS_STOP;
                // otherwise sleeps THREAD_WAIT_TIME and tries again until mRetry reaches
                // MAX_RETRY, then leaves mState unchanged.
                do {
                    if ((this.mWPSClientAdapter.GetStatus() == WPSClient.STATUS.STATUS_DISCONNECTED) ||
                            (this.mWPSClientAdapter.GetStatus() == WPSClient.STATUS.STATUS_STOP)) {
                        mState = STATS_STOP;
                        break;
                    }

                    // mRetry is a field that is not reset here, so this limit counts sleeps across
                    // every stopWpsDone call on this controller.
                    if (mRetry == MAX_RETRY) {
                        break;
                    }

                    mRetry++;
                    try {
                        Thread.sleep(THREAD_WAIT_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } while (true);
            }
            mLock.unlock();
        }
    }

    public void setWPSClientAdapterMaxFPS(int maxfps) {
        this.mWPSClientAdapter.setWPSClientAdapterMaxFPS(maxfps);
    }

    public void setResLimit() {
        // Passes four fixed limits to the adapter; callers cannot choose other values.
        this.mWPSClientAdapter.SetResLimit(720, 1280, 768, 1024);
    }

    private class WpsStartUpThread extends Thread {
        @Override
        public void run() {
            startWpsDone();
        }
    }

    private class WpsStopThread extends Thread {
        @Override
        public void run() {
            stopWpsDone();
        }
    }

    /**
     * Every message, whatever its contents, creates and shows a new dialog from mBuilder, which
     * init always sets.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (mBuilder != null) {
                mAlertDialog = mBuilder.create();
                mAlertDialog.show();
            }
        }
    }

    /**
     * Asks the adapter for its live status, unlike getStats, which returns the cached mState.
     */
    public WPSClient.STATUS getStatus() {
        return this.mWPSClientAdapter.GetStatus();
    }
}
