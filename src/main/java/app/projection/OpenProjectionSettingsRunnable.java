package app.projection;

import app.util.AppUtils;
import com.huawei.kassistant.KpApplication;

/**
 * OpenProjectionSettingsRunnable
 */
public final class OpenProjectionSettingsRunnable implements Runnable {
    public final WifiProjectionFragment fragment;

    /**
     * Sets wirelessProjectionPending to true and isInForeground to false first, and
     * then opens the Settings home, which TouchService walks to the projection settings.
     */
    @Override
    public final void run() {
        KpApplication.instance.wirelessProjectionPending = true;
        KpApplication.instance.isInForeground = false;
        AppUtils.openSettings(fragment);
    }

    public OpenProjectionSettingsRunnable(final WifiProjectionFragment fragment) {
        this.fragment = fragment;
    }
}
