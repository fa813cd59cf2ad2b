/*
 * Follows the system accessibility on/off state for MainActivity and logs each change. On
 * enabling, it opens ActivityDialog as a new task, but only while the isFirstAlert preference is
 * true (it defaults to true) and TouchService reports itself enabled. After BackToAppConsumer sets
 * isFirstAlert to false, the dialog no longer opens.
 */
package b.d.b.ui.listener;

import android.content.Intent;
import android.view.accessibility.AccessibilityManager;

import app.log.AppLog;

import com.huawei.kassistant.customize.dialog.ActivityDialog;
import com.huawei.kassistant.service.TouchService;
import com.huawei.kassistant.ui.activity.MainActivity;

public final class AccessibilityStateListener implements AccessibilityManager.AccessibilityStateChangeListener {
    public final MainActivity activity;

    public AccessibilityStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAccessibilityStateChanged(boolean enabled) {
        if (enabled) {
            AppLog.log(MainActivity.TAG, "Accessibility service started");
            if (AppLog.getBoolean("isFirstAlert", true) && TouchService.isEnabled()) {
                Intent intent = new Intent(activity, ActivityDialog.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } else {
            AppLog.log(MainActivity.TAG, "Accessibility service stopped");
        }
    }
}
