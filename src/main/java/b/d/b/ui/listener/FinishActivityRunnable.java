/*
 * Closes PinCodeActivity with no closing animation. The zero arguments to
 * overridePendingTransition apply to the finish call just before it.
 */
package b.d.b.ui.listener;

import com.huawei.kassistant.ui.activity.PinCodeActivity;

public final class FinishActivityRunnable implements Runnable {
    public final PinCodeActivity activity;

    public FinishActivityRunnable(PinCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
