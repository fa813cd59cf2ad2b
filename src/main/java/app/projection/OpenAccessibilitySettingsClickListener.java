/*
 * Click handler that opens the system accessibility settings screen from the Wi-Fi projection
 * fragment.
 */
package app.projection;

import android.content.Intent;
import android.view.View;

/**
 * OpenAccessibilitySettingsClickListener
 */
public final class OpenAccessibilitySettingsClickListener implements View.OnClickListener {
    public final WifiProjectionFragment fragment;

    @Override
    public final void onClick(final View view) {
        final Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
        // NEW_TASK starts the settings activity in its own task instead of placing it on the app's
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fragment.startActivity(intent);
    }

    public OpenAccessibilitySettingsClickListener(final WifiProjectionFragment fragment) {
        this.fragment = fragment;
    }
}
