package com.dradania.cassist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where photos and drawing captures are stored: JPEG files in the camera folder, registered with
 * the media store so the gallery and the photo screens list them.
 */
public class Storage {
	private static final String TAG = "Storage";

	public static final String DIRECTORY_CAMERA = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DCIM).toString() + "/Camera";

	private Storage() {
	}

	/** A title made from the current time, such as IMG_20240131_142501_123. */
	public static String generateTitle(Context context) {
		return new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
	}

	public static String generateFilepath(String title) {
		return DIRECTORY_CAMERA + "/" + title + ".jpg";
	}

	/** Saves bitmap as a JPEG under title; returns its media store entry, or null on failure. */
	public static Uri addImage(ContentResolver resolver, String title, Bitmap bitmap, int width, int height) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		return addImage(resolver, title, jpeg.toByteArray(), width, height);
	}

	/** Saves JPEG data under title; returns its media store entry, or null on failure. */
	public static Uri addImage(ContentResolver resolver, String title, byte[] jpeg, int width, int height) {
		String path = generateFilepath(title);
		try {
			new File(DIRECTORY_CAMERA).mkdirs();
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(jpeg);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to write " + path, e);
			return null;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, title);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title + ".jpg");
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DATA, path);
		values.put(MediaStore.Images.ImageColumns.SIZE, jpeg.length);
		values.put(MediaStore.Images.ImageColumns.WIDTH, width);
		values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
		try {
			return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			Log.e(TAG, "Failed to register " + path, e);
			return null;
		}
	}
}
