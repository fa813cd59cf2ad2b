/*
 * Shared click handler for the negative button of the finish-projection prompt; it only writes a
 * log line under the Wi-Fi projection fragment's tag.
 */
package app.projection;

import android.view.View;

import app.log.AppLog;

/**
 * ProjectionCancelClickListener
 */
public final class ProjectionCancelClickListener implements View.OnClickListener {
    public static final ProjectionCancelClickListener instance;

    @Override
    public void onClick(final View view) {
        AppLog.info(WifiProjectionFragment.TAG, "finish projection: negative button clicked");
    }

    static {
        instance = new ProjectionCancelClickListener();
    }

    public ProjectionCancelClickListener() {
    }
}
