package app.projection;

import android.view.View;

import app.util.AppUtils;

/**
 * OpenAppSettingsClickListener
 */
public final class OpenAppSettingsClickListener implements View.OnClickListener {
    public final WifiProjectionFragment fragment;

    /**
     * Opens the app's settings page, where the denied permission can be granted.
     */
    @Override
    public void onClick(final View view) {
        AppUtils.openAppSettings(this.fragment.requireActivity());
    }

    public OpenAppSettingsClickListener(final WifiProjectionFragment fragment) {
        this.fragment = fragment;
    }
}
