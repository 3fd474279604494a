/*
 * Stand-in for the pull-to-refresh library (not served by any registry): only the members the app
 * calls, written from its callers.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A layout whose pullable children, once scrolled to their top, follow a downward drag. Letting
 * go after a pull of a third of the layout's height starts a refresh: the listener is told once,
 * and no new refresh starts until setRefreshComplete().
 */
public class PullToRefreshLayout extends FrameLayout {
    private boolean mAllChildrenArePullable;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private final int mTouchSlop;
    private float mDownY;
    private View mPulled;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setup(boolean allChildrenArePullable, OnRefreshListener listener) {
        mAllChildrenArePullable = allChildrenArePullable;
        mListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void setRefreshComplete() {
        mRefreshing = false;
    }

    /** The pullable child under y that is already at its top, or null. */
    private View pullableChildAt(float x, float y) {
        if (!mAllChildrenArePullable) {
            return null;
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom() && !child.canScrollVertically(-1)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulled = mRefreshing ? null : pullableChildAt(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                return mPulled != null && ev.getY() - mDownY > mTouchSlop;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPulled == null) {
            return super.onTouchEvent(ev);
        }
        float pull = Math.max(0, ev.getY() - mDownY);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mPulled.setTranslationY(pull / 2);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPulled.setTranslationY(0);
                View pulled = mPulled;
                mPulled = null;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && pull > getHeight() / 3f) {
                    mRefreshing = true;
                    if (mListener != null) {
                        mListener.onRefreshStarted(pulled);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }
}
