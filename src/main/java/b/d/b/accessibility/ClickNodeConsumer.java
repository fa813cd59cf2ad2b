/*
 * Performs a click on the accessibility node passed in, after casting the raw Object argument to
 * AccessibilityNodeInfo.
 */
package b.d.b.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.function.Consumer;

public final class ClickNodeConsumer implements Consumer {
    public static final ClickNodeConsumer INSTANCE = new ClickNodeConsumer();

    @Override
    public final void accept(Object node) {
        ((AccessibilityNodeInfo) node).performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }
}
