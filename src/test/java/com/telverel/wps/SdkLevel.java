package com.telverel.wps;

import java.net.InetAddress;

/** For tests: logs a client in at the SDK's WPSClient level, behind WPSClientExt's expiry check, as the app calls Login. */
public class SdkLevel {

    public static int login(WPSClient client, String address, String name, String code) throws Exception {
        return client.LoginImpl(false, InetAddress.getByName(address), name, code, 20, 30, 20, false);
    }
}
