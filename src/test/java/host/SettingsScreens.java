// Stand-in for the phone: its Settings, startup list and wireless projection screens.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.huawei.kassistant.service.TouchService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The phone's own screens that Robolectric lacks: the Settings app, the system manager's startup list and the OS's
 * wireless projection, as a zh-CN phone shows them. They are presented to the app's accessibility service
 * (TouchService, created as the OS does once the user enables it) as node trees with the ids and texts of those
 * screens; the clicks and scrolls the service performs are recorded in {@link #actions} and move between screens.
 * Tapping the PC's row in the wireless projection list connects the OS's projection to the PC ({@link #pcReached}).
 */
public class SettingsScreens {
    private static final String TITLE = "android:id/title";
    private static final String LIST = "android:id/list";
    private static final String MANAGER_TITLE = "com.huawei.systemmanager:id/tv_title";
    private static final String SWITCHER = "com.huawei.systemmanager:id/switcher";
    /**
     * Titles as the screens show them, in order. The texts double as action names and screen names
     * below.
     */
    private static final List<String> DASHBOARD = Arrays.asList("WLAN", "蓝牙", "移动网络", "更多连接", "桌面和壁纸",
            "显示和亮度", "声音和振动", "通知", "应用", "电池", "存储");
    private static final List<String> MORE = Arrays.asList("NFC", "华为分享", "无线投屏", "打印", "VPN");
    private static final List<String> APPS = Arrays.asList("应用管理", "应用启动管理", "默认应用", "权限管理");
    private static final List<String> ALLOW = Arrays.asList("允许自启动", "允许关联启动", "允许后台活动");
    /** Rows of the startup list that fit on the screen. */
    private static final int PAGE = 5;

    /** What the service did, one entry an action, e.g. "click 更多连接", "scroll 启动管理". */
    public final List<String> actions = new ArrayList<>();
    /** The PC as the OS's wireless projection finds it (its name) and what happens when it is tapped. */
    public String pcName;
    public Runnable pcReached;
    public TouchService service;
    /** Wireless projection switch; whether this app's startup is managed automatically; its manual allowances. */
    public boolean projectionOn;
    public boolean autoManaged = true;
    /**
     * Copied from the dialog only when it is confirmed with 确定.
     */
    public final boolean[] allowed = new boolean[ALLOW.size()];
    /**
     * The dialog's switches while it is open, reset to all off each time it opens.
     */
    private final boolean[] dialogSwitches = new boolean[ALLOW.size()];
    /**
     * The other apps of the startup list. The app's own row is appended last, making eight rows.
     */
    private final List<String> startupApps = new ArrayList<>(Arrays.asList("备忘录", "计算器", "日历", "天气", "图库",
            "相机", "音乐"));
    /** Rows of the Settings dashboard that fit on the screen (all, unless a test makes the screen smaller). */
    public int dashboardRows = DASHBOARD.size();
    /**
     * Index of the first dashboard row shown. Opening Settings resets it, but opening
     * accessibility does not.
     */
    private int dashboardTop;
    /**
     * Index of the first startup-list row shown, reset when the list is opened from 应用.
     */
    private int listTop;
    private String screen;
    /**
     * Set whenever a new window has to be announced to the service.
     */
    private boolean changed;

    /** Opens the screen an intent of the app asks for (then {@link #drive}); false when it is none of these. */
    public boolean opens(Intent intent) {
        if (Settings.ACTION_SETTINGS.equals(intent.getAction())) {
            dashboardTop = 0;
            go("设置");
        } else if (Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(intent.getAction())) {
            go("无障碍");
        } else {
            // Any other intent is left to the caller.
            return false;
        }
        return true;
    }

    public boolean showing() {
        return screen != null;
    }

    /** The app comes back to the front; true when one of these screens covered it. */
    public boolean close() {
        boolean was = screen != null;
        screen = null;
        return was;
    }

    /** The user presses back: up one page; false once Settings is left. */
    public boolean back() {
        // up() changes the screen and drive() announces it.
        up();
        drive();
        return screen != null;
    }

    private void up() {
        if ("无线投屏".equals(screen)) {
            go("更多连接");
        } else if ("更多连接".equals(screen) || "应用".equals(screen)) {
            go("设置");
        } else if ("启动管理".equals(screen) || "手动管理".equals(screen)) {
            go("应用");
        } else {
            // From Settings or accessibility, back leaves these screens.
            screen = null;
        }
    }

    /** The user turns the app's service on in the accessibility settings: the OS binds it and tells the apps. */
    public void enableService() {
        Context app = RuntimeEnvironment.getApplication();
        // The settings are written before the service is created, so they already name it when it
        // starts.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new android.content.ComponentName(app, TouchService.class).flattenToString());
        service = Robolectric.buildService(TouchService.class).create().get();
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
    }

    private void go(String name) {
        screen = name;
        changed = true;
    }

    /** Tells the service of the new window, and of each that its clicks open in turn. */
    public void drive() {
        // each new window is an event for the service, which may act on it and so open the next one
        for (int events = 0; changed && screen != null && service != null && events < 50; events++) {
            // Cleared before the event, so only an action the service takes now sets it again. The
            // cap of 50 events stops a service that keeps acting.
            changed = false;
            // A fresh tree each time, built from the current state.
            AccessibilityNodeInfo root = tree();
            shadowOf(service).setRootInActiveWindow(root);
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(root.getPackageName());
            service.onAccessibilityEvent(event);
        }
    }

    /** The app's label as this zh-CN phone shows it. */
    private static String appLabel() {
        Context app = RuntimeEnvironment.getApplication();
        Configuration zh = new Configuration(app.getResources().getConfiguration());
        zh.setLocale(Locale.SIMPLIFIED_CHINESE);
        // Resolved in zh-CN whatever the test's locale, so the row and the switch action carry the
        // same text.
        return app.createConfigurationContext(zh).getString(app.getApplicationInfo().labelRes);
    }

    private AccessibilityNodeInfo tree() {
        boolean manager = "启动管理".equals(screen) || "手动管理".equals(screen);
        // Only the startup screens carry a root id. The package tells the service which app's
        // window it is.
        AccessibilityNodeInfo root = node(manager ? "com.huawei.systemmanager:id/root" : null, screen, null);
        root.setPackageName(manager ? "com.huawei.systemmanager" : "com.android.settings");
        if ("设置".equals(screen)) {
            AccessibilityNodeInfo container = add(root, node("com.android.settings:id/dashboard_container", null,
                    "滚动 设置"));
            // The window of visible rows: with dashboardRows 4 and dashboardTop 2, rows 移动网络 to
            // 显示和亮度 show.
            for (String title : DASHBOARD.subList(dashboardTop, Math.min(DASHBOARD.size(),
                    dashboardTop + dashboardRows))) {
                // The row is the clickable node, and its title is a child of it.
                add(add(container, node(null, null, "click " + title)), node(TITLE, title, null));
            }
        } else if ("无障碍".equals(screen)) {
            add(root, node(TITLE, appLabel(), null));
        } else if ("手动管理".equals(screen)) {
            for (int i = 0; i < ALLOW.size(); i++) {
                AccessibilityNodeInfo row = add(root, node(null, null, null));
                add(row, node(MANAGER_TITLE, ALLOW.get(i), null));
                add(row, node(SWITCHER, null, "switch " + ALLOW.get(i))).setChecked(dialogSwitches[i]);
            }
            add(root, node("android:id/button1", "确定", "click 确定"));
        } else if ("启动管理".equals(screen)) {
            AccessibilityNodeInfo list = add(root, node("com.huawei.systemmanager:id/lv_listview", null,
                    "滚动 启动管理"));
            List<String> apps = new ArrayList<>(startupApps);
            apps.add(appLabel());
            for (String app : apps.subList(listTop, Math.min(apps.size(), listTop + PAGE))) {
                AccessibilityNodeInfo row = add(list, node(null, null, null));
                add(row, node(MANAGER_TITLE, app, null));
                // Other apps always show on. The app's own switch shows whether it is managed
                // automatically.
                add(row, node(SWITCHER, null, "switch " + app)).setChecked(!app.equals(appLabel()) || autoManaged);
            }
        } else {
            add(root, node("com.android.settings:id/back", null, "click 返回"));
            AccessibilityNodeInfo list = add(root, node(LIST, null, null));
            // The projection list names the PC only while the switch is on and a name is set.
            List<String> rows = "更多连接".equals(screen) ? MORE : "应用".equals(screen) ? APPS
                    : projectionOn && pcName != null ? Arrays.asList(pcName) : new ArrayList<String>();
            if ("无线投屏".equals(screen)) {
                add(root, node("android:id/switch_widget", null, "switch 无线投屏")).setChecked(projectionOn);
            }
            for (String title : rows) {
                add(add(list, node(null, null, "click " + title)), node(TITLE, title, null));
            }
        }
        return root;
    }

    private static AccessibilityNodeInfo add(AccessibilityNodeInfo parent, AccessibilityNodeInfo child) {
        shadowOf(parent).addChild(child);
        return child;
    }

    /** A node; one with an action name answers clicks and scrolls through {@link #act}. */
    private AccessibilityNodeInfo node(String id, String text, String action) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setViewIdResourceName(id);
        node.setText(text);
        if (action != null) {
            // Only "switch " actions are checkable, which is what show() prints as [on] or [off].
            node.setCheckable(action.startsWith("switch "));
            shadowOf(node).setOnPerformActionListener((type, args) -> act(type, action));
        }
        return node;
    }

    private boolean act(int type, String action) {
        boolean scroll = type == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                || type == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD;
        // A scroll on a clickable node, or a click on a scrollable one, is refused and not
        // recorded.
        if (scroll != action.startsWith("滚动 ")) {
            return false;
        }
        // Recorded before the range checks below, so a refused scroll at either end still appears.
        actions.add(scroll ? action + (type == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? " ↓" : " ↑") : action);
        // The text after the first space: "switch 无线投屏" gives 无线投屏.
        String target = action.substring(action.indexOf(' ') + 1);
        if (scroll && "设置".equals(target)) {
            int top = dashboardTop + (type == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1);
            // With dashboardRows at its default of all 11, every dashboard scroll is refused.
            if (top < 0 || top + dashboardRows > DASHBOARD.size()) {
                return false;
            }
            dashboardTop = top;
            changed = true;
        } else if (scroll) {
            int top = listTop + (type == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1);
            // With eight rows and a page of five, listTop stays between 0 and 3.
            if (!"启动管理".equals(target) || top < 0 || top + PAGE > startupApps.size() + 1) {
                return false;
            }
            listTop = top;
            changed = true;
        } else if (action.equals("click 返回")) {
            up();
        } else if (action.startsWith("click ") && Arrays.asList("更多连接", "应用", "无线投屏").contains(target)) {
            go(target);
        } else if (action.equals("click 应用启动管理")) {
            listTop = 0;
            go("启动管理");
        } else if (action.equals("switch 无线投屏")) {
            projectionOn = !projectionOn;
            changed = true;
        } else if (action.equals("switch " + appLabel())) {
            // turning automatic management off asks, in a dialog, what the app may do by itself
            autoManaged = !autoManaged;
            Arrays.fill(dialogSwitches, false);
            if (!autoManaged) {
                go("手动管理");
            } else {
                changed = true;
            }
        } else if ("手动管理".equals(screen) && ALLOW.contains(target)) {
            // Only on the dialog screen, where it toggles without leaving it.
            dialogSwitches[ALLOW.indexOf(target)] = !dialogSwitches[ALLOW.indexOf(target)];
            changed = true;
        } else if (action.equals("click 确定")) {
            // 确定 commits the dialog and returns to the list.
            System.arraycopy(dialogSwitches, 0, allowed, 0, allowed.length);
            go("启动管理");
        } else if ("无线投屏".equals(screen) && target.equals(pcName)) {
            // the OS's own wireless projection connects to the PC
            if (pcReached != null) {
                // This action sets no change itself, so the screen stays as it is.
                pcReached.run();
            }
        }
        // Other actions that pass the check, such as a click on the WLAN row, succeed without
        // effect.
        return true;
    }

    /** The screen as text, one line a row: "[title]", then "text (id) [on|off]". */
    public String show() {
        StringBuilder out = new StringBuilder("== [phone] ").append(screen).append('\n');
        describe(tree(), 0, out);
        return out.toString();
    }

    private static void describe(AccessibilityNodeInfo node, int depth, StringBuilder out) {
        // Only nodes with text or a switch are printed. The rest only add a level of indent.
        if (node.getText() != null || node.isCheckable()) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            out.append(node.getText() != null ? node.getText() : "").append(node.isCheckable()
                    ? (node.isChecked() ? " [on]" : " [off]") : "").append('\n');
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            describe(node.getChild(i), depth + 1, out);
        }
    }
}
