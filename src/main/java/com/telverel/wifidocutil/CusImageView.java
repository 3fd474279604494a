package com.telverel.wifidocutil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A thumbnail view. The loaders recycle cached bitmaps that a view may still show; such a view
 * draws nothing until it is given a new picture, instead of failing to draw.
 */
public class CusImageView extends ImageView {

	public CusImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null && bitmapDrawable.getBitmap().isRecycled()) {
				return;
			}
		}
		super.onDraw(canvas);
	}
}
