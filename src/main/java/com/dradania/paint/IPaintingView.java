/*
 * Declares the callback interfaces PaintingView uses to report touch down and up, and multi-finger
 * scrolling, to listeners.
 */
package com.dradania.paint;

public interface IPaintingView {

    public interface OnTouchDownOrUpListener {
        public boolean onTouchDown();

        public boolean onTouchUp();
    }

    public interface OnPaintingViewScrollListener {
        public boolean onScroll(float startScroll, float currentScroll);

        public void onDown();

        public void onTouchUp();

        public void onTouchPointerDown();

        public void onTouchPointerUp();
    }
}
