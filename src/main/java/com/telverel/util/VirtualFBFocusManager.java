/*
 * Drives autofocus for the camera held in VirtualFBSurfaceView's static fields and tracks its
 * progress in mFocusState. doFocus starts or cancels autofocus on key down or key up. autoFocus
 * marks the state FOCUSING and hands an AutoFocusCallback to the camera, and that callback records
 * how long focusing took and moves the state to success or failure. Each state change is mirrored
 * to an optional FocusRectangle through updateFocusIndicator, while ZoomListener copies zoom
 * changes into the shared parameters and restarts smooth zoom until the target is reached.
 */
package com.telverel.util;

import android.content.Context;
import android.hardware.Camera;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class VirtualFBFocusManager {
    private static final String TAG = "VirtualFBFocusManager";
    private Camera mCameraDevice;

    /**
     * updateFocusIndicator maps FOCUSING and FOCUSING_SNAP_ON_FINISH to the start indicator,
     * success and fail to their own indicators, and anything else to a cleared view.
     */
    private static final int FOCUS_NOT_STARTED = 0;
    private static final int FOCUSING = 1;
    private static final int FOCUSING_SNAP_ON_FINISH = 2;
    private static final int FOCUS_SUCCESS = 3;
    private static final int FOCUS_FAIL = 4;
    private long mFocusStartTime;
    private long mFocusCallbackTime;
    /**
     * Milliseconds between the autoFocus call and its callback; public so callers can read the
     * last measurement.
     */
    public long mAutoFocusTime;
    private int mFocusState = FOCUS_NOT_STARTED;
    private ToneGenerator mFocusToneGenerator;
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private int mZoomValue;  // The current zoom value.
    /**
     * Zoom value that ZoomListener keeps driving the smooth zoom towards; package-private so other
     * code in the package can set it.
     */
    int mTargetZoomValue;

    private FocusRectangle mFocusRectangle;

    private String mSceneMode;
    private String mFocusMode;
    
    private static final int IDLE = 1;
    private static final int SNAPSHOT_IN_PROGRESS = 2;
    private int mStatus = IDLE;
    
    private static final int ZOOM_STOPPED = 0;
    private static final int ZOOM_START = 1;
    private static final int ZOOM_STOPPING = 2;

    /**
     * ZOOM_START and ZOOM_STOPPING both count as a zoom in progress for ZoomListener; only
     * ZOOM_STOPPED makes it ignore a stop event.
     */
    private int mZoomState = ZOOM_STOPPED;
    
    private static final boolean SWITCH_CAMERA = true;
    private static final boolean SWITCH_VIDEO = false;

    private void updateFocusIndicator() {
        // Does nothing until a rectangle view is attached.
        if (mFocusRectangle != null) {
            if (mFocusState == FOCUSING || mFocusState == FOCUSING_SNAP_ON_FINISH) {
                mFocusRectangle.showStart();
            } else if (mFocusState == FOCUS_SUCCESS) {
                mFocusRectangle.showSuccess();
            } else if (mFocusState == FOCUS_FAIL) {
                mFocusRectangle.showFail();
            } else {
                mFocusRectangle.clear();
            }
        }
    }

    public void doFocus(boolean pressed) {
        // The focus mode is read fresh from the camera on every call.
        mFocusMode = VirtualFBSurfaceView.mCameraDevice.getParameters().getFocusMode();
        // Infinity, fixed and extended-depth-of-field modes cannot autofocus, so key presses are
        // ignored in them.
        if (!mFocusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY)
                && !mFocusMode.equals(Camera.Parameters.FOCUS_MODE_FIXED)
                && !mFocusMode.equals(Camera.Parameters.FOCUS_MODE_EDOF)) {
            if (pressed) {  // Focus key down.
                autoFocus();
            } else {  // Focus key up.
                cancelAutoFocus();
            }
        }
    }
    
    public void autoFocus() {
        Log.v(TAG, "Start autofocus.");
        // Start time for measuring mAutoFocusTime in the callback.
        mFocusStartTime = System.currentTimeMillis();
        mFocusState = FOCUSING;
        updateFocusIndicator();
        VirtualFBSurfaceView.mCameraDevice.autoFocus(mAutoFocusCallback);
    }
    
    /**
     * The camera-side cancel runs only when no snapshot is in progress and a focus has started or
     * finished.
     */
    public void cancelAutoFocus() {
        Log.d(TAG,"focus state: " + mFocusState + " status" + mStatus);
        // Cancel autofocus.
        if (mStatus != SNAPSHOT_IN_PROGRESS
                && (mFocusState == FOCUSING
                    || mFocusState == FOCUS_SUCCESS
                    || mFocusState == FOCUS_FAIL)) {
            Log.v(TAG, "Cancel autofocus.");
            Log.v(TAG, "focal length." + VirtualFBSurfaceView.mParameters.getFocalLength());

            VirtualFBSurfaceView.mCameraDevice.cancelAutoFocus();
        }
        if (mFocusState != SNAPSHOT_IN_PROGRESS) {
            clearFocusState();
        }
        Log.d(TAG, "focus mode" + VirtualFBSurfaceView.mCameraDevice.getParameters().getFocusMode());
    }

    private void clearFocusState() {
        mFocusState = FOCUS_NOT_STARTED;
        updateFocusIndicator();
    }
    
    final class ZoomListener implements Camera.OnZoomChangeListener {
        public void onZoomChange(
                int value, boolean stopped, android.hardware.Camera camera) {
            Log.v(TAG, "Zoom changed: value=" + value + ". stopped="
                    + stopped);
            // Every change, intermediate or final, is copied into the shared parameters object.
            mZoomValue = value;
            
            VirtualFBSurfaceView.mParameters.setZoom(value);

            // We only care about the final value.
            if (stopped && mZoomState != ZOOM_STOPPED) {
                // Example: with a target of 10, a smooth zoom that stops at 7 is restarted toward
                // 10 and stays ZOOM_START; a stop at 10 ends it.
                if (value != mTargetZoomValue) {
                    mCameraDevice.startSmoothZoom(mTargetZoomValue);
                    mZoomState = ZOOM_START;
                } else {
                    mZoomState = ZOOM_STOPPED;
                }
            }
        }
    }

    private final class AutoFocusCallback
            implements android.hardware.Camera.AutoFocusCallback {
        public void onAutoFocus(
                boolean focused, android.hardware.Camera camera) {
            // Elapsed time is measured from the mFocusStartTime set in autoFocus.
            mFocusCallbackTime = System.currentTimeMillis();
            mAutoFocusTime = mFocusCallbackTime - mFocusStartTime;
            Log.v(TAG, "mAutoFocusTime = " + mAutoFocusTime + "ms");
            // In FOCUSING_SNAP_ON_FINISH the result is recorded without a tone. In FOCUSING a beep
            // plays first if a tone generator is set. In FOCUS_NOT_STARTED the state is left as it
            // is, but the indicator is still refreshed.
            if (mFocusState == FOCUSING_SNAP_ON_FINISH) {
                if (focused) {
                    mFocusState = FOCUS_SUCCESS;
                } else {
                    mFocusState = FOCUS_FAIL;
                }
            } else if (mFocusState == FOCUSING) {
                // Play the focus tone.
                ToneGenerator tg = mFocusToneGenerator;
                if (tg != null) {
                    tg.startTone(ToneGenerator.TONE_PROP_BEEP2);
                }
                if (focused) {
                    mFocusState = FOCUS_SUCCESS;
                } else {
                    mFocusState = FOCUS_FAIL;
                }
            } else if (mFocusState == FOCUS_NOT_STARTED) {
                // Nothing to do.
            }
            updateFocusIndicator();
            Log.d(TAG,"focus state: " + mFocusState + " status" + mStatus);
        }
    }

    /**
     * Inner view that shows the focus result; being non-static, it holds a reference to its
     * manager.
     */
    class FocusRectangle extends View {
        @SuppressWarnings("unused")
        private static final String TAG = "FocusRectangle";

        public FocusRectangle(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Shows the given drawable resource as the view's background.
         */
        private void setDrawable(int resid) {
            setBackgroundDrawable(getResources().getDrawable(resid));
        }

        public void showStart() {
        }

        public void showSuccess() {
        }

        public void showFail() {
        }

        public void clear() {
            // Removing the background hides whatever indicator was shown.
            setBackgroundDrawable(null);
        }
    }
}
