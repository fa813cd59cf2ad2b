package b.d.b.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import app.util.IoUtils;

import java.util.function.Consumer;

/**
 * Acts at most once until BackToAppConsumer resets AccessibilityNavigator.switchHandled.
 */
public final class SwitcherToggleConsumer implements Consumer {
    public static final SwitcherToggleConsumer INSTANCE = new SwitcherToggleConsumer();

    @Override
    public final void accept(Object object) {
        if (AccessibilityNavigator.switchHandled) {
            return;
        }
        // The flag is set before any click, so another call in the same run returns at once even
        // if the clicks below have no effect.
        AccessibilityNavigator.switchHandled = true;
        AccessibilityNodeInfo switcher = (AccessibilityNodeInfo) object;
        // An unchecked switch gets two clicks 50 ms apart; a checked one gets only the single
        // click below.
        if (!switcher.isChecked()) {
            switcher.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            IoUtils.sleepQuietly(50);
        }
        switcher.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }
}
