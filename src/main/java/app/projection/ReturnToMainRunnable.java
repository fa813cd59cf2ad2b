package app.projection;

import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.ui.activity.MainActivity;

/**
 * ReturnToMainRunnable
 */
public final class ReturnToMainRunnable implements Runnable {
    public static final ReturnToMainRunnable instance;

    /**
     * Does the same as ShowHomeActivityRunnable but logs under the WifiProjectionFragment tag.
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
        instance = new ReturnToMainRunnable();
    }

    public ReturnToMainRunnable() {
    }
}
