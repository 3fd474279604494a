package com.telverel.zoomgallery;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * One page of a ZoomGallery: a bitmap drawn through a matrix that can be zoomed and panned. At
 * its base scale the whole picture fits the gallery and is centred.
 */
public class ZoomImageView extends ImageView {
	private final int mGalleryWidth;
	private final int mGalleryHeight;
	private final Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private Bitmap mBitmap;
	private float mBaseScale = 1f;

	public ZoomImageView(Context context, int galleryWidth, int galleryHeight) {
		super(context);
		mGalleryWidth = galleryWidth;
		mGalleryHeight = galleryHeight;
		setScaleType(ScaleType.MATRIX);
	}

	/** Shows bm at its base scale. */
	@Override
	public void setImageBitmap(Bitmap bm) {
		mBitmap = bm;
		super.setImageBitmap(bm);
		fit();
	}

	/**
	 * Shows bm in place of the current bitmap at the same size and position on screen, as when a
	 * page is swapped for a sharper rendering of itself.
	 */
	public void switchImageBitmap(Bitmap bm) {
		float ratio = (mBitmap == null || bm == null || bm.getWidth() == 0) ? 1f
				: (float) mBitmap.getWidth() / bm.getWidth();
		mBitmap = bm;
		super.setImageBitmap(bm);
		mBaseScale *= ratio;
		mMatrix.preScale(ratio, ratio);
		setImageMatrix(mMatrix);
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public int getImageWidth() {
		return mBitmap == null ? 0 : mBitmap.getWidth();
	}

	public int getImageHeight() {
		return mBitmap == null ? 0 : mBitmap.getHeight();
	}

	public float getBasedScaleRate() {
		return mBaseScale;
	}

	public float getScale() {
		return value(Matrix.MSCALE_X);
	}

	public float getTranslateX() {
		return value(Matrix.MTRANS_X);
	}

	public float getTranslateY() {
		return value(Matrix.MTRANS_Y);
	}

	/** Left edge, in view pixels, of the visible part of the picture. */
	public float getStartDrawableWithRespectToImageViewX() {
		return Math.max(0f, getTranslateX());
	}

	/** Top edge, in view pixels, of the visible part of the picture. */
	public float getStartDrawableWithToRespectToImageViewY() {
		return Math.max(0f, getTranslateY());
	}

	/** Width, in view pixels, of the visible part of the picture. */
	public float getDrawableToPixelWidth() {
		return Math.min(viewWidth(), getTranslateX() + getImageWidth() * getScale())
				- getStartDrawableWithRespectToImageViewX();
	}

	/** Height, in view pixels, of the visible part of the picture. */
	public float getDrawableToPixelHeight() {
		return Math.min(viewHeight(), getTranslateY() + getImageHeight() * getScale())
				- getStartDrawableWithToRespectToImageViewY();
	}

	public void postTranslate(float dx, float dy) {
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	/** Moves by dx, dy, then pulls the picture back to cover the view, or to its centre. */
	public void postTranslateXY(float dx, float dy) {
		mMatrix.postTranslate(dx, dy);
		keepInside();
	}

	/** Slides the picture down by dy (up if negative) over durationMs. */
	public void postTranslateDur(final float dy, float durationMs) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, dy);
		animator.setDuration((long) durationMs);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			private float mDone = 0f;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float now = (Float) animation.getAnimatedValue();
				postTranslate(0f, now - mDone);
				mDone = now;
			}
		});
		animator.start();
	}

	/** Zooms to scale around focusX, focusY; with keepInside the picture stays on the view. */
	public void zoomTo(float scale, float focusX, float focusY, boolean keepInside) {
		float factor = scale / getScale();
		mMatrix.postScale(factor, factor, focusX, focusY);
		if (keepInside) {
			keepInside();
		} else {
			setImageMatrix(mMatrix);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (getScale() == mBaseScale) {
			fit();
		}
	}

	private float value(int index) {
		mMatrix.getValues(mValues);
		return mValues[index];
	}

	private int viewWidth() {
		return getWidth() > 0 ? getWidth() : mGalleryWidth;
	}

	private int viewHeight() {
		return getHeight() > 0 ? getHeight() : mGalleryHeight;
	}

	private void fit() {
		mMatrix.reset();
		if (mBitmap != null && mBitmap.getWidth() > 0 && mBitmap.getHeight() > 0 && viewWidth() > 0 && viewHeight() > 0) {
			mBaseScale = Math.min((float) viewWidth() / mBitmap.getWidth(), (float) viewHeight() / mBitmap.getHeight());
			mMatrix.postScale(mBaseScale, mBaseScale);
			mMatrix.postTranslate((viewWidth() - mBitmap.getWidth() * mBaseScale) / 2,
					(viewHeight() - mBitmap.getHeight() * mBaseScale) / 2);
		} else {
			mBaseScale = 1f;
		}
		setImageMatrix(mMatrix);
	}

	private void keepInside() {
		mMatrix.postTranslate(inside(getTranslateX(), getImageWidth() * getScale(), viewWidth()),
				inside(getTranslateY(), getImageHeight() * getScale(), viewHeight()));
		setImageMatrix(mMatrix);
	}

	/** The shift that centres a smaller picture, or makes a larger one cover the view. */
	private static float inside(float start, float size, int view) {
		if (size <= view) {
			return (view - size) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (start + size < view) {
			return view - (start + size);
		}
		return 0f;
	}
}
