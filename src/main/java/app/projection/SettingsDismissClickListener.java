/*
 * Shared click handler that only logs a negative-button click on the go-to-settings prompt, under
 * the Wi-Fi projection fragment's tag; it holds no state.
 */
package app.projection;

import android.view.View;

import app.log.AppLog;

/**
 * SettingsDismissClickListener
 */
public final class SettingsDismissClickListener implements View.OnClickListener {
    public static final SettingsDismissClickListener instance;

    @Override
    public final void onClick(final View view) {
        AppLog.info(WifiProjectionFragment.TAG, "goto setting: negative button clicked");
    }

    public SettingsDismissClickListener() {
    }

    static {
        instance = new SettingsDismissClickListener();
    }
}
