/*
 * Pairs a partial CPU wake lock with a Wi-Fi lock under one tag so callers acquire and release
 * both together, with refCount counting outstanding acquires.
 */
package com.dradania.sidepadreceiver;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class WifiLock {
	private PowerManager.WakeLock mWakeLock = null;
	private WifiManager.WifiLock mWifiLock = null;
	private final Context mContext;
	private int refCount=0;


	public WifiLock(Context context, String tag) {
		mContext = context; 
		PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, tag);
		// Reference-counted, so each acquire needs its own release before the lock is freed.
		mWakeLock.setReferenceCounted(true);
        
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wm.createWifiLock(tag);
        mWifiLock.setReferenceCounted(true);
    }

	public void acquire() {
		mWakeLock.acquire();
		mWifiLock.acquire();
		refCount++;
	}

	public void release() {
		// Releases beyond the number of acquires are ignored, keeping both locks balanced.
		if (refCount>0) {
			mWakeLock.release();
			mWifiLock.release();
			refCount--;
		}	
	}
}
