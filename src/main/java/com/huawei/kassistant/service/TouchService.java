package com.huawei.kassistant.service;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.huawei.kassistant.KpApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import app.cast.WifiCastManager;
import app.log.AppLog;
import app.net.wifi.DeviceInfo;
import b.d.b.accessibility.AccessibilityNavigator;
import b.d.b.accessibility.ClickAppNodeConsumer;
import b.d.b.accessibility.ClickNodeConsumer;
import b.d.b.accessibility.CloseDialogConsumer;
import b.d.b.accessibility.ProjectionDeviceFoundConsumer;
import b.d.b.accessibility.ProjectionSwitchClicker;
import b.d.b.accessibility.SettingsNavigator;

/**
 * Accessibility service that walks the phone's Settings for the app: to the wireless projection,
 * where it turns projection on and taps the PC's row, and to the system manager's startup list,
 * where it lets the app run in the background. It acts on each window event by the KpApplication
 * flags: wirelessProjectionPending starts the wireless projection to the scanned PC
 * (OpenProjectionSettingsRunnable), backgroundRunningPending the background-running settings
 * (OpenBackgroundAppsClickListener).
 */
public class TouchService extends AccessibilityService {
    public static final String TAG = "TouchService";

    /**
     * Rows of a Settings page and their titles
     */
    public static final String LIST_ID = "android:id/list";
    public static final String TITLE_ID = "android:id/title";

    /**
     * The wireless projection switch on its Settings page
     */
    public static final String PROJECTION_SWITCH_ID = "android:id/switch_widget";

    public static final String SWITCHER_ID = "com.huawei.systemmanager:id/switcher";

    /**
     * Makes sure the projection switch is clicked once a run
     */
    public static volatile boolean projectionSwitchClicked = false;

    /**
     * Whether the user has turned this service on in the accessibility settings
     */
    public static boolean isEnabled() {
        KpApplication context = KpApplication.instance;
        // Without the application instance the service counts as off.
        if (context == null
                || Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false;
        }
        // The setting holds component names split by ':'. An entry that does not parse gives null,
        // which never equals self.
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(services)) {
            return false;
        }
        ComponentName self = new ComponentName(context, TouchService.class);
        for (String service : services.split(":")) {
            ComponentName name = ComponentName.unflattenFromString(service);
            if (self.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first node under root (root included) with the view id
     */
    public static Optional<AccessibilityNodeInfo> findNodeById(AccessibilityNodeInfo root, String viewId) {
        if (root == null) {
            return Optional.empty();
        }
        if (TextUtils.equals(root.getViewIdResourceName(), viewId)) {
            return Optional.of(root);
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            // Depth-first and pre-order. A null child ends only that branch.
            Optional<AccessibilityNodeInfo> node = findNodeById(root.getChild(i), viewId);
            if (node.isPresent()) {
                return node;
            }
        }
        return Optional.empty();
    }

    /**
     * The row of the container whose textViewId node shows the text
     */
    public static Optional<AccessibilityNodeInfo> findChildByText(AccessibilityNodeInfo root, String containerId,
            String text, String textViewId) {
        // Only direct rows of the container can match. The title node may sit at any depth inside
        // a row, and its text must match exactly.
        AccessibilityNodeInfo container = findNodeById(root, containerId).orElse(null);
        if (container == null) {
            return Optional.empty();
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            AccessibilityNodeInfo row = container.getChild(i);
            for (AccessibilityNodeInfo title : findNodesById(row, textViewId, new ArrayList<>())) {
                if (title.getText() != null && TextUtils.equals(title.getText().toString(), text)) {
                    return Optional.of(row);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Adds every match under root, pre-order, to found and returns that same list. A null root
     * adds nothing.
     */
    public static List<AccessibilityNodeInfo> findNodesById(AccessibilityNodeInfo root, String viewId,
            List<AccessibilityNodeInfo> found) {
        if (root == null) {
            return found;
        }
        if (TextUtils.equals(root.getViewIdResourceName(), viewId)) {
            found.add(root);
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            findNodesById(root.getChild(i), viewId, found);
        }
        return found;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        KpApplication application = KpApplication.instance;
        // Outside a projection run the guard is cleared, so the next run clicks the switch again.
        if (!application.wirelessProjectionPending) {
            projectionSwitchClicked = false;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return;
        }
        // Projection wins when both flags are set.
        if (application.wirelessProjectionPending) {
            openProjection(root);
        } else if (application.backgroundRunningPending) {
            openBackgroundApps(root);
        }
    }

    /**
     * Settings -> "更多连接" -> "无线投屏": turns projection on and taps the PC's row
     */
    public final void openProjection(AccessibilityNodeInfo root) {
        DeviceInfo deviceInfo = WifiCastManager.getInstance().deviceInfo;
        // Without a scanned PC there is no row to tap, so the event is ignored.
        if (deviceInfo == null) {
            return;
        }
        // On the projection page the switch is clicked once per run. The PC's row, matched by
        // exact device name, is looked for on every event until it shows up.
        Optional<AccessibilityNodeInfo> projectionSwitch = findNodeById(root, PROJECTION_SWITCH_ID);
        if (projectionSwitch.isPresent()) {
            if (!projectionSwitchClicked) {
                projectionSwitchClicked = true;
                projectionSwitch.ifPresent(ProjectionSwitchClicker.INSTANCE);
            }
            findChildByText(root, LIST_ID, deviceInfo.deviceName, TITLE_ID)
                    .ifPresent(new ProjectionDeviceFoundConsumer(deviceInfo));
            return;
        }
        // On the connection page, open the projection entry.
        Optional<AccessibilityNodeInfo> projectionEntry = findChildByText(root, LIST_ID, "无线投屏", TITLE_ID);
        if (projectionEntry.isPresent()) {
            // each visit of the projection page turns its switch on once
            projectionSwitchClicked = false;
            projectionEntry.ifPresent(ClickNodeConsumer.INSTANCE);
            return;
        }
        // Anywhere else, step towards the connection settings.
        SettingsNavigator.openConnectionSettings(root);
    }

    /**
     * Settings -> "应用" -> "应用启动管理" -> the app's switch in the system manager -> its dialog
     */
    public final void openBackgroundApps(AccessibilityNodeInfo root) {
        // Last step: the system manager dialog (button1) after the app's switch was handled.
        if (AccessibilityNavigator.switchHandled && findNodeById(root, "android:id/button1").isPresent()) {
            List<AccessibilityNodeInfo> switchers = findNodesById(root, SWITCHER_ID, new ArrayList<>());
            // No switches yet, so a later event tries again.
            if (switchers.isEmpty()) {
                return;
            }
            // Every switch but the last is turned on, and the last goes to CloseDialogConsumer.
            // With one switch, only the hand-off happens.
            for (AccessibilityNodeInfo switcher : switchers.subList(0, switchers.size() - 1)) {
                if (!switcher.isChecked()) {
                    switcher.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                }
            }
            new CloseDialogConsumer(root).accept(switchers.get(switchers.size() - 1));
            return;
        }
        // On the system manager's app list, go to the app's switch.
        if (findNodeById(root, "com.huawei.systemmanager:id/lv_listview").isPresent()) {
            AccessibilityNavigator.openSystemManagerSwitch(root);
            return;
        }
        // On the Applications page, open the startup management entry.
        Optional<AccessibilityNodeInfo> launchEntry = findChildByText(root, LIST_ID, "应用启动管理", TITLE_ID);
        if (launchEntry.isPresent()) {
            launchEntry.ifPresent(ClickAppNodeConsumer.INSTANCE);
            return;
        }
        // Anywhere else, step towards the Applications settings.
        AccessibilityNavigator.openApplicationSettings(root);
    }

    @Override
    public void onInterrupt() {
        AppLog.info(TAG, "interrupted");
    }
}
