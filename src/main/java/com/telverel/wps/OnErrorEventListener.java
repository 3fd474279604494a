/*
 * A single-method callback that is handed an integer error code.
 */
package com.telverel.wps;

public interface OnErrorEventListener
{
    void OnError(int errorCode);
}
