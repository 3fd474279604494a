/*
 * Extends a Gallery so the selected ZoomImageView can be pinch-zoomed and panned before the
 * gallery moves to a neighbouring item. onTouchEvent sends every event to a ScaleGestureDetector.
 * onScaleBegin captures the starting scale and span, which onScale uses to zoom relative to them.
 * onScroll and onFling clamp the image inside the viewport set by setWidthHeight. They fall
 * through to gallery scrolling or a DPAD key press only when an image edge is reached or the image
 * fits. Caller-supplied listeners are told about scroll, tap, long press and scale events.
 */
package com.telverel.zoomgallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Gallery;

/**
 * <p>Title: ZoomGallery</p>
 * <p>Description: A Gallery controller that support Zoom gesture</p>
 */
@TargetApi(8)
public class ZoomGallery extends Gallery implements ScaleGestureDetector.OnScaleGestureListener
{
	//calback and listener
	onZoomImageViewScrollListener zoomImageScrollListener = null;
	OnTapListener tapListener = null;
	OnDoubleTapListener doubletapListener = null;
	OnSlideNextListener SlideNextListener = null;
	OnSlidePreListener SlidePreListener = null;
	OnScaleListener ScaleListener = null; 
	/**
	 * The ZoomImageView last seen by any gesture handler; onScaleEnd reports its scale.
	 */
	private ZoomImageView imageView; 	 
	
	boolean isFling = false;
	float flingVelocityX = 0 ;
	float flingVelocityY = 0 ;

	/**
	 * Captured in onScaleBegin and read by onScale, so a pinch always zooms relative to its own
	 * start.
	 */
	float originalScale = 0;
	float baseSpan = 0;
	
	/**
	 * Key code chosen by fling direction and replayed through onKeyDown to change items.
	 */
	int kEvent;
	private ScaleGestureDetector scaleGestureScanner;
	
	/**
	 * Viewport size for every bounds check in scrolling and flinging; setWidthHeight must set it
	 * before gestures arrive.
	 */
	private int
	mGalleryWidth				= 0,
	mGalleryHeight				= 0;
	
	public ZoomGallery(Context context, AttributeSet attrs) 
	{ 
		super(context, attrs);
		// The detector calls back into this object's onScale methods; it only sees events passed
		// to it in onTouchEvent.
		scaleGestureScanner = new ScaleGestureDetector(context, this);
	}
 
	public ZoomGallery(Context context) 
	{
		super(context);
		scaleGestureScanner = new ScaleGestureDetector(context, this);
	}
 
	public ZoomGallery(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		scaleGestureScanner = new ScaleGestureDetector(context, this);
	}
		
	/*******************Call back****************/
	public interface onZoomImageViewScrollListener 
	{
		int  onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
	}
	
	public interface OnTapListener 
	{
		boolean onSingleTapConfirm(MotionEvent e);
	}
 
	public interface OnDoubleTapListener 
	{
		boolean onDoubleTap(MotionEvent e);
	}

	public interface OnTouchUpListener
	{
		void OnTouchUp(Rect ViewRect, Bitmap bitmap);
	}

	public interface OnSlideNextListener 
	{
		boolean onSlideNext();
	}
	
	public interface OnSlidePreListener 
	{
		boolean onSlidePre();
	}

	public interface OnScaleListener 
	{
		boolean onScale();
		boolean onScaleBegin();
		boolean onScaleEnd(float scale);
	}

	public interface OnLongPressListener 
	{
		boolean onLongPress(MotionEvent e);
	}
	
	/*****************Set Callbacks**************/
	public void setOnZoomImageViewScaleListener(onZoomImageViewScrollListener listener)
	{
		this.zoomImageScrollListener = listener;
	}
 
	public void setOnScaleListener(OnScaleListener listener)
	{
		this.ScaleListener = listener;
	}
	
	public void setOnDoubleTapListener(OnDoubleTapListener listener)
	{
		this.doubletapListener = listener;
	}
 
	public void setOnSlideNextListener(OnSlideNextListener listener)
	{
		this.SlideNextListener = listener;
	}
 
	public void setOnSlidePreListener(OnSlidePreListener listener)
	{
		this.SlidePreListener = listener;
	}
 
	public void setOnSingleTapListener(OnTapListener listener)
	{
		this.tapListener = listener;
	}

	/**
	 * set this to have same dimension as the parent level view. Use
	 * getGalleryWidth()/getGalleryHeight() later
	 */
	public void setWidthHeight(int w, int h)
	{
		mGalleryWidth		= w;
		mGalleryHeight		= h;
	}
	
	public int getGalleryWidth()
	{
		return mGalleryWidth;
	}
	
	public int getGalleryHeight()
	{
		return mGalleryHeight;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) 
	{
		if( zoomImageScrollListener != null)
			zoomImageScrollListener.onScroll(e1, e2, distanceX, distanceY);
		
		
		View view = this.getSelectedView();
		if( view instanceof ZoomImageView)
		{
			imageView = (ZoomImageView)view;
			float[] v = new float[9]; 
			
			Matrix m = imageView.getImageMatrix();
			
			m.getValues(v);
			
			// Drag length over the whole gesture, unlike distanceX, which is only the latest step.
			float totalDistance = e1.getX() - e2.getX();
			float width = imageView.getScale() * imageView.getImageWidth();
			float height = imageView.getScale() * imageView.getImageHeight();
			// A scaled image that fits the viewport cannot pan, so the gesture scrolls the gallery
			// instead.
			if((int)width <=  mGalleryWidth && (int)height <=  mGalleryHeight)
			{
				super.onScroll(e1, e2, distanceX, distanceY);
				return false;
			}
 
			float left = v[Matrix.MTRANS_X];
			float top = v[Matrix.MTRANS_Y];
			float right = left + width;
			float bottom = top + height; 

			float dx = -distanceX;
			float dy = -distanceY;
			// Panning keeps left within [-maxX, 0] and top within [-maxY, 0].
			float maxY = height - mGalleryHeight;
			float maxX = width - mGalleryWidth ;

			boolean bInScrollingBoundX = (right < mGalleryWidth) && (bottom > mGalleryHeight);

			// right edge of the image is inside the screen while the image is taller than the screen
			if( bInScrollingBoundX) 											
			{
				// Dragging more than a third of the viewport, e.g. over 1000/3 = 333 px, hands the
				// gesture to the gallery; a shorter drag allows only vertical movement.
				if(Math.abs(totalDistance) > mGalleryWidth/3)					// scroll image to next one
				{	
					dx = 0;
					dy = 0;
					super.onScroll(e1, e2, distanceX, distanceY);
				}
				else															// keep horizontal position
				{
					dx =0;
				}
			}
			// moving the image to the right
			else if( dx > 0 )	
			{
				// The left edge is already visible, so the image stays put and only a long drag
				// moves the gallery.
				if( left >= 0) 
				{
					dx = 0;
					if (Math.abs(totalDistance) > mGalleryWidth/3)
						super.onScroll(e1, e2, distanceX, distanceY);
				}
				else if (left+dx >= 0)	// scroll pass the left edge
				{
					// Example: left = -30 and dx = 50 gives dx = 30, placing the left edge exactly
					// at 0.
					dx = 0-left; 		// will scroll just to the edge
				}
			}
			// moving the image to the left
			else if (dx < 0)	
			{   
				if( left <= (0-maxX)) 
				{
					dx = 0;
					if (Math.abs(totalDistance) > mGalleryWidth/3)
						super.onScroll(e1, e2, distanceX, distanceY);
				}
				else if (left+dx <= (0-maxX))	// scroll pass the right edge
				{					 
					// Example: width 1500, viewport 1000, so maxX = 500; left = -450 and dx = -100
					// gives dx = -50, and the image stops at left = -500.
					dx = 0-maxX-left;			// will scroll just to the edge
				}
			}
			
			// in y direction
			if(dy > 0) 
			{  	
				// Vertically the same clamp applies, but reaching an edge never switches items.
				if(top >= 0 ) 
					dy = 0;
				else if (top+dy >= 0)	// scroll pass the top edge
				{					 
					dy = 0-top;
				}
			}
			else if (dy < 0)	
			{  
				if(top <= (0-maxY)) 
					dy = 0;
				else if (top+dy <= (0-maxY))	// scroll pass the bottom edge
				{					 
					dy = 0-maxY-top;
				}
			}

			// Applies the clamped step, so the image never leaves a gap inside the viewport.
			imageView.postTranslate(dx, dy);
		}
		else
			super.onScroll(e1, e2, distanceX, distanceY);

		// Always false, so the Gallery does not treat the scroll as consumed by this method.
		return false;
	}

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2)
	{
		// True when the finger moved right; onFling maps that to DPAD_LEFT.
		if(e2.getX()> e1.getX())
			return true;
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{
		// Slow flings below a third of the viewport width in px/s, and multi-touch flings, are
		// ignored so pinches do not change items.
		if((Math.abs(velocityX) < mGalleryWidth/3) || (e1.getPointerCount() >= 2 || e2.getPointerCount() >= 2))
			return false;

		if(isScrollingLeft(e1, e2))
	    {
	    	kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
	    }
	    else
	    {
	    	kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
	    }
		
		flingVelocityX = velocityX;
		flingVelocityY = velocityY;
	   
		
		float w;
		float h;
	
		View view = ZoomGallery.this.getSelectedView();
		if(view instanceof ZoomImageView){
			imageView = (ZoomImageView)view;
			
			w = imageView.getScale() * imageView.getImageWidth();
			h = imageView.getScale() * imageView.getImageHeight();
			
			float[] v = new float[9];
			Matrix m = imageView.getImageMatrix();
			m.getValues(v);
			float top = v[Matrix.MTRANS_Y];
			float left = v[Matrix.MTRANS_X];
			float bottom = top + h;
			float right = left + w;
			// Offset that centres an image shorter than the viewport; with height 1000 and image
			// 600 it is 200.
			float centerY = (mGalleryHeight - h)/2;
			
			float mx=0, my=0;
			
			//image's height is fit with gallery
			if((int)w > mGalleryWidth && (int)h > mGalleryHeight)  
			{
				if(top > 0)
				{
					my = -top;  					//we want make the image to top
					// Animates over 200 so the image snaps to the top instead of leaving a gap.
					imageView.postTranslateDur(my, 200f);
					
				}
				else if(bottom < mGalleryHeight)
				{
					my = mGalleryHeight - bottom;	//we want make the image to bottom
					imageView.postTranslateDur(my, 200f);
				}
				else
				{
					// A sixth of the velocity becomes the pan distance for an image larger than
					// the viewport.
					mx = velocityX/6;
					my = velocityY/6;

					//user want see the edge of the image
					if (((right + mx) < mGalleryWidth || (left + mx) > 0) && Math.abs(velocityX) > 100)
					{
						// A fast fling that would expose an edge replays the direction key, so
						// Gallery moves to the neighbouring item.
						return onKeyDown(kEvent, null);
					}
					else
					{
						imageView.postTranslateXY(mx, my);
					}
				}
			}
			else
			{
				// An image that fits one dimension gets a smaller, horizontal-only pan, a tenth of
				// the velocity.
				mx = velocityX/10;
				my = 0;
				//user want see the edge of the image
				if(((right+mx)<mGalleryWidth || (left+mx)>0) && Math.abs(velocityX) > 100){
					return onKeyDown(kEvent, null);
				}
				else{

					// Example: centerY 200 and top 150 gives my = 50, bringing the top to 200.
					if(top < centerY)					//the top of image pull down to center
					{
						my = centerY - top;
						imageView.postTranslateDur(my, 200f);
					}
					else if(bottom > mGalleryHeight - centerY)  //the bottom of image pull up to center
					{
						// Also uses centerY - top, so the top again ends at centerY.
						my = centerY - top;
						imageView.postTranslateDur(my, 200f);
					}
				}
			}
		}
		// Returns true after any fling past the threshold checks, so Gallery's own fling scrolling
		// does not run.
		return true; 
	}
	
 
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Every event reaches the scale detector first, even the multi-touch moves withheld from
		// Gallery below.
		scaleGestureScanner.onTouchEvent(event);
		
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			isFling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			//when multi-touch, return true directly, make sure no other
			//gesture can work
			if(event.getPointerCount()>=2){
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		boolean 			ret = false;
		View 				view 			= getSelectedView();
		Matrix 				matrix 			= null;
		// Ratio of current to starting finger span; example: 200 px growing to 300 px gives 1.5,
		// so originalScale 1.5 becomes 2.25.
		float				scale			= detector.getCurrentSpan() / baseSpan;			//new span div the original span
		float focuseX = detector.getFocusX();
		float focuseY = detector.getFocusY();

		// keep listener up-to-date
		if( ScaleListener != null)
			ScaleListener.onScale();
		
		if(view instanceof ZoomImageView) 
		{
			ret = true;
			imageView = (ZoomImageView)view;
			matrix = imageView.getImageMatrix();

			// The zoom never goes below getBasedScaleRate; pinching further in holds it at that
			// rate.
			if(originalScale * scale >= imageView.getBasedScaleRate())
				imageView.zoomTo(originalScale * scale,
						focuseX, focuseY, true);
			else
				imageView.zoomTo(imageView.getBasedScaleRate(),
						focuseX, focuseY, true);
		}
		
		return ret;
	}

	@TargetApi(8)
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) 
	{
		View view = getSelectedView();
		if( ScaleListener != null)
			ScaleListener.onScaleBegin();
		
		if( view instanceof ZoomImageView)
		{
			imageView = (ZoomImageView)view;
			originalScale = imageView.getScale();
			baseSpan = detector.getCurrentSpan();
		}
 
    		// Always true, so the detector goes on to deliver onScale calls.
    		return true;
	}

	@TargetApi(8)
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) 
	{
		try
		{
			// Reports the final scale once the pinch ends; listener exceptions are only logged.
			if( ScaleListener != null && imageView != null)
				ScaleListener.onScaleEnd(imageView.getScale());
		}
		catch(Exception e)
		{
			Log.w("AWSENDER", "ZoomGallery::"+ "onScaleEnd " + e);
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		if( tapListener != null)
			tapListener.onSingleTapConfirm(e);
		
		return super.onSingleTapUp(e);
	}

	@Override
	public boolean onDown(MotionEvent e) 
	{
		return super.onDown(e);
	}

	@Override
	public void onLongPress(MotionEvent e) 
	{
		// A long press is reported through the same single-tap listener as a tap.
		if( tapListener != null)
			tapListener.onSingleTapConfirm(e);
		
		super.onLongPress(e);	
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) 
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
  
}
