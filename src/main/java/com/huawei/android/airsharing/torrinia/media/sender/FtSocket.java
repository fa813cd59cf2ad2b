package com.huawei.android.airsharing.torrinia.media.sender;

import android.util.Log;

import app.kit.cast.torrinia.util.Logger;

public class FtSocket {
    public static final Logger log = Logger.getInstance();

    /**
     * Always reports no support.
     */
    public static boolean isVtpSupported() {
        Log.i("TorriNia-M-FtSocket", log.decorate("sIsSupportVtp = false"));
        return false;
    }
}
