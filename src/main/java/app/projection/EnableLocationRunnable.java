package app.projection;

import app.util.AppUtils;
import com.huawei.kassistant.KpApplication;

/**
 * EnableLocationRunnable
 */
public final class EnableLocationRunnable implements Runnable {
    public final WifiProjectionFragment fragment;

    /**
     * Sets wirelessProjectionPending to true and isInForeground to false first, and
     * then shows the location guide for this fragment.
     */
    @Override
    public final void run() {
        KpApplication.instance.wirelessProjectionPending = true;
        KpApplication.instance.isInForeground = false;
        AppUtils.showLocationGuide(fragment);
    }

    public EnableLocationRunnable(final WifiProjectionFragment fragment) {
        this.fragment = fragment;
    }
}
