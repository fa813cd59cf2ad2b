package app.projection;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;

/**
 * OpenAccessibilitySettingsClickListener
 */
public final class OpenAccessibilitySettingsClickListener implements View.OnClickListener {
    public final WifiProjectionFragment bluetoothFragment;

    /**
     * Opens the system accessibility settings screen. FLAG_ACTIVITY_NEW_TASK starts it as a
     * separate task, so back navigation may not come back to this fragment.
     */
    @Override
    public final void onClick(final View view) {
        final Fragment bluetoothFragment = this.bluetoothFragment;
        final String tagUtils = AppUtils.TAG;
        final Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        bluetoothFragment.startActivity(intent);
    }

    public OpenAccessibilitySettingsClickListener(final WifiProjectionFragment fragment) {
        this.bluetoothFragment = fragment;
    }
}
