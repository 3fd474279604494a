/*
 * Drives a drawing toolbar of five buttons through one click handler. It records the last chosen
 * tool in mState, flips a ViewFlipper between the edit page (child 0) and the tools page (child
 * 1), and passes clicks on to an optional outside listener. Choosing edit starts an ImageSaver
 * worker thread. Capture takes a bitmap of a view supplied by OnImageSaverClickListener, queues it
 * to that worker, waits for the write, and shows a saved message that is dismissed one second
 * later. Closing asks for confirmation when PaintingView reports strokes, and stops the worker
 * through finish(), which first drains its queue.
 */
package com.dradania.annotation;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.telverel.util.VirtualFBImpl;
import com.telverel.wifidocutil.PaletteConfig;
import com.telverel.wps.WPSClient;
import com.dradania.cassist.MOWPSClient;
import com.dradania.cassist.MainActivity;
import com.dradania.cassist.Storage;
import com.dradania.cassist.UIUtils;
import com.dradania.paint.PaintingView;

import java.util.ArrayList;

import jp.co.casio.cassist.R;

public class Annotation implements AbsAnnotation, View.OnClickListener {

    private static final String TAG = "Annotation";

    private Context mContext;
    /**
     * The view ids are looked up in init in this order, so the DRAW_* codes double as indices into
     * mImageButtonArray; index DRAW_COLOR (1) is the button whose icon changeUiColors replaces.
     */
    private int[] mButtons;
    /**
     * Holds the DRAW_* code of the last tool button clicked, or -1 before any; a close click does
     * not change it, and closeDrawTool branches on it.
     */
    private int mState;
    /**
     * The order must match BLACK..CYAN, because changeUiColors uses those constants as indices
     * into mIcons, which is filled from this array.
     */
    private int[] mDrawables;
    private ArrayList<Drawable> mIcons;
    private ArrayList<ImageButton> mImageButtonArray;
    private ViewFlipper mContentView;
    private View mCloseView;
    private AlertDialog mCloseDialog;
    private AlertDialog.Builder mCloseBuilder;
    private onExitDialogNegativeListener mExitDialogNegativeListener;
    private OnExitDialogPositiveListener mExitDialogPositiveListener;
    public static final int DRAW_EDIT_PAGE = 0;
    public static final int DRAW_TOOLS_PAGE = 1;
    private static final int DRAW_EDIT = 0;
    private static final int DRAW_COLOR = 1;
    private static final int DRAW_ERASER = 2;
    private static final int DRAW_CAPTUER = 3;
    private static final int DRAW_CLOSE = 4;

    private static final int BLACK = 0;
    private static final int WHITE = 1;
    private static final int RED = 2;
    private static final int BLUE = 3;
    private static final int GREEN = 4;
    private static final int YELLOW = 5;
    private static final int MAGENTA = 6;
    private static final int CYAN = 7;

    private MOWPSClient mWpsClient;
    private static final WPSClient.STATUS STOP = WPSClient.STATUS.STATUS_STOP;
    private static final WPSClient.STATUS PAUSE_IMAGE = WPSClient.STATUS.STATUS_PAUSE_IMAGE;
    private static final WPSClient.STATUS DISCONNECTED = WPSClient.STATUS.STATUS_DISCONNECTED;
    private static final WPSClient.STATUS PLAY_IMAGE = WPSClient.STATUS.STATUS_PLAY_IMAGE;

    private ContentResolver mContentResolver;
    /**
     * A Handler made with no arguments posts to the Looper of the thread that builds this object;
     * mySaveRunnable runs there.
     */
    private Handler mHandler = new Handler();
    private OnImageSaverClickListener mOnImageSaverClickListener;
    private View.OnClickListener mOnClickListener;
    private View mSnapshotView;

    /**
     * Delay in milliseconds, as postDelayed takes it, before mySaveRunnable dismisses the saved
     * dialog.
     */
    private static final int THREAD_WAIT_TIME = 1000;
    private AlertDialog.Builder mSaveBuilder;
    private AlertDialog mSaveDialog;

    public void setOnExitDialogPositiveListener(OnExitDialogPositiveListener listener) {
        mExitDialogPositiveListener = listener;
    }

    public void setOnExitDialogNegativeListener(onExitDialogNegativeListener listener) {
        mExitDialogNegativeListener = listener;
    }

    /**
     * The view must contain the ViewFlipper and all five buttons; a missing button makes
     * findViewById return null, and init then throws a NullPointerException on setOnClickListener.
     */
    public Annotation(View view) {
        mButtons = new int[] {
                R.id.btn_draw_edit,
                R.id.btn_draw_color,
                R.id.btn_draw_eraser,
                R.id.btn_draw_capture,
                R.id.btn_draw_close
        };
        mDrawables = new int[] {
                R.drawable.btn_draw_c_black,
                R.drawable.btn_draw_c_white,
                R.drawable.btn_draw_c_red,
                R.drawable.btn_draw_c_blue,
                R.drawable.btn_draw_c_green,
                R.drawable.btn_draw_c_yellow,

                R.drawable.btn_draw_c_magenta,
                R.drawable.btn_draw_c_cyan
        };

        // -1 means no tool was chosen yet; closeDrawTool then closes without any prompt.
        mState = -1;
        init(view);
    }

    private void init(View view) {
        mContext = view.getContext();
        mWpsClient = MOWPSClient.getInstance(mContext);
        mContentResolver = mContext.getContentResolver();
        mContentView = (ViewFlipper) view.findViewById(R.id.view_draw_annotation);
        mImageButtonArray = new ArrayList<ImageButton>();

        mIcons = new ArrayList<Drawable>();
        for (int i = 0; i < mDrawables.length; i++) {
            mIcons.add(mContext.getResources().getDrawable(mDrawables[i]));
        }

        // Each button gets this object as its click listener and is stored in the same order as
        // mButtons.
        for (int i = 0; i < mButtons.length; i++) {
            ImageButton img = (ImageButton) view.findViewById(mButtons[i]);
            img.setOnClickListener(this);
            mImageButtonArray.add(img);
        }

        // The builders are reused; each create() builds a new dialog from the buttons and flags
        // set just before it.
        mSaveBuilder = new AlertDialog.Builder(mContext);
        mCloseBuilder = new AlertDialog.Builder(mContext);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setOnImageSaverClickListener(OnImageSaverClickListener listener) {
        mOnImageSaverClickListener = listener;
    }

    /**
     * Returns 1 while the tools page is shown and 0 on the edit page; any other child index throws
     * IllegalStateException.
     */
    public int isDrawing() {
        int retv = 0;
        int currentPage = mContentView.getDisplayedChild();

        if (currentPage == DRAW_TOOLS_PAGE) {
            retv = 1;
        } else if (currentPage == DRAW_EDIT_PAGE) {
            retv = 0;
        } else {
            throw new IllegalStateException();
        }

        return retv;
    }

    /**
     * Maps a PaletteConfig colour number to an icon index, with 0 (black) for unknown numbers; for
     * example, COLOR_RED_NUM gives RED = 2, so the colour button shows btn_draw_c_red.
     */
    public void changeUiColors(int colorIndex) {
        int index = 0;

        if (PaletteConfig.COLOR_BLACK_NUM == colorIndex) {
            index = BLACK;
        } else if (PaletteConfig.COLOR_WHITE_NUM == colorIndex) {
            index = WHITE;
        } else if (PaletteConfig.COLOR_RED_NUM == colorIndex) {
            index = RED;
        } else if (PaletteConfig.COLOR_BLUE_NUM == colorIndex) {
            index = BLUE;
        } else if (PaletteConfig.COLOR_GREEN_NUM == colorIndex) {
            index = GREEN;
        } else if (PaletteConfig.COLOR_YELLOW_NUM == colorIndex) {
            index = YELLOW;
        } else if (PaletteConfig.COLOR_MAGENTA_NUM == colorIndex) {
            index = MAGENTA;
        } else if (PaletteConfig.COLOR_CYAN_NUM == colorIndex) {
            index = CYAN;
        }
        mImageButtonArray.get(DRAW_COLOR).setImageDrawable(mIcons.get(index));
    }

    /**
     * Positive button: returns to the edit page and notifies the listener before finish() blocks
     * until pending saves are written and the worker thread has ended.
     */
    private final DialogInterface.OnClickListener mOk = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            mContentView.setDisplayedChild(DRAW_EDIT_PAGE);
            if (mExitDialogPositiveListener != null) {
                mExitDialogPositiveListener.onPressExitPositiveDialog(dialog, which);
            }
            mImageSaver.finish();
        }
    };

    /**
     * Negative button: the tools page stays shown; mContext must be a MainActivity, or the cast
     * throws ClassCastException.
     */
    private final DialogInterface.OnClickListener mCancel = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (((MainActivity) mContext).isDrawerOpen()) {
                ((MainActivity) mContext).closeDrawer();
            }

            if (mExitDialogNegativeListener != null) {
                mExitDialogNegativeListener.onPressExitNegativeDialog(dialog, which);
            }
        }
    };

    /**
     * The first branch covers a chosen tool other than capture, the second covers capture; both
     * prompt when PaintingView has strokes and otherwise go straight back. Example: after a
     * capture, setDrawed(false) has run, so with no new strokes a close skips the prompt. With
     * mState -1, the close never prompts, and only that branch checks mImageSaver for null.
     */
    public void closeDrawTool(View v) {
        if ((mState != DRAW_CAPTUER) && (mState != -1)) {
            if (PaintingView.getInstance(mContext).isDrawed()) {
                mCloseBuilder.setNegativeButton(R.string.MSG_ID029, mCancel);
                mCloseBuilder.setPositiveButton(R.string.MSG_ID002, mOk);
                // Without cancelling, the back key cannot dismiss the prompt, so it closes only
                // through mOk or mCancel; show() returns at once.
                mCloseBuilder.setCancelable(false);
                mCloseDialog = mCloseBuilder.create();
                mCloseDialog.setMessage(mContext.getString(R.string.MSG_ID071));
                mCloseDialog.show();
            } else {
                mContentView.setDisplayedChild(DRAW_EDIT_PAGE);
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
                mImageSaver.finish();
            }
        } else if (mState == DRAW_CAPTUER && mState != -1) {
            if (PaintingView.getInstance(mContext).isDrawed()) {
                mCloseBuilder.setNegativeButton(R.string.MSG_ID029, mCancel);
                mCloseBuilder.setPositiveButton(R.string.MSG_ID002, mOk);
                mCloseBuilder.setCancelable(false);
                mCloseDialog = mCloseBuilder.create();
                mCloseDialog.setMessage(mContext.getString(R.string.MSG_ID071));
                mCloseDialog.show();
            } else {
                mContentView.setDisplayedChild(DRAW_EDIT_PAGE);
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
                mImageSaver.finish();
            }
        } else {
            mContentView.setDisplayedChild(DRAW_EDIT_PAGE);
            if (mOnClickListener != null) {
                mOnClickListener.onClick(v);
            }

            if (mImageSaver != null) {
                mImageSaver.finish();
            }
        }
    }

    private void handleCloseDrawTool() {
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_draw_edit:
                mState = DRAW_EDIT;
                mContentView.setDisplayedChild(DRAW_TOOLS_PAGE);
                // The ImageSaver constructor starts its thread, so the worker is running before
                // the click is passed on.
                mImageSaver = new ImageSaver();

                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
                break;

            case R.id.btn_draw_color:
                mState = DRAW_COLOR;

                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
                break;

            case R.id.btn_draw_eraser:
                mState = DRAW_ERASER;

                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
                break;

            case R.id.btn_draw_capture:
                mState = DRAW_CAPTUER;
                // Clears the stroke flag so that a later close prompts only if new strokes are
                // drawn after this capture.
                PaintingView.getInstance(mContext).setDrawed(false);

                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
                // OnImageSaverClickListener must be set before a capture; the view it returns is
                // the one captured.
                mSnapshotView = mOnImageSaverClickListener.onClick(v);

                Bitmap bmp = snapshot(mSnapshotView);
                // snapshot returns null for a WPS status it does not handle, and nothing is then
                // saved.
                if (bmp == null) {
                    break;
                }
                int width = bmp.getWidth();
                int height = bmp.getHeight();

                Log.d(TAG, "width = " + width + " height = " + height + " bitmap = [bmp]");
                // addImage blocks this thread while three requests are already queued; mImageSaver
                // exists only after an edit click.
                addImage(v.getContext().getContentResolver(),
                        Storage.generateTitle(mContext), bmp, width, height);

                // Waits until the queue is empty, so the "saved" dialog appears only after the
                // file has been written, and not when the write failed.
                if (!mImageSaver.waitDone()) {
                    break;
                }
                mSaveDialog = mSaveBuilder.create();
                mSaveDialog.setMessage(mContext.getString(R.string.MSG_ID070));
                mSaveDialog.show();
                // The saved dialog closes after THREAD_WAIT_TIME (1000 ms) unless it was already
                // dismissed.
                mHandler.postDelayed(mySaveRunnable, THREAD_WAIT_TIME);
                break;

            case R.id.btn_draw_close:
                mCloseView = v;
                closeDrawTool(v);
                break;

            default:
                break;
        }
    }

    /**
     * Dismisses the saved dialog only if it is still showing, then drops the reference so a later
     * capture creates a new one.
     */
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

    /**
     * STOP, PAUSE_IMAGE and DISCONNECTED take saveView, PLAY_IMAGE takes saveSendingView, and any
     * other status yields null.
     */
    private Bitmap snapshot(View v) {
        Log.d(TAG, "snapshot()");
        Bitmap retval = null;
        WPSClient.STATUS status = mWpsClient.getStatus();
        VirtualFBImpl instance = VirtualFBImpl.getInstance();

        if (status == STOP || status == PAUSE_IMAGE || status == DISCONNECTED) {
            retval = instance.saveView(mContext, v);
        } else if (status == PLAY_IMAGE) {
            retval = instance.saveSendingView(mContext, v);
        } else {
            // do nothing
        }

        return retval;
    }

    private void addImage(ContentResolver resolver, String title, Bitmap bmp, int width, int height) {
        mImageSaver.addImage(resolver, title, bmp, width, height);
    }

    private ImageSaver mImageSaver;

    /**
     * One pending write: the target resolver, a title from Storage.generateTitle, and the bitmap
     * with its size.
     */
    private static class SaveRequest {
        ContentResolver resolver;
        String title;
        Bitmap data;
        int width;
        int height;
    }

    public interface OnExitDialogPositiveListener {
        void onPressExitPositiveDialog(DialogInterface dialog, int which);
    }

    public interface onExitDialogNegativeListener {
        void onPressExitNegativeDialog(DialogInterface dialog, int which);
    }

    /**
     * Returns the view whose contents a capture should save.
     */
    public interface OnImageSaverClickListener {
        View onClick(View v);
    }

    /**
     * A single consumer thread writes the queued requests in FIFO order. The UI thread adds
     * requests and waits; all queue, stop and failure state is guarded by this object's monitor.
     */
    public class ImageSaver extends Thread {
        /**
         * addImage waits while this many requests are pending, so at most three bitmaps are held
         * in memory.
         */
        private static final int QUEUE_LIMIT = 3;
        private ArrayList<SaveRequest> mQueue;
        private boolean mStop;
        /**
         * Set when a write leaves the uri null; waitDone reports it and clears it.
         */
        private boolean mFailed;

        public ImageSaver() {
            mQueue = new ArrayList<SaveRequest>();
            start();
        }

        public void addImage(ContentResolver resolver, String title, Bitmap bmp, int width, int height) {
            SaveRequest request = new SaveRequest();

            request.resolver = resolver;
            request.title = title;
            request.data = bmp;
            request.width = width;
            request.height = height;

            synchronized (this) {
                // An interrupt is ignored, and the loop checks the size again.
                while (mQueue.size() >= QUEUE_LIMIT) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        // ignore.
                    }
                }
                mQueue.add(request);
                notifyAll();    // Tell saver thread there is new request.
            }
        }

        /**
         * The loop reads the head of the queue without removing it, so waitDone sees a non-empty
         * queue until the file is written. The write happens outside the lock so that addImage can
         * still queue new requests.
         */
        public void run() {
            Log.d(TAG, "Thread = " + Thread.currentThread().getName());
            while (true) {
                SaveRequest request;
                synchronized (this) {
                    if (mQueue.isEmpty()) {
                        // Wakes waitDone and finish once all work is done; mStop is checked only
                        // here, so pending requests are always written before the thread ends.
                        notifyAll();    // notify main thread in waitDone
                        if (mStop) {
                            break;
                        }

                        try {
                            wait();
                        } catch (InterruptedException ex) {
                            // ignore.
                        }
                        continue;
                    }
                    request = mQueue.get(0);
                }

                Uri uri = null;
                try {
                    // A failure is recorded only if the uri stays null; if Storage.addImage
                    // returns a uri and the broadcast then throws, the save still counts as done.
                    uri = Storage.addImage(request.resolver, request.title, request.data, request.width, request.height);
                    UIUtils.broadcastNewPicture(mContext, uri);
                } catch (Exception e) {
                    Log.e("AWSENDER", "ViewerFragment savePlayingViewer " + e);
                }

                synchronized (this) {
                    if (uri == null) {
                        mFailed = true;
                    }
                    mQueue.remove(0);
                    // The head is removed only after its write, which keeps the order and lets a
                    // blocked addImage go on.
                    notifyAll(); // the main thread may wait in addImage
                }
            }
        }

        /**
         * Returns once the queue is empty; false when a write failed since the last call. Wakeups
         * come from run(), which calls notifyAll after each removal and when it finds the queue
         * empty.
         */
        public boolean waitDone() {
            synchronized (this) {
                while (!mQueue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        // ignore.
                    }
                }
                boolean saved = !mFailed;
                mFailed = false;
                return saved;
            }
        }

        /**
         * Drains the queue, sets mStop, and wakes the worker so it leaves run at its next
         * empty-queue check. join then blocks the caller until the thread ends; an interrupt
         * during join is ignored.
         */
        public void finish() {
            waitDone();
            synchronized (this) {
                mStop = true;
                notifyAll();
            }

            try {
                join();
            } catch (InterruptedException ex) {
                // ignore.
            }
        }
    }

}
