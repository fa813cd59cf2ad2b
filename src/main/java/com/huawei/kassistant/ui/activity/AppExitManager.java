package com.huawei.kassistant.ui.activity;

import android.content.Intent;

import app.usb.aoa.UsbConnectManager;
import b.d.b.executor.ThreadPoolManager;
import b.d.b.exit.ExitRunnable;

import com.huawei.android.airsharing.torrinia.MediaRecordService;
import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.service.AppExitService;

/**
 * Ends the app: shuts the USB link down, stops the services and closes every screen.
 */
public class AppExitManager {
    /**
     * 退出应用
     */
    public static void exitApp() {
        KpApplication application = KpApplication.instance;
        // Only a connected accessory link needs the shutdown, as in AppExitService.
        if (UsbConnectManager.getInstance().accessoryConnected) {
            // The shutdown frame is written and the link closed off the main thread.
            ThreadPoolManager.getInstance().getWorkerPool().execute(ExitRunnable.INSTANCE);
        }
        application.stopService(new Intent(application, MediaRecordService.class));
        // Once it is stopped, AppExitService no longer runs the shutdown again when the task is
        // removed.
        application.stopService(new Intent(application, AppExitService.class));
        // Finished activities leave the stack only in onDestroy, so the list does not change here.
        for (int i = application.activityStack.size() - 1; i >= 0; --i) {
            application.activityStack.get(i).finish();
        }
    }
}
