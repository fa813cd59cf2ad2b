package com.huawei.kassistant;

import android.app.Activity;
import android.app.Application;

import app.log.AppLog;

import com.huawei.kassistant.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class KpApplication extends Application {
    public static final String TAG = KpApplication.class.getSimpleName();

    /**
     * KPApplication instance
     */
    public static KpApplication instance;

    /**
     * Activities in stack
     */
    public List<Activity> activityStack;

    /**
     * Whether TouchService walks Settings to the wireless projection of the scanned PC
     */
    public volatile boolean wirelessProjectionPending;

    /**
     * Is App In Foreground
     */
    public volatile boolean isInForeground;

    /**
     * Whether TouchService walks Settings to let the app run in the background
     */
    public volatile boolean backgroundRunningPending;

    /**
     * Refresh State: drops the settings automation flags, as the USB link takes over
     */
    public void refreshState() {
        wirelessProjectionPending = false;
        backgroundRunningPending = false;
    }

    /**
     *  Finish Activities Except Main
     */
    public void finishActivitiesExceptMain() {
        for (int i = activityStack.size() - 1; i >= 0; --i) {
            final Activity activity = activityStack.get(i);
            if (!(activity instanceof MainActivity)) {
                activity.finish();
            }
        }
    }

    /**
     * Get MainActivity
     *
     * @return mainActivity
     */
    public MainActivity getMainActivity() {
        // Searches from the top, so the most recent MainActivity is returned; null when none is on
        // the stack.
        for (int i = activityStack.size() - 1; i >= 0; --i) {
            final Activity activity = activityStack.get(i);
            if (activity instanceof MainActivity) {
                return (MainActivity) activity;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so the static instance is available as early as possible.
        instance = this;
        super.onCreate();
        AppLog.debug(TAG, "kAssistant application is created");
        // The list is created here, so the stack methods above fail if used before onCreate.
        activityStack = new ArrayList<>();
    }
}
