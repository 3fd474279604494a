/*
 * Loads the NEON check library once, when the class is first used. A missing library is only
 * logged.
 */
package com.telverel.receiverutil;

import android.util.Log;

public class CheckNeonJniWrapper
{
	static
	{
		try
		{
			System.loadLibrary("receiver_checkneon");
		} catch (UnsatisfiedLinkError ule)
		{
			Log.e("receiver", "CheckNeonJniWrapper:: Unsatisfied Link Error: Failed to load library [checkneon]!");
		}
	}

	public static native int IsNeonSupport();
}
