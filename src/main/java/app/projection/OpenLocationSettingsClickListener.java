/*
 * Click handler that opens the system location settings from the Wi-Fi projection fragment and
 * waits for a result.
 */
package app.projection;

import android.content.Intent;
import android.view.View;

/**
 * OpenLocationSettingsClickListener
 */
public final class OpenLocationSettingsClickListener implements View.OnClickListener {
    public final WifiProjectionFragment fragment;

    @Override
    public void onClick(final View view) {
        final Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        // Request code 1 is the code the fragment's onActivityResult receives when the user leaves
        // the settings screen.
        fragment.startActivityForResult(intent, 1);
    }

    public OpenLocationSettingsClickListener(final WifiProjectionFragment fragment) {
        this.fragment = fragment;
    }
}
