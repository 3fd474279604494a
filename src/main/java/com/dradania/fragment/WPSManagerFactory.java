/*
 * Lazily creates the single shared manager, and is synchronized so concurrent first calls build
 * only one.
 */
package com.dradania.fragment;

public class WPSManagerFactory {
    
    public static synchronized WPSManager getWPSManager() {
        if (sWPSManager == null) {
            sWPSManager = new WPSManagerImpl();
        }
        return sWPSManager;
    }
    
    private static WPSManagerImpl sWPSManager;
}
