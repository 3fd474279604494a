/*
 * Loads the dlnautil native library when the class loads and logs a link failure. Its one static
 * native call returns a media file's duration in seconds.
 */
package com.telverel.util;

import android.util.Log;

public class DLNAUtilJniWrapper {
	/* static constructor */
	static {
		try {
			System.loadLibrary("dlnautil");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("AWSENDER",
					"DLNAUtilJniWrapper:: Unsatisfied Link Error: Failed to load library [dlnautil]!");
		}
	}

	/* native function */
	public native static float GetMediaDurationSecAtPath(String path);
}
