/*
 * Reports VTP transport as unavailable: isVtpSupported logs the flag through the shared Logger and
 * always returns false.
 */
package com.huawei.android.airsharing.torrinia.media.sender;

import android.util.Log;

import app.log2.Logger;

public class FtSocket {
    public static final Logger log = Logger.getInstance();

    public static boolean isVtpSupported() {
        Log.i("TorriNia-M-FtSocket", log.format("sIsSupportVtp = false"));
        return false;
    }
}
