/*
 * Static entry point that opens the shared proxy through the holder, or returns the one already
 * opened.
 */
package com.dradania.fragment;

import android.app.Activity;

public class WPSUtil {

    public static void showErrorAndFinish(final Activity activity, int msgId) {
    }
    
    public static synchronized WPSManager.WPSProxy openWPS(WPSManager.WPSNetworkErrorCallback cb) {
        return WPSHolder.instance().open(cb);
    }
}
