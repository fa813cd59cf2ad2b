package app.projection;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;

/**
 * Click handler that opens the system Wi-Fi settings from the Wi-Fi projection fragment, using
 * request code 2 so the fragment can tell this result apart.
 */
public final class WifiSettingsClickListener implements View.OnClickListener {
    public final WifiProjectionFragment fragment;

    public WifiSettingsClickListener(WifiProjectionFragment wifiProjectionFragment) {
        this.fragment = wifiProjectionFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Fragment fragment = this.fragment;
        String tag = AppUtils.TAG;
        // Opens the system Wi-Fi settings and waits for the result
        fragment.startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 2);
    }
}
