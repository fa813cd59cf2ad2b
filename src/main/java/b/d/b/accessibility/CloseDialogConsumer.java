/*
 * Finishes a dialog step: it receives the dialog's switch and clicks it if it is unchecked, then
 * waits 50 ms. It then looks for button1 inside the dialog node held since construction and passes
 * that button to BackToAppConsumer.
 */
package b.d.b.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import app.util.IoUtils;

import app.log.AppLog;

import com.huawei.kassistant.service.TouchService;

import java.util.function.Consumer;

public final class CloseDialogConsumer implements Consumer {
    public final AccessibilityNodeInfo node;

    public CloseDialogConsumer(AccessibilityNodeInfo node) {
        this.node = node;
    }

    @Override
    public final void accept(Object switcher) {
        AccessibilityNodeInfo info = (AccessibilityNodeInfo) switcher;
        if (!info.isChecked()) {
            info.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
        IoUtils.sleepQuietly(50);
        AppLog.log(AccessibilityNavigator.TAG, "close startupAppControl dialog");
        // When no button1 node is found, nothing more happens and the run flags stay set.
        TouchService.findNodeById(node, "android:id/button1")
                .ifPresent(BackToAppConsumer.INSTANCE);
    }
}
