package app.projection;

import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.ui.activity.MainActivity;

/**
 * UsbUpdateWarningRunnable
 */
public final class UsbUpdateWarningRunnable implements Runnable {
    public static final UsbUpdateWarningRunnable instance;

    /**
     * Asks the main activity, when one exists, to show its update warning. Does nothing when the
     * application holds no main activity.
     */
    @Override
    public final void run() {
        final MainActivity mainActivity = KpApplication.instance.getMainActivity();
        if (mainActivity != null) {
            mainActivity.showUpdateWarning();
        }
    }

    static {
        instance = new UsbUpdateWarningRunnable();
    }

    public UsbUpdateWarningRunnable() {
    }
}
