/*
 * Shows receiver frames on a SurfaceView and lets the user pan and pinch-zoom them. A producer
 * hands frames in through putBitmapQueue. doDraw, which is used by the RenderThread that
 * startRenderThread creates, blocks on that queue and passes the newest bitmap, zoomMatrix and
 * paint to an OnDrawBitmapListener that does the real drawing. Touch gestures change zoomMatrix
 * and interrupt the render thread, so the current frame is redrawn without waiting for a new one.
 * canvasMatrix maps the canvas size given to setCanvasSize onto the view's pixel size.
 */
package com.telverel.receiverview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telverel.receiverutil.BitmapHolder;
import com.telverel.receiverutil.Define;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PinchSurfaceView extends SurfaceView implements ScaleGestureDetector.OnScaleGestureListener, SurfaceHolder.Callback, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{

	final int WHAT_CLOSE_RENDER_THREAD = 0;
	final int WHAT_OPEN_RENDER_THREAD = 1;
	
	protected static final int NONE = 0;
	protected static final int DRAG = 1;
	protected static final int ZOOM = 2;
	protected static final int MOUSEMOVE = 3;
	protected static final int WHEEL = 4;
	/**
	 * onDown sets DRAG when zoomed past 1, and onScale sets ZOOM. Touch up and pointer up reset
	 * the mode to NONE. onScroll pans only in DRAG.
	 */
	protected int mode = NONE;

	
	private Matrix savedMatrix = new Matrix();
	/**
	 * Scratch copy of zoomMatrix values shared by the touch callbacks. onTouchEvent refreshes it
	 * before the detectors run, so onDown and onScale read the values from the current event.
	 */
	private float matrixValue[] = new float[9];
	/**
	 * Pan and zoom in canvas units, passed to the listener. It also serves as the lock between
	 * drawing and onScroll's update.
	 */
	private Matrix zoomMatrix = new Matrix();
	private Matrix matrix = new Matrix();
	
	// drag用的變數
	protected float desX = 0;
	protected float desY = 0;
	
	/**
	 * onTouchEvent sets this to zoomMatrix's X scale, but within onScale it holds the per-event
	 * scale factor instead.
	 */
	protected float scale = 1.5f;
	private PointF start = new PointF(); 
	
	private GestureDetector gestureScanner;
	// Zoom
	private ScaleGestureDetector scaleGestureScanner;
	// 放大縮小的上下限
	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 5f;
	Bitmap bitmap = null;
	protected int canvasW = 0;
	protected int canvasH = 0;
	protected Bitmap mCanvasBitmap = null;
	private boolean mPinchMode = true;
	private boolean mTouchMode = true;
	protected boolean isEnableRemoteControl = true;
	private int mDrawingStatus = DRAW_STATUS_WAIT;
	public static final int DRAW_STATUS_WAIT = 0;
	public static final int DRAW_STATUS_DRAWING = 1;
	public static final int DRAW_STATUS_CLOSED = 2;
	private boolean mDebug = false;
	final int FILE_QUEUE_SIZE = 2; 
	/**
	 * Capacity 2, but putBitmapQueue empties the queue first, so normally only the newest frame
	 * waits.
	 */
	private BlockingQueue<BitmapHolder> mBitmapQueue = new ArrayBlockingQueue<BitmapHolder>(FILE_QUEUE_SIZE);
	boolean mIsDrawOK = false;
	private OnDrawBitmapListener mOnDrawBitmapListener = null;
	/**
	 * Holder of the bitmap on screen. It is marked unavailable while shown and marked available
	 * again only once the next holder replaces it.
	 */
	BitmapHolder mHolder = null;
	/**
	 * Clearing first drops any frame that was not drawn yet and marks it available, so a slow
	 * drawer skips to the newest frame instead of falling behind.
	 */
	public void putBitmapQueue(BitmapHolder bh) throws InterruptedException{
		clearBitmapQueue();
		mBitmapQueue.put(bh);
	}
	
	/**
	 * The interrupt wakes a doDraw blocked in take(); its InterruptedException branch then redraws
	 * the current bitmap with the latest zoomMatrix.
	 */
	public void notifyBitmapQueue(){
		if(mRenderThread != null){
			mRenderThread.interrupt();
		}
	}
		
	public void setCanvasBitmap(Bitmap bm){
		mCanvasBitmap  = bm;
	}
	
	public void setDebug(boolean isdebug){
		mDebug = isdebug;
	}
	
	public void setOnDrawBitampListener(OnDrawBitmapListener odbl){
		mOnDrawBitmapListener = odbl;
	}
	
	public void disableTouch(){
		setFocusable(false);
		setFocusableInTouchMode(false);
		setClickable(false);
		setLongClickable(false);	
		mTouchMode = false;
	}
	
	public void enableTouch(){
		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
		setLongClickable(true);
		mTouchMode = true;
	}
	
	public void disableRemoteControl(){
		isEnableRemoteControl = false;
	}
	
	public void enableRemoteControl(){
		isEnableRemoteControl = true;
	}
	
	public void disablePinchMode(){
		mPinchMode = false;
	}
	
	public void enablePinchMode(){
		mPinchMode = true;
	}
	
	public void displayServiceStandbyScreen(Canvas canvas){
		
	}
	
	private float deltaX = 0;
	private float deltaY = 0;
	
	private float initPosX = 0;
	private float initPosY = 0;
	
	/**
	 * Draws one frame. It takes a new holder when nothing has been drawn yet or a frame is
	 * waiting; otherwise it redraws mCanvasBitmap.
	 */
	public void doDraw(Canvas canvas){
		System.currentTimeMillis();
		try{
			// Applies the canvas-to-view scale from setCanvasSize before the listener draws.
			canvas.setMatrix(canvasMatrix);
					
			if(mCanvasBitmap == null || mBitmapQueue.size() > 0){
				mDrawingStatus = DRAW_STATUS_WAIT;
				// Blocks until a frame arrives or notifyBitmapQueue interrupts the thread.
				BitmapHolder nextHolder = mBitmapQueue.take();
				// The old holder is released only after the next one is in hand, so the bitmap
				// still on screen is never given back early.
				if(mHolder != null){
					mHolder.setAvailable(true);
				}
				mHolder = nextHolder;
				mHolder.setAvailable(false);
			}		
			long drawBitmapTime = System.currentTimeMillis();
			
			mDrawingStatus = DRAW_STATUS_DRAWING;
			
			if(mHolder != null){
				mCanvasBitmap  = mHolder.getBitmap();

				if(mOnDrawBitmapListener!=null){
					// Locking zoomMatrix keeps onScroll from replacing it while the listener reads
					// it.
					synchronized(zoomMatrix){
						mOnDrawBitmapListener.onDrawBitmap(canvas ,mCanvasBitmap ,zoomMatrix, mPaint);
					}
				}

			}
			else{				
				if(mOnDrawBitmapListener!=null){
					synchronized(zoomMatrix){
						mOnDrawBitmapListener.onDrawBitmap(canvas ,mCanvasBitmap ,zoomMatrix, mPaint);
					}
				}
			}

			if(mDebug){
				Log.i(Define.szLog, "PinchSurfaceView::DrawBitmap size = " + mCanvasBitmap.getWidth() + "*" + mCanvasBitmap.getHeight() + " Time = " + (System.currentTimeMillis() - drawBitmapTime));			
			}
		}catch(InterruptedException e){			
			mDrawingStatus = DRAW_STATUS_DRAWING;
			if(mOnDrawBitmapListener!=null){
				synchronized(zoomMatrix){
					mOnDrawBitmapListener.onDrawBitmap(canvas ,mCanvasBitmap ,zoomMatrix, mPaint);
				}
			}
			return;				
		}catch(Exception e){		
			e.printStackTrace();
			return;	
		}finally{
			// Runs on every exit, so DRAWING can only be seen while the call is running.
			mDrawingStatus = DRAW_STATUS_CLOSED;
		}
	}
	
	/**
	 * Refreshes the zoom snapshot, feeds both gesture detectors, and on release snaps the
	 * translation back inside the zoomed canvas.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		// With touch disabled, the detectors and snapping are skipped completely.
		if(!mTouchMode){
			return super.onTouchEvent(event);
		}
		
		zoomMatrix.getValues(matrixValue);
		scale = matrixValue[Matrix.MSCALE_X];
		scaleW = canvasW * matrixValue[Matrix.MSCALE_X];
		scaleH = canvasH * matrixValue[Matrix.MSCALE_Y];
		// newX and newY are how far the zoomed canvas overhangs the view, so valid translations
		// are [-newX, 0] and [-newY, 0]. For example, canvasW 1920 at scale 2 gives scaleW 3840
		// and newX 1920.
		newX = scaleW - canvasW ; 
		newY = scaleH - canvasH ; 
		
		// The detectors run after the refresh above, so onDown, onScroll and onScale see this
		// event's matrix values.
		gestureScanner.onTouchEvent(event);
		scaleGestureScanner.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:

			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mode = NONE;
			// When zoomed out below 1, the view resets to scale 1 at initPosX/initPosY; nothing in
			// this class assigns those, so they stay 0.
			if(scale < 1)
			{
				matrixValue[Matrix.MTRANS_X] = initPosX;
				matrixValue[Matrix.MTRANS_Y] = initPosY;
				matrixValue[Matrix.MSCALE_X] = 1;
				matrixValue[Matrix.MSCALE_Y] = 1;
				zoomMatrix.setValues(matrixValue);
			}
			else if (matrixValue[Matrix.MTRANS_X]>0 && matrixValue[Matrix.MTRANS_Y] >0)
			{
				matrixValue[Matrix.MTRANS_X] = 0;
				matrixValue[Matrix.MTRANS_Y] = 0;
			}
			else if (matrixValue[Matrix.MTRANS_X]< -newX  && matrixValue[Matrix.MTRANS_Y] < -newY)
			{
				matrixValue[Matrix.MTRANS_X] = -newX;
				matrixValue[Matrix.MTRANS_Y] = -newY;
			}
			else if (matrixValue[Matrix.MTRANS_X] > 0 && matrixValue[Matrix.MTRANS_Y] <0 && matrixValue[Matrix.MTRANS_Y] > -newY)
			{
				matrixValue[Matrix.MTRANS_X] = 0; 
				matrixValue[Matrix.MTRANS_Y] = matrixValue[Matrix.MTRANS_Y]; 
			}
			else if (matrixValue[Matrix.MTRANS_X]<0 && matrixValue[Matrix.MTRANS_X] > -newX && matrixValue[Matrix.MTRANS_Y] > 0)
			{
				matrixValue[Matrix.MTRANS_X] = matrixValue[Matrix.MTRANS_X];
				matrixValue[Matrix.MTRANS_Y] = 0;
			}
			else if (matrixValue[Matrix.MTRANS_X]< -newX && matrixValue[Matrix.MTRANS_Y] < 0 && matrixValue[Matrix.MTRANS_Y] > -newY)
			{
				matrixValue[Matrix.MTRANS_X] = -newX;
				matrixValue[Matrix.MTRANS_Y] = matrixValue[Matrix.MTRANS_Y];
			}
			else if (matrixValue[Matrix.MTRANS_X]< -newX && matrixValue[Matrix.MTRANS_Y] > 0)
			{
				matrixValue[Matrix.MTRANS_X] = -newX;
				matrixValue[Matrix.MTRANS_Y] = 0; 
			}
			else if (matrixValue[Matrix.MTRANS_X]<0 && matrixValue[Matrix.MTRANS_X] > -newX && matrixValue[Matrix.MTRANS_Y] < -newY)
			{
				matrixValue[Matrix.MTRANS_X] = matrixValue[Matrix.MTRANS_X];
				matrixValue[Matrix.MTRANS_Y] = -newY;
			}
			else if (matrixValue[Matrix.MTRANS_X]>0 && matrixValue[Matrix.MTRANS_Y] < -newY)
			{
				matrixValue[Matrix.MTRANS_X] = 0;
				matrixValue[Matrix.MTRANS_Y] = -newY;
			}			
			// The branches above cover the four corners and four edges: any translation outside
			// [-newX, 0] or [-newY, 0] is moved to the nearest bound. For example, at newY 1080,
			// x=100 and y=-50 gives x=0 and y unchanged.
			zoomMatrix.setValues(matrixValue);
			break;
		
		case MotionEvent.ACTION_POINTER_DOWN: 
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
			Log.d(Define.szLog, "PinchSurfaceView::ACTION_POINTER_UP");
			// Lifting one finger of a pinch ends the zoom, so a later scroll only pans after a
			// fresh onDown.
			mode = NONE;
			break;
		}
		return super.onTouchEvent(event);
	}
	private Matrix canvasMatrix = new Matrix();
	private Paint mPaint = null;
	
	public PinchSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		gestureScanner = new GestureDetector(this);
		scaleGestureScanner = new ScaleGestureDetector(getContext(), this);
		getHolder().addCallback(this);

		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
		setLongClickable(true);	
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	    mPaint.setDither(true);
	    mPaint.setFilterBitmap(true);
	    
		// Before layout these return 0, so canvasW and canvasH stay 0 until setCanvasSize is
		// called.
		canvasW = getWidth();
		canvasH = getHeight();
		
	}
	
	private String touchTag = Define.szLog;
	
	public boolean onDoubleTap(MotionEvent e) {
		Log.d(touchTag, "PinchSurfaceView::onDoubleTap mode = " + mode);
		return false;
	}
	
	public boolean onDoubleTapEvent(MotionEvent e) {		
		return false;
	}
	
	public boolean onSingleTapConfirmed(MotionEvent e) {		
		return false;
	}
	private float downX = 0;
	private float downY = 0;
	private float newX=0, newY=0;

	/**
	 * Saves the matrix and translation at gesture start. onScroll applies its total offset from e1
	 * to this snapshot, not offsets from the previous step.
	 */
	public boolean onDown(MotionEvent e) {
		savedMatrix.set(zoomMatrix);
		downX = matrixValue[Matrix.MTRANS_X];
		downY = matrixValue[Matrix.MTRANS_Y];
		start.set(e.getX(),e.getY());
		preScale = scale;
		// Panning is allowed only when zoomed in; at scale 1 or below the mode stays as it was.
		if (scale>1)
		{	
			mode = DRAG;
		}
		return true;

	}
	
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	private float scaleW = 0;
	private float scaleH = 0;
	/**
	 * Pans by the finger's total movement, limited so the saved translation plus the delta stays
	 * within [-newX, 0] and [-newY, 0].
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Log.d(touchTag, "PinchSurfaceView::onScroll() mode = " + mode);
		// The movement is scaled by 3/5 of the zoom. At scale 2.5 the ratio is 1.5, so a 100 px
		// drag pans 150.
		float ratio = (scale/5) * 3;
		deltaX = (e2.getX() - e1.getX()) * ratio;
		deltaY = (e2.getY() - e1.getY()) * ratio;
		
		if(mode == DRAG ){
			Matrix dragMatrix = new Matrix(savedMatrix);
			
			// Panning is skipped when the scaled width or height equals the view's pixel size.
			if (scaleW != getWidth() && scaleH != getHeight())
			{
				// The delta is clamped only when it pushes further out. For example, downY -100,
				// newY 1080 and deltaY -1000 give -1100, so deltaY becomes -980 and the result is
				// -1080.
				if (downY + deltaY <= -newY)
				{
					if (deltaY < 0)
					{
						deltaY = -newY - downY;
					}
				}
				else if (downY + deltaY >= 0)
				{
					if (deltaY > 0)
					{
						deltaY = 0 - downY;
					}	
				}
				if (downX + deltaX <= -newX)
				{	
					if (deltaX < 0)
					{
						deltaX = -newX - downX;
					}
				}
				else if (downX + deltaX >= 0)
				{
					if(deltaX > 0)
					{
						deltaX = 0 - downX;
					}
				}				
				dragMatrix.postTranslate(deltaX, deltaY);
				synchronized(zoomMatrix){
					zoomMatrix.set(dragMatrix);
				}
				// Wakes the render thread so the pan shows without a new frame.
				notifyBitmapQueue();
			}		
		}
		return true;
	}
	private float preScale = 0;

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e)  {
		return false;
	}
	
	public Bitmap getBitmap(){
		return bitmap;
	}
	
	// 取得放大縮小的倍率值
	public float getCurrentScale(){
		// This overwrites the shared matrixValue array.
		zoomMatrix.getValues(matrixValue);
		Log.d(Define.szLog, "MOPPanel::getCurrentScale() return " + matrixValue[Matrix.MSCALE_X]);
		return matrixValue[Matrix.MSCALE_X];
	}
	public float getcurrentX(){
		zoomMatrix.getValues(matrixValue);
		return matrixValue[Matrix.MTRANS_X];
	}
	public float getcurrentY()
	{
		zoomMatrix.getValues(matrixValue);
		return matrixValue[Matrix.MTRANS_Y];
	}
	/**
	 * Returns the live matrix, so a caller that changes it changes the view's pan and zoom.
	 */
	public Matrix getZoomingMatrix(){
		return zoomMatrix;
	}
		
	public boolean isrReadyToDraw(){
		return mIsDrawOK;
	}
	
	public void setCanvasSize(int w, int h){
		// A zero size is only logged; the divisions below then give infinite or NaN scales.
		if(w*h == 0){
			Log.e(Define.szLog, "PinchSurfaceView::setCanvasSize Width or Height Error !!!!!");			
		}
		canvasW = w;
		canvasH = h;
		
		// Scales the canvas to the view. For example, a 1920x1200 canvas on a 1280x800 view gives
		// 0.667 on both axes.
		float scaleX = (float) getWidth() / w; 
		float scaleY = (float) getHeight() / h; 
		canvasMatrix.setTranslate(0, 0);
		canvasMatrix.setScale(scaleX, scaleY);
		notifyBitmapQueue();	
		Log.i(Define.szLog, "PinchSurfaceView::setCanvasSize w = " + w + " h = " + h + " displayW = " + getWidth() + " displayH = " + getHeight() +  " set scale x = " + scaleX + " y = " + scaleY); 	
	}

	// 0代表初始值, 1代表DRAWING, 2代表Runnable結束
	public int getDrawingStatus(){
		return mDrawingStatus;
	}

	/**
	 * Stops the render loop, releases queued holders, then interrupts and joins. The loop repeats
	 * only if this thread is interrupted while joining; a 2 s timeout ends it. It is synchronized
	 * with startRenderThread.
	 */
	public synchronized void closeRenderThread(){
		Log.i(Define.szLog, "PinchSurfaceView::closeRenderThread START " + this);
		if(mRenderThread != null){
			mRenderThread.setRunning(false);
			
	        clearBitmapQueue();
	        boolean retry = true;
	        while (retry) {
	        	notifyBitmapQueue();	        	
	            try {
	            	Log.i(Define.szLog, "PinchSurfaceView closeRenderThread name = " + mRenderThread.getName());
	                mRenderThread.join(2000);
	                retry = false;
	            } catch (InterruptedException e) {
	                // we will try it again and again...
	            }finally{	            	
					mDrawingStatus = DRAW_STATUS_CLOSED;
	            }
	        }
	        
			Log.d(Define.szLog, "MOPPanel::closeRenderThread END " + this);
		}else{
			Log.w(Define.szLog, "PinchSurfaceView::closeRenderThread there are no render thread need to close");
		}
		// Clearing the reference makes the next startRenderThread create a new thread.
		mRenderThread = null;
	}
	
	private RenderThread mRenderThread; 

	public synchronized void startRenderThread(String renderThreadName){
		Log.w(Define.szLog, "PinchSurfaceView::startRenderThread START " + this);
		try{
			// An existing thread is reused, not replaced. Any exception from starting is only
			// logged.
			if(mRenderThread == null){
				mRenderThread = new RenderThread(getHolder(), this);
				mRenderThread.setName(renderThreadName);
			}
			
			clearBitmapQueue();
			mRenderThread.setRunning(true);
			mRenderThread.start();		
			Log.w(Define.szLog, "PinchSurfaceView::startRenderThread END " + this);
		}catch(Exception e){
			Log.w(Define.szLog, "PinchSurfaceView::startRenderThread " + e);
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {	
		Log.i(Define.szLog, "PinchSurfaceView::surfaceChanged canvasW = " + canvasW + " canvasH = " + canvasH); 					
		// Recomputes canvasMatrix for the new view size once a canvas size is known.
		if(canvasW * canvasH != 0) {
			setCanvasSize(canvasW, canvasH);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {	
		Log.i(Define.szLog, "PinchSurfaceView::surfaceCreated " + this);		
		mIsDrawOK = true;	
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {	
		Log.i(Define.szLog, "PinchSurfaceView::surfaceDestroyed " + this);		
		mIsDrawOK = false;	
		// The surface can no longer be drawn on, so the render thread is stopped here.
		closeRenderThread();
	}
	
	/**
	 * Applies each step of the pinch to zoomMatrix, keeping the scale between MIN_ZOOM and
	 * MAX_ZOOM.
	 */
	public boolean onScale(ScaleGestureDetector detector) {	
		if(mPinchMode){
			// Spans of 5 px or less are ignored for zooming, though a redraw is still requested.
			if(detector.getCurrentSpan() > 5){
				mode = ZOOM;
				
				scale = detector.getScaleFactor(); 
				float FocusX = detector.getFocusX();
				float FocusY = detector.getFocusY();
				// Growing at or beyond 5 pins both scales to 5, keeping the translation from this
				// event's snapshot.
				if(matrixValue[Matrix.MSCALE_X] >= MAX_ZOOM && scale > 1){
					matrixValue[Matrix.MSCALE_X] = MAX_ZOOM;
					matrixValue[Matrix.MSCALE_Y] = MAX_ZOOM;
					 
					zoomMatrix.setValues(matrixValue);		
				}else if (matrixValue[Matrix.MSCALE_X] <= MIN_ZOOM && scale < 1){
	
					// Shrinking at or below 1 replaces the matrix with identity, removing both
					// zoom and pan.
					zoomMatrix.setTranslate(0, 0);
				}else{
					// Converts the focus from view pixels to canvas units. For example, focus 640
					// on a 1280 view with canvasW 1920 gives 960.
					float ratioX = FocusX / getWidth();
					float ratioY = FocusY / getHeight();			
					FocusX = canvasW * ratioX;
					FocusY = canvasH * ratioY;
					Log.d(Define.szLog, "PinchSurfaceView::FocusX = " + FocusX + " FocusY = " + FocusY);
					zoomMatrix.postScale(scale, scale, FocusX, FocusY);
				}				
			}
			notifyBitmapQueue();	
		}
	
		return true;
	}

	/**
	 * Returning mPinchMode makes the detector ignore pinches while pinch mode is off.
	 */
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return mPinchMode;
	}

	public void onScaleEnd(ScaleGestureDetector detector) {
	}
	/**
	 * Drains the queue with poll and marks each holder available so the producer can reuse it.
	 */
	public void clearBitmapQueue(){
		while(!mBitmapQueue.isEmpty()){
			Log.i(Define.szLog, "clearBitmapQueue mBitmapQueue size = " + mBitmapQueue.size());
			BitmapHolder bh = mBitmapQueue.poll();			
			if(bh != null){
				bh.setAvailable(true);				
			}			
		}
	}

	/**
	 * Does the actual drawing on a canvas that already has canvasMatrix applied. doDraw ignores
	 * the returned value.
	 */
	public interface OnDrawBitmapListener{
		public boolean onDrawBitmap(Canvas canvas,Bitmap bitmap, Matrix m, Paint p);
	}
}
