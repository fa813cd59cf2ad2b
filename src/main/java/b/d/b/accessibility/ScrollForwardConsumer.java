package b.d.b.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.function.Consumer;

/**
 * Despite the class name, this scrolls the node backward.
 */
public final class ScrollForwardConsumer implements Consumer {
    public static final ScrollForwardConsumer INSTANCE = new ScrollForwardConsumer();

    @Override
    public final void accept(Object node) {
        ((AccessibilityNodeInfo) node).performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
    }
}
