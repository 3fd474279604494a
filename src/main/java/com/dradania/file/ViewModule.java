/*
 * Bitmap helpers for a painting view: an optional crop then scale of its bitmap, fit-to-view
 * geometry for a bitmap in an ImageView, layering one bitmap over another, and saving a bitmap as
 * a JPEG. The class keeps no state; the DRAWABLE_ constants are indexes into the array
 * calculateDrawableRatio returns.
 */
package com.dradania.file;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.dradania.paint.PaintingView;

import java.io.FileOutputStream;

public class ViewModule {
	private static final String TAG = "ViewModule";
	private static final boolean DEBUG = true;
	public static final int DRAWABLE_LEFT = 0;
	public static final int DRAWABLE_TOP =1;
	public static final int DRAWABLE_WIDTH = 2;
	public static final int DRAWABLE_HEIGHT = 3;
	public static final int DRAWABLE_BITMAP_RATIO = 4;
	public static final int DRAWABLE_IMAGE_VIEW_RATIO = 5;
	
	/**
	 * 取PaintingView的bitmap，可選擇裁切，縮放至指定尺寸後回傳bitmap
	 * */
	public Bitmap loadBitmapFromView(PaintingView view, int scaled_width,
			int scaled_height, int left, int top, int cropWidth,
			int cropHeight, Boolean isCrop){		
		Bitmap scalarBitmap;
		Bitmap cropBmp;
		
		//Extract view data
		if(DEBUG) Log.d(TAG, "view: width= "+view.getWidth()+" height= "+view.getHeight());
		if(DEBUG) Log.d(TAG, "drawable left= ["+left+"] drawable top= ["+top+"] crop width= ["+cropWidth+"] crop height= ["+cropHeight+"]");
		
		//crop view as drawable
		if(isCrop){
			// The crop rectangle must lie inside the view's bitmap; otherwise Bitmap.createBitmap
			// throws IllegalArgumentException.
			cropBmp = Bitmap.createBitmap(view.getBitmap(), left, top, cropWidth, cropHeight);
			if(DEBUG) Log.d(TAG, "crop bitmap: width= "+cropBmp.getWidth()+" height= "+cropBmp.getHeight());
		}else{
			// Without a crop, the view's own bitmap is scaled directly and is never recycled here.
			cropBmp = view.getBitmap();
		}
		
		//Scale to the destination size
		scalarBitmap = Bitmap.createScaledBitmap(cropBmp, scaled_width, scaled_height, true);
		if(DEBUG) Log.d(TAG, "scale up bitmap: width= "+scalarBitmap.getWidth()+" height= "+scalarBitmap.getHeight());
			
		//recycle bitmap
		if(isCrop && scalarBitmap != cropBmp)
		cropBmp.recycle();		
		return scalarBitmap;
	}
	
	/**
	 * 計算bitmap間有無縮放比率，回傳長度6的float array：<br>
	 * [DRAWABLE_LEFT, DRAWABLE_TOP, DRAWABLE_WIDTH, DRAWABLE_HEIGHT, DRAWABLE_BITMAP_RATIO, DRAWABLE_IMAGE_VIEW_RATIO]
	 * 
	 * */
	public float[] calculateDrawableRatio(Bitmap doc, ImageView imageView){
		// Plain float division: a zero height gives Infinity or NaN instead of throwing.
		float bitmapRatio = ((float)doc.getWidth()/(float)doc.getHeight());
		float imageViewRatio = ((float)imageView.getWidth()/(float)imageView.getHeight());
		float draw_left,draw_top,draw_width,draw_height;
		float[] draw = new float[6];
		
		Log.d(TAG, "bitmap ratio: " + bitmapRatio);
		Log.d(TAG, "background ratio: " + imageViewRatio);
		
		// A wider bitmap fills the view's width and is centred vertically. For a 2000×1000 bitmap
		// in an 800×800 view, the height is 1/2·800 = 400, top = 200 and left = 0. A taller bitmap
		// fills the height and is centred horizontally instead.
		if(bitmapRatio > imageViewRatio){
			draw_left = 0;
			draw_height = imageViewRatio/bitmapRatio*imageView.getHeight();
			draw_top= (imageView.getHeight() - draw_height)/2;
			draw_width = imageView.getWidth();
		}else{
			draw_top = 0;
			draw_width = bitmapRatio/imageViewRatio*imageView.getWidth();
			draw_left = (imageView.getWidth() - draw_width)/2;
			draw_height = imageView.getHeight();
		}
		draw[DRAWABLE_LEFT] = draw_left;
		draw[DRAWABLE_TOP] = draw_top;
		draw[DRAWABLE_WIDTH] = draw_width;
		draw[DRAWABLE_HEIGHT] = draw_height;
		draw[DRAWABLE_BITMAP_RATIO]= bitmapRatio;
		draw[DRAWABLE_IMAGE_VIEW_RATIO]= imageViewRatio;
		
		return draw;
	}
	
	/**
	 * 兩張bitmap進行合併,bmp1為背景,bmp2為前景,輸出合併後圖片
	 */
	public Bitmap overlay(Bitmap bmp1, Bitmap bmp2,int srcX,int srcY){
		// The result takes bmp1's size and pixel format. bmp2 is drawn at srcX,srcY and clipped to
		// those bounds, and neither input is recycled.
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(),bmp1.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, new Matrix(), null);
		canvas.drawBitmap(bmp2, srcX, srcY, null);
		return bmOverlay;
	}
	
	/**
	 * 寫入檔案到固定位置
	 */
	
	public void writeFile(Bitmap bmp){
		FileOutputStream out = null;
		try {
			// Every call overwrites the same file at the root of external storage.
			out = new FileOutputStream(
					Environment.getExternalStorageDirectory()
							+"/test1111"
							+".jpg");
			// JPEG quality 85; the bitmap is recycled only after a successful write, so the caller
			// must not use it afterwards.
			bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.flush();
			out.close();
			bmp.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					// Closing a FileOutputStream a second time has no effect, so this only matters
					// when the try block failed before its own close.
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
