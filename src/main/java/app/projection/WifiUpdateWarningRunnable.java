package app.projection;

import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.ui.activity.MainActivity;

/**
 * WifiUpdateWarningRunnable
 */
public final class WifiUpdateWarningRunnable implements Runnable {
    public static final WifiUpdateWarningRunnable instance;

    /**
     * Does the same as UsbUpdateWarningRunnable, for the Wi-Fi projection (an outdated PC program).
     * Does nothing when no main activity exists.
     */
    @Override
    public final void run() {
        final MainActivity mainActivity = KpApplication.instance.getMainActivity();
        if (mainActivity != null) {
            mainActivity.showUpdateWarning();
        }
    }

    static {
        instance = new WifiUpdateWarningRunnable();
    }

    public WifiUpdateWarningRunnable() {
    }
}
