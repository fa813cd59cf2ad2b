/*
 * Shared click handler for the negative button of the enable-location prompt; its only action is a
 * log line under the Wi-Fi projection fragment's tag.
 */
package app.projection;

import android.view.View;

import app.log.AppLog;

/**
 * LocationCancelClickListener
 */
public final class LocationCancelClickListener implements View.OnClickListener {
    public static final LocationCancelClickListener instance;

    @Override
    public void onClick(final View view) {
        AppLog.info(WifiProjectionFragment.TAG, "enable location: negative button clicked");
    }

    static {
        instance = new LocationCancelClickListener();
    }

    public LocationCancelClickListener() {
    }
}
