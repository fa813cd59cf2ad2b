package b.d.b.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.function.Consumer;

/**
 * Scrolls the node forward, revealing the entries below the visible part.
 */
public final class ScrollForwardConsumer implements Consumer {
    public static final ScrollForwardConsumer INSTANCE = new ScrollForwardConsumer();

    @Override
    public final void accept(Object node) {
        ((AccessibilityNodeInfo) node).performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
    }
}
