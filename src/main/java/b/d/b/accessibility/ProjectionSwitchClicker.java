/*
 * Clicks the wireless projection switch. If the switch was already checked, a second click follows
 * 200 ms later, reversing the first, so a switch that was on is cycled rather than left off.
 */
package b.d.b.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import app.util.IoUtils;

import app.log.AppLog;

import java.util.function.Consumer;

public final class ProjectionSwitchClicker implements Consumer {
    public static final ProjectionSwitchClicker INSTANCE = new ProjectionSwitchClicker();

    @Override
    public final void accept(Object node) {
        AppLog.log(SettingsNavigator.TAG, "start to click wireless projection switch");
        AccessibilityNodeInfo info = (AccessibilityNodeInfo) node;
        boolean checked = info.isChecked();
        info.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        if (checked) {
            IoUtils.sleepQuietly(200);
            info.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
    }
}
