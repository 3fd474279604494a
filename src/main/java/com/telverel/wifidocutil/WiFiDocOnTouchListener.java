package com.telverel.wifidocutil;

import android.view.MotionEvent;

/**
 * Sees each touch on a Cus_WebView before the page does.
 */
public interface WiFiDocOnTouchListener {
	boolean onTouchEvent(MotionEvent event);
}
