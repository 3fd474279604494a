/*
 * WebView that passes every touch event to an optional listener, set through
 * setWiFiDocOnTouchListener, before WebView handles it as usual.
 */
package com.telverel.wifidocutil;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

public class Cus_WebView extends WebView
{
	WiFiDocOnTouchListener	m_onTouchListener	= null;
	
	public Cus_WebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Log.i("clint", "WiFiDocWebView onTouchEvent");
		if(m_onTouchListener != null) {
			m_onTouchListener.onTouchEvent(event);
		}
		
		// The event still reaches WebView's own handling whether or not a listener is set, and
		// WebView's result is what gets returned.
		return super.onTouchEvent(event);
	}

	public void setWiFiDocOnTouchListener(WiFiDocOnTouchListener _onTouchListener)
	{
		this.m_onTouchListener = _onTouchListener;
	}
}
