/*
 * Callbacks for DLNA renderer events, each returning an int result.
 */
package com.telverel.util;

public interface OnDlnaEventListener {
    int OnFindingTheDMRByIP();
    int OnDisconnect(int nFlag);
    int OnStop(int nErrorCode);
}
