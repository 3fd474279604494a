/*
 * Lazily creates one holder that opens the proxy on the first open call and returns it afterwards,
 * ignoring later callbacks.
 */
package com.dradania.fragment;

public class WPSHolder {

    public synchronized WPSManager.WPSProxy open(WPSManager.WPSNetworkErrorCallback cb) {
        if (mWPSProxy == null) {
            mWPSProxy = WPSManagerFactory.getWPSManager().wpsOpen(cb);
        }
        return mWPSProxy;
    }

    public static synchronized WPSHolder instance() {
        if (sHolder == null) {
            sHolder = new WPSHolder();
        }
        return sHolder;
    }

    private WPSManager.WPSProxy mWPSProxy;
    private static WPSHolder sHolder;
}
