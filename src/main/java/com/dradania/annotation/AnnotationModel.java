/*
 * Holds the current tool state and does the capture, save and close-confirmation work for the
 * controller. It reports page changes through OnStateChangedListener, which must be set before
 * closeDrawTool or a dialog button runs, since both call it with no null check.
 * captureAndSavePhotos snapshots mResourceView, which setResourceView must have set, choosing the
 * capture method from the WPS client status. It then writes the image on the calling thread and
 * shows a saved message for one second.
 */
package com.dradania.annotation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.telverel.util.VirtualFBImpl;
import com.telverel.wps.WPSClient;
import com.dradania.cassist.MOWPSClient;
import com.dradania.cassist.MainActivity;
import com.dradania.cassist.Storage;
import com.dradania.cassist.UIUtils;
import com.dradania.paint.PaintingView;

import jp.co.casio.cassist.R;

public class AnnotationModel {
    private Context mContext;
    private OnStateChangedListener mOnStateChangedListener;
    /**
     * The view that capturePhoto saves.
     */
    public View mResourceView;
    /**
     * A DRAW_* code from AnnotationController, or -1 before any tool is set.
     */
    private int mState = -1;
    private Handler mHandler = new Handler();
    private static final int THREAD_WAIT_TIME = 1000;
    private AlertDialog.Builder mSaveBuilder;
    private AlertDialog.Builder mCloseBuilder;
    private AlertDialog mSaveDialog;
    private AlertDialog mCloseDialog;

    private static final WPSClient.STATUS STOP = WPSClient.STATUS.STATUS_STOP;
    private static final WPSClient.STATUS PAUSE_IMAGE = WPSClient.STATUS.STATUS_PAUSE_IMAGE;
    private static final WPSClient.STATUS DISCONNECTED = WPSClient.STATUS.STATUS_DISCONNECTED;
    private static final WPSClient.STATUS PLAY_IMAGE = WPSClient.STATUS.STATUS_PLAY_IMAGE;

    public AnnotationModel(Context context) {
        mContext = context;
        mSaveBuilder = new AlertDialog.Builder(mContext);
        mCloseBuilder = new AlertDialog.Builder(mContext);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.mOnStateChangedListener = listener;
    }

    public void attach() {

    }

    public void detach() {

    }

    public void notifyStateChanged() {
    }

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

    /**
     * Reports DRAW_EDIT_PAGE (0), the one value on which AnnotationView's listener flips back to
     * the edit page.
     */
    private final DialogInterface.OnClickListener mOk = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            mOnStateChangedListener.onStateChanged(AnnotationController.DRAW_EDIT_PAGE);
        }
    };

    /**
     * Reports the current state, so after a close click the listener receives DRAW_CLOSE (4) and
     * the tools page stays. mContext must be a MainActivity, or the cast throws
     * ClassCastException.
     */
    private final DialogInterface.OnClickListener mCancel = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            mOnStateChangedListener.onStateChanged(getState());
            if (((MainActivity) mContext).isDrawerOpen()) {
                ((MainActivity) mContext).closeDrawer();
            }
        }
    };

    /**
     * The prompt is shown only when a tool is set, the state is not capture, and the PaintingView
     * has strokes; with no strokes the edit page comes back at once.
     */
    public void closeDrawTool() {
        boolean isDrawing = PaintingView.getInstance(mContext).isDrawed();
        // Worked cases: with state DRAW_COLOR (1) and strokes, the prompt appears. With state
        // DRAW_CAPTUER (3) or -1 and strokes, neither branch runs and nothing happens.
        if ((mState != AnnotationController.DRAW_CAPTUER) && (mState != -1) && isDrawing) {
            mCloseBuilder.setNegativeButton(R.string.MSG_ID029, mCancel);
            mCloseBuilder.setPositiveButton(R.string.MSG_ID002, mOk);
            mCloseBuilder.setCancelable(false);
            mCloseDialog = mCloseBuilder.create();
            mCloseDialog.setMessage(mContext.getString(R.string.MSG_ID071));
            mCloseDialog.show();
        } else if (!isDrawing) {
            mOnStateChangedListener.onStateChanged(AnnotationController.DRAW_EDIT_PAGE);
        }
    }

    interface OnStateChangedListener {

        void onStateChanged(int state);
    }

    /**
     * Compares the tool code with DRAW_EDIT_PAGE, whose value 0 equals DRAW_EDIT. It is false only
     * for DRAW_EDIT and true for every other code, including -1.
     */
    public boolean isDrawing() {
        return (mState == AnnotationController.DRAW_EDIT_PAGE) ? false : true;
    }

    public void changeUIColors() {
    }

    public void captureAndSavePhotos() {
        // A null bitmap from capturePhoto makes savePhoto return without saving or showing
        // anything.
        savePhoto(capturePhoto());
    }

    public void setResourceView(View v) {
        mResourceView = v;
    }

    /**
     * Uses the same status split as a snapshot: STOP, PAUSE_IMAGE and DISCONNECTED use saveView,
     * PLAY_IMAGE uses saveSendingView, and any other status returns null.
     */
    private Bitmap capturePhoto() {
        Bitmap retval = null;
        WPSClient.STATUS status = MOWPSClient.getInstance(mContext).getStatus();
        VirtualFBImpl instance = VirtualFBImpl.getInstance();

        if (status == STOP || status == PAUSE_IMAGE || status == DISCONNECTED) {
            retval = instance.saveView(mContext, mResourceView);

        } else if (status == PLAY_IMAGE) {
            retval = instance.saveSendingView(mContext, mResourceView);

        } else {
            // do nothing
        }

        return retval;
    }

    /**
     * Writes synchronously, with no queue or worker thread, so a capture blocks its caller until
     * Storage.addImage returns; the picture is broadcast only for a non-null uri.
     */
    private void savePhoto(Bitmap bitmap) {
        // The "saved" dialog shows only when the picture was written.
        Uri uri = bitmap == null ? null : Storage.addImage(mContext.getContentResolver(),
                Storage.generateTitle(mContext), bitmap, bitmap.getWidth(), bitmap.getHeight());
        if (uri == null) {
            return;
        }
        UIUtils.broadcastNewPicture(mContext, uri);
        mSaveDialog = mSaveBuilder.create();
        mSaveDialog.setMessage(mContext.getString(R.string.MSG_ID070));
        mSaveDialog.show();
        // The saved dialog is dismissed after THREAD_WAIT_TIME (1000 ms) if it is still showing.
        mHandler.postDelayed(mySaveRunnable, THREAD_WAIT_TIME);
    }

    private Runnable mySaveRunnable = new Runnable() {

        public void run() {
            if (mSaveDialog != null) {
                if (mSaveDialog.isShowing()) {
                    mSaveDialog.dismiss();
                }
            }

            mSaveDialog = null;
        }
    };
}
