package app.projection;

import app.util.AppUtils;
import com.huawei.kassistant.KpApplication;

/**
 * EnableLocationRunnable
 */
public final class EnableLocationRunnable implements Runnable {
    public final WifiProjectionFragment fragment;

    /**
     * Sets the application-wide flags first, initialized to true and inForeground to false, and
     * then shows the location guide for this fragment.
     */
    @Override
    public final void run() {
        KpApplication.instance.isInitialized = true;
        KpApplication.instance.isInForeground = false;
        AppUtils.showLocationGuide(fragment);
    }

    public EnableLocationRunnable(final WifiProjectionFragment fragment) {
        this.fragment = fragment;
    }
}
