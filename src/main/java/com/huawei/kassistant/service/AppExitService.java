package com.huawei.kassistant.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.cast.WifiCastManager;
import app.log.AppLog;
import app.usb.aoa.UsbConnectManager;
import b.d.b.executor.ThreadPoolManager;
import b.d.b.exit.ExitRunnable;

/**
 * Runs beside the main screen; when the user removes the app's task it stops casting.
 */
public class AppExitService extends Service {
    public static final String TAG = AppExitService.class.getSimpleName();

    /**
     * Only started, never bound, so no binder is given out.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLog.info(TAG, "task removed, stop casting");
        // The USB shutdown runs only while the accessory link is connected, and on a worker
        // thread.
        if (UsbConnectManager.getInstance().accessoryConnected) {
            ThreadPoolManager.getInstance().getWorkerPool().execute(ExitRunnable.INSTANCE);
        }
        WifiCastManager.getInstance().stopConnect();
        stopSelf();
    }
}
