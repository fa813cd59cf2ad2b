/*
 * Ends an automation run on the node it is given: it clears backgroundRunningPending and both
 * navigator one-shot flags, marks the first alert as shown, and clicks the node. It then brings
 * MainActivity to the front with an OpenSuccess extra set to true.
 */
package b.d.b.accessibility;

import android.content.Intent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.util.IoUtils;

import app.log.AppLog;

import com.huawei.kassistant.KpApplication;

import java.util.function.Consumer;

public final class BackToAppConsumer implements Consumer {
    public static final BackToAppConsumer INSTANCE = new BackToAppConsumer();

    @Override
    public final void accept(Object node) {
        KpApplication.instance.backgroundRunningPending = false;
        // the flow ends here: a later run starts from the application entry again
        AccessibilityNavigator.foundApplication = false;
        AccessibilityNavigator.switchHandled = false;
        // AccessibilityStateListener opens its dialog only while isFirstAlert is true, so this
        // keeps that dialog from opening again.
        AppLog.putBoolean("isFirstAlert", false);
        ((AccessibilityNodeInfo) node).performAction(AccessibilityNodeInfo.ACTION_CLICK);
        IoUtils.sleepQuietly(50);
        AppLog.log(AccessibilityNavigator.TAG, "back to app");
        Intent intent = new Intent();
        intent.setClassName("com.huawei.kassistant", "com.huawei.kassistant.ui.activity.MainActivity");
        // CLEAR_TOP with SINGLE_TOP hands the intent to a MainActivity already in the task instead
        // of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("OpenSuccess", true);
        KpApplication.instance.startActivity(intent);
    }
}
