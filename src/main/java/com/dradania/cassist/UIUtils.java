package com.dradania.cassist;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;

import com.dradania.preference.PenController;
import com.dradania.preference.SettingsPreference;

/**
 * Small helpers shared by the viewer, browser and drawing screens.
 */
public class UIUtils {

	private UIUtils() {
	}

	/**
	 * The pen colour flags stored in pref. MainActivity creates the PenController before any
	 * screen asks.
	 */
	public static byte getColors(SettingsPreference pref) {
		return PenController.getInstance(null).getColors(pref);
	}

	/** The stored pen size: "small", "medium" or "big". */
	public static String getSize(SettingsPreference pref) {
		return pref.getSizeKey();
	}

	/** One of Configuration.SCREENLAYOUT_SIZE_SMALL to SCREENLAYOUT_SIZE_XLARGE. */
	public static int getScreenLayoutSize(Context context) {
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/** Tells the gallery and other listeners that a new picture was stored at uri. */
	public static void broadcastNewPicture(Context context, Uri uri) {
		context.sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE, uri));
	}
}
