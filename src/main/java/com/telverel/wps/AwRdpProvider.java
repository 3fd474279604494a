package com.telverel.wps;

import android.content.Context;

/**
 * The WPSClient level that WPSClientExt builds on, made with the app's context and code.
 */
public class AwRdpProvider extends WPSClient
{
    public AwRdpProvider(Context context, int code) throws WPSException
    {
        super();
    }
}
