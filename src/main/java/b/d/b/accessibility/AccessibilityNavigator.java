/*
 * Drives settings screens one step per call through accessibility nodes: leave an inner page
 * through its back button, open an application entry in the settings dashboard, or find this app's
 * row in another list and toggle its switch. When the wanted entry is not on screen, the list is
 * scrolled and a later call looks again. Three static flags carry state between calls and across
 * classes. foundApplication and switchHandled make the entry click and the switch toggle happen
 * once per run until BackToAppConsumer clears them, and scrollAction keeps one scroll direction
 * that both lists share.
 */
package b.d.b.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import app.log.AppLog;

import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.R;
import com.huawei.kassistant.service.TouchService;

public class AccessibilityNavigator {
    public static final String TAG = "l";

    public static volatile boolean foundApplication = false;
    public static volatile boolean switchHandled = false;
    /**
     * Current scroll direction of scrollList; it flips whenever a scroll fails.
     */
    public static volatile int scrollAction = AccessibilityNodeInfo.ACTION_SCROLL_FORWARD;

    /**
     * Looks up the settings back button id first and the search-result back button id second. It
     * returns true after clicking either one, so the caller does nothing else in that step.
     */
    public static boolean clickBackButton(AccessibilityNodeInfo rootInfo) {
        AccessibilityNodeInfo node = TouchService.findNodeById(rootInfo, "com.android.settings:id/back")
            .orElse(TouchService.findNodeById(rootInfo, "com.android.settings:id/search_result_back")
            .orElse(null));
        if (node != null) {
            node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            return true;
        }
        return false;
    }

    public static void openApplicationSettings(AccessibilityNodeInfo rootInfo) {
        if (clickBackButton(rootInfo)) {
            return;
        }
        AccessibilityNodeInfo node = TouchService
            .findChildByText(rootInfo, "com.android.settings:id/dashboard_container",
                "应用", "android:id/title")
            .orElse(TouchService.findChildByText(rootInfo, "com.android.settings:id/dashboard_container",
                "应用和服务", "android:id/title").orElse(null));
        if (node == null) { // swipe to reveal more options
            scrollList(rootInfo, "com.android.settings:id/dashboard_container");
        } else if (!foundApplication) { // click application node
            foundApplication = true;
            AppLog.log(TAG, "found application node");
            node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
    }

    /**
     * The row must have a tv_title child whose text matches this app's app_name string. Its
     * switcher child then goes to SwitcherToggleConsumer, which acts only while switchHandled is
     * false.
     */
    public static void openSystemManagerSwitch(AccessibilityNodeInfo rootInfo) {
        AccessibilityNodeInfo node = TouchService
            .findChildByText(rootInfo, "com.huawei.systemmanager:id/lv_listview",
                KpApplication.instance.getString(R.string.app_name), "com.huawei.systemmanager:id/tv_title").orElse(null);
        if (node == null) {
            scrollList(rootInfo, "com.huawei.systemmanager:id/lv_listview");
        } else {
            TouchService.findNodeById(node, "com.huawei.systemmanager:id/switcher")
                .ifPresent(SwitcherToggleConsumer.INSTANCE);
        }
    }

    public static void scrollList(AccessibilityNodeInfo rootInfo, String id) {
        AccessibilityNodeInfo node = TouchService.findNodeById(rootInfo, id).orElse(null);
        if (node == null) {
            return;
        }
        // Example: at the end of a list, ACTION_SCROLL_FORWARD returns false, so scrollAction
        // becomes ACTION_SCROLL_BACKWARD. It stays backward for later calls, on either list, until
        // a backward scroll is refused as well.
        boolean handled = node.performAction(scrollAction);
        if (!handled) {
            // the list cannot move further this way, so scroll the other way
            scrollAction = scrollAction == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                ? AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                : AccessibilityNodeInfo.ACTION_SCROLL_FORWARD;
            node.performAction(scrollAction);
        }
    }
}
