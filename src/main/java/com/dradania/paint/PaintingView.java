/*
 * A transparent drawing view that records finger strokes into an off-screen bitmap and copies that
 * bitmap to the screen in onDraw. getInstance builds the view with zero sizes, which creates no
 * bitmap, so setBitmap must supply one, together with the canvas strokes are drawn on, before the
 * view is drawn or touched. A single finger builds a smoothed path through touch_start, touch_move
 * and touch_up, and each step draws it into mCanvas. Two or more fingers moving are passed to the
 * scroll listener instead. Colour, alpha, width and eraser calls all change the shared mPaint, so
 * they apply to what is drawn afterwards.
 */
package com.dradania.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telverel.wifidocutil.PaletteConfig;

public class PaintingView extends View implements IPaintingView {
    /**
     * The cached instance that getInstance returns or replaces.
     */
    private static PaintingView mPaintingView = null;
    public Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint mPaint;

    public OnTouchDownOrUpListener mTouchDownOrUpListener = null;
    public OnPaintingViewScrollListener mPaintingViewScrollListener = null;
    /**
     * The current pen colour, opaque red at first; changePenColor overwrites all four, and
     * setAlpha reuses only the RGB part.
     */
    private int ARGB_A = 255;
    private int ARGB_R = 255;
    private int ARGB_G = 0;
    private int ARGB_B = 0;

    /**
     * Widths chosen by changeStrokeWidth for arguments 1 to 4.
     */
    private float strokeWidth_num_1 = 6.0f;
    private float strokeWidth_num_2 = 15.0f;
    private float strokeWidth_num_3 = 30.0f;
    private float strokeWidth_num_4 = 44.0f;

    private float strokeWidth = strokeWidth_num_1;

    /**
     * When true, each ACTION_DOWN erases the whole bitmap first, so only the latest stroke stays
     * visible.
     */
    private boolean onePenMode = false;

    int mFingerCount = 0;
    /**
     * Set true by any single-finger move and cleared by clearColor; callers can also set it
     * through setDrawed.
     */
    boolean mIsDrawed = false;

    /**
     * mFinger1X holds the x reported at ACTION_POINTER_DOWN and is passed to onScroll as the start
     * position.
     */
    float mFinger1X = 0;
    float mFinger2X = 0;

    /**
     * The last accepted point of the current stroke, used as the control point of the next curve
     * segment.
     */
    private float mX, mY;
    /**
     * Minimum movement in pixels along either axis before a move adds a segment.
     */
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * The first caller's context creates the single instance; a call with a different context
     * replaces it with a new instance bound to that context.
     */
    public static PaintingView getInstance(Context context) {
        // Contexts are compared by reference, so only the identical object reuses the cached view.
        if (mPaintingView == null || mPaintingView.getContext() != context) {
            mPaintingView = new PaintingView(context);
        }

        return mPaintingView;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // The bitmap must be mutable for Canvas to wrap it; everything later drawn on mCanvas
        // lands in mBitmap, and the CLEAR fill empties it to fully transparent.
        mCanvas = new Canvas(mBitmap);

        // 清除
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    /**
     * The bitmap is recycled but the reference is kept; clearColor checks isRecycled before
     * touching it.
     */
    public void recycleBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    private PaintingView(Context context) {
        this(context, 0, 0);
    }

    private PaintingView(Context context, int screen_W_size, int screen_H_size) {
        super(context);

        // 背景を透明に設定
        this.setBackgroundColor(Color.TRANSPARENT);

        // A bitmap is made only when both sizes are non-zero; the path from getInstance passes 0
        // and 0, so mBitmap stays null until setBitmap.
        if (screen_W_size * screen_H_size != 0) {
            mBitmap = Bitmap.createBitmap(screen_W_size, screen_H_size, Bitmap.Config.ARGB_4444);
        }

        init();
    }

    private void init() {

        setFocusable(true);
        setFocusableInTouchMode(true);

        mPath = new Path();
        // DITHER_FLAG applies when onDraw copies the bitmap to the screen.
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        mPaint = new Paint();

        mPaint.setAntiAlias(true); //设定是否使用抗锯齿功能,会消耗较大资源,绘制图形速度会变慢.

        mPaint.setDither(true); //设定是否使用图像抖动处理,会使绘制出来的图片颜色更加平滑和饱满,更加清晰
        mPaint.setARGB(ARGB_A, ARGB_R, ARGB_G, ARGB_B);

        mPaint.setStyle(Paint.Style.STROKE); //border

        mPaint.setStrokeJoin(Paint.Join.ROUND); // 设置绘制时各图形的结合方式，如平滑效果等

        //ROUND (结合处为圆弧)
        //BEVEL (结合处为直线)
        //MITER (结合处为尖角) 默认

        mPaint.setStrokeCap(Paint.Cap.ROUND); //当画笔样式为STROKE或FILL_OR_STROKE时，设置笔刷的图形样式，如圆形样式 Cap.ROUND,或方形样式 Cap.SQUARE

        //BUTT 无线帽
        //ROUND 圆形线帽
        //SQAURE 方形线帽

        mPaint.setStrokeWidth(strokeWidth);
    }

    public void setOnTouchDownUpListener(OnTouchDownOrUpListener listener) {
        this.mTouchDownOrUpListener = listener;
    }

    public void setPaintViewOnScrollListener(OnPaintingViewScrollListener listener) {
        this.mPaintingViewScrollListener = listener;
    }

    // clear all
    public void clearColor() {
        // A null or recycled bitmap is skipped, but mIsDrawed is still reset.
        if (null != mBitmap && !mBitmap.isRecycled()) {
            mBitmap.eraseColor(Color.TRANSPARENT);
            invalidate();
            System.gc();
        }
        mIsDrawed = false;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.i("MyPaintingView", "onSizeChanged");
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        // mBitmap must be non-null here, since the whole bitmap is copied at the origin on each
        // redraw.
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
    }

    /**
     * Starts a new stroke from an empty path; drawing a path that has only a moveTo leaves nothing
     * visible.
     */
    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);//每次down的时候x,y没有改变事不画的
        mX = x;
        mY = y;
        mCanvas.drawPath(mPath, mPaint);
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        // Smaller moves are dropped without updating mX and mY, so they add up until one axis
        // reaches 4; e.g. from (100,100), (102,103) is ignored and (110,104) adds a curve with
        // control (100,100) ending at the midpoint (105,102).
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);//贝塞尔方式来实现画线

            mX = x;
            mY = y;
        }
        // Set even when no segment was added.
        mIsDrawed = true;
        // The whole path from the stroke start is drawn again on every move, over what earlier
        // moves drew.
        mCanvas.drawPath(mPath, mPaint);
    }

    private void touch_up() {
        // Closes the stroke at the last accepted point, then resets the path so the next stroke
        // starts empty.
        mPath.lineTo(mX, mY);

        mCanvas.drawPath(mPath, mPaint);

        mPath.reset();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();//屏幕坐标
        float y = event.getY();
        mFingerCount = event.getPointerCount();

        // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
        // whichever finger changed.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (mTouchDownOrUpListener != null) {
                    mTouchDownOrUpListener.onTouchDown();
                }
                // The erase happens before touch_start, so the new stroke is drawn onto an empty
                // bitmap.
                if (onePenMode) {
                    mBitmap.eraseColor(Color.TRANSPARENT);
                    invalidate();
                }
                if (event.getPointerCount() == 1) {
                    touch_start(x, y);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    touch_move(x, y);
                    invalidate();
                }
                // スクロール
                else {
                    if (mPaintingViewScrollListener != null) {
                        mPaintingViewScrollListener.onScroll(mFinger1X, x);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel is treated like up: the pending path is committed and both listeners are told
            // the touch ended.
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                mFingerCount = 0;

                if (mTouchDownOrUpListener != null) {
                    mTouchDownOrUpListener.onTouchUp();
                }

                if (mPaintingViewScrollListener != null) {
                    mPaintingViewScrollListener.onTouchUp();
                }
                mFinger1X = 0;
                mFinger2X = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // 多点触摸
                Log.w("clint", "pointer down");
                // getX() with no index returns pointer 0's x, the first finger, not the one that
                // just went down.
                mFinger1X = event.getX();

                if (mPaintingViewScrollListener != null) {
                    mPaintingViewScrollListener.onTouchPointerDown();
                }

                break;
            case MotionEvent.ACTION_POINTER_UP: // 多点触摸结束
                if (mPaintingViewScrollListener != null) {
                    mPaintingViewScrollListener.onTouchPointerUp();
                }
                break;
        }
        // Returning true for every event keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * An unmatched number keeps the previous ARGB values, but they are still applied. Because the
     * stored alpha is reapplied, any earlier setAlpha(true) is undone; yellow, magenta and cyan
     * use alpha 128.
     */
    public void changePenColor(int colorNum) {
        if (colorNum == PaletteConfig.COLOR_BLUE_NUM) {
            ARGB_A = 255;
            ARGB_R = 0;
            ARGB_G = 0;
            ARGB_B = 255;
        } else if (colorNum == PaletteConfig.COLOR_GRAY_NUM) {
            ARGB_A = 255;
            ARGB_R = 125;
            ARGB_G = 125;
            ARGB_B = 125;
        } else if (colorNum == PaletteConfig.COLOR_RED_NUM) {
            ARGB_A = 255;
            ARGB_R = 255;
            ARGB_G = 0;
            ARGB_B = 0;
        } else if (colorNum == PaletteConfig.COLOR_WHITE_NUM) {
            ARGB_A = 255;
            ARGB_R = 255;
            ARGB_G = 255;
            ARGB_B = 255;
        } else if (colorNum == PaletteConfig.COLOR_BLACK_NUM) {
            ARGB_A = 255;
            ARGB_R = 0;
            ARGB_G = 0;
            ARGB_B = 0;
        } else if (colorNum == PaletteConfig.COLOR_INDIGO_NUM) {
            ARGB_A = 255;
            ARGB_R = 0;
            ARGB_G = 102;
            ARGB_B = 204;
        } else if (colorNum == PaletteConfig.COLOR_GREEN_NUM) {
            ARGB_A = 255;
            ARGB_R = 0;
            ARGB_G = 255;
            ARGB_B = 0;
        } else if (colorNum == PaletteConfig.COLOR_YELLOW_NUM) {
            ARGB_A = 128;
            ARGB_R = 255;
            ARGB_G = 255;
            ARGB_B = 0;
        } else if (colorNum == PaletteConfig.COLOR_MAGENTA_NUM) {
            ARGB_A = 128;
            ARGB_R = 255;
            ARGB_G = 0;
            ARGB_B = 255;
        } else if (colorNum == PaletteConfig.COLOR_ORANGE_NUM) {
            ARGB_A = 255;
            ARGB_R = 255;
            ARGB_G = 102;
            ARGB_B = 0;
        } else if (colorNum == PaletteConfig.COLOR_RED_NUM) {
            ARGB_A = 255;
            ARGB_R = 255;
            ARGB_G = 0;
            ARGB_B = 0;
        } else if (colorNum == PaletteConfig.COLOR_CYAN_NUM) {
            ARGB_A = 128;
            ARGB_R = 0;
            ARGB_G = 255;
            ARGB_B = 255;
        }

        mPaint.setARGB(ARGB_A, ARGB_R, ARGB_G, ARGB_B);
    }

    /**
     * ARGB_A is not updated, so the next changePenColor restores the palette alpha.
     */
    public void setAlpha(boolean isAlpha) {
        if (isAlpha) {
            mPaint.setARGB(128, ARGB_R, ARGB_G, ARGB_B);
        } else {
            mPaint.setARGB(255, ARGB_R, ARGB_G, ARGB_B);
        }
    }

    public void eraserAll() {
        clearColor();
    }

    public void eraser() {
        // With CLEAR, strokes wipe bitmap pixels to transparent instead of painting; the mode
        // stays until pencil() is called.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void pencil() {
        // SRC replaces the destination pixels with the pen colour, alpha included, rather than
        // blending, so a 128-alpha pen leaves half-transparent pixels.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void setOnePenMode(boolean isOnePenMode) {
        this.onePenMode = isOnePenMode;
    }

    public void setDrawed(boolean drawed) {
        mIsDrawed = drawed;
    }

    public boolean isDrawed() {
        return mIsDrawed;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Values outside 1 to 4 keep the current width but still reapply it to mPaint.
     */
    public void changeStrokeWidth(int num) {
        switch (num) {
            case 1:
                strokeWidth = strokeWidth_num_1;
                break;
            case 2:
                strokeWidth = strokeWidth_num_2;
                break;
            case 3:
                strokeWidth = strokeWidth_num_3;
                break;
            case 4:
                strokeWidth = strokeWidth_num_4;
                break;
            default:
                break;
        }
        Log.i("myPaintView", "strokeWidth = " + strokeWidth);
        mPaint.setStrokeWidth(strokeWidth);
    }
}
