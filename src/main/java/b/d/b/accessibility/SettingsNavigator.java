/*
 * Moves through the settings app toward a connection entry, one step per call. It stops while this
 * app is in the foreground; otherwise it leaves any inner page through a back button, or clicks
 * the dashboard entry with the given title, or scrolls the dashboard forward. Each call performs
 * at most one action.
 */
package b.d.b.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.service.TouchService;

public class SettingsNavigator {
    public static final String TAG = "k";

    public static void openConnectionSettings(AccessibilityNodeInfo rootInfo) {
        // Nothing is touched while this app itself is in front.
        if (KpApplication.instance.isInForeground) {
            return;
        }
        if (clickBackButton(rootInfo)) {
            return;
        }
        AccessibilityNodeInfo node = TouchService.findChildByText(
            rootInfo, "com.android.settings:id/dashboard_container",
            "更多连接", "android:id/title").orElse(null);
        if (node != null) {
            node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        } else {
            // Scrolling here is always forward, unlike AccessibilityNavigator.scrollList, which
            // flips direction when a scroll fails.
            TouchService.findNodeById(rootInfo, "com.android.settings:id/dashboard_container")
                .ifPresent(ScrollForwardConsumer.INSTANCE);
        }
    }

    public static boolean clickBackButton(AccessibilityNodeInfo rootInfo) {
        AccessibilityNodeInfo node = TouchService
            .findNodeById(rootInfo, "com.android.settings:id/back")
            .orElse(TouchService
                .findNodeById(rootInfo, "com.android.settings:id/search_result_back")
                .orElse(null));
        if (node != null) {
            node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            return true;
        }
        return false;
    }
}
