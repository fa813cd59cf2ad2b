/*
 * Shared click handler for the negative button of the go-to-settings prompt; its only action is a
 * log line under the Wi-Fi projection fragment's tag.
 */
package app.projection;

import android.view.View;

import app.log.AppLog;

/**
 * SettingsCancelClickListener
 */
public final class SettingsCancelClickListener implements View.OnClickListener {
    public static final SettingsCancelClickListener instance;

    @Override
    public void onClick(final View view) {
        AppLog.info(WifiProjectionFragment.TAG, "goto setting: negative button clicked");
    }

    static {
        instance = new SettingsCancelClickListener();
    }

    public SettingsCancelClickListener() {
    }
}
