package com.dradania.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Decodes picture files at a size that fits the view asking for them, and turns them upright.
 */
public class BitmapUtil {
	private static final String TAG = "BitmapUtil";
	private static BitmapUtil sInstance = null;

	private BitmapUtil() {
	}

	public static synchronized BitmapUtil getInstance() {
		if (sInstance == null) {
			sInstance = new BitmapUtil();
		}
		return sInstance;
	}

	/**
	 * Decodes path, subsampled by a power of two while the picture stays at least width x height
	 * (0 for either keeps the full size). A file written less than minTime ms ago, such as a page
	 * still being rendered, is waited for until it is that old. The picture is turned by the angle
	 * rotateAngles holds for path, if any. Returns null if the file can't be decoded.
	 */
	public Bitmap bitmapGen(String path, int width, int height, int minTime, HashMap<String, Integer> rotateAngles) {
		try {
			File file = new File(path);
			long age = System.currentTimeMillis() - file.lastModified();
			if (file.exists() && age < minTime) {
				TimeUnit.MILLISECONDS.sleep(minTime - age);
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sample = 1;
			if (width > 0 && height > 0) {
				while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
					sample *= 2;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);

			Integer angle = (rotateAngles == null) ? null : rotateAngles.get(path);
			if (bitmap != null && angle != null && angle.intValue() % 360 != 0) {
				bitmap = ChangePicOrientation(bitmap, angle.intValue());
			}
			return bitmap;
		} catch (InterruptedException e) {
			Log.w(TAG, "bitmapGen interrupted " + path);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "bitmapGen out of memory " + path);
		}
		return null;
	}

	/** A copy of bitmap turned clockwise by angle degrees; the source is recycled. */
	public Bitmap ChangePicOrientation(Bitmap bitmap, int angle) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}
}
