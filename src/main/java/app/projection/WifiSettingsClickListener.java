/*
 * Click handler that opens the system Wi-Fi settings for WifiProjectionFragment. Starting the
 * activity through the fragment delivers the result to that fragment's onActivityResult with
 * request code 2.
 */
package app.projection;

import android.content.Intent;
import android.view.View;

public final class WifiSettingsClickListener implements View.OnClickListener {
    public final WifiProjectionFragment fragment;

    public WifiSettingsClickListener(WifiProjectionFragment wifiProjectionFragment) {
        this.fragment = wifiProjectionFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Opens the system Wi-Fi settings and waits for the result
        fragment.startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 2);
    }
}
