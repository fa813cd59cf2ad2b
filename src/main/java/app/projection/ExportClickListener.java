package app.projection;

import android.view.View;

import app.util.AppUtils;

/**
 * ExportClickListener
 */
public final class ExportClickListener implements View.OnClickListener {
    public final WifiProjectionFragment bluetoothFragment;

    /**
     * Opens the app's settings page, where the denied permission can be granted.
     */
    @Override
    public void onClick(final View view) {
        AppUtils.openAppSettings(this.bluetoothFragment.requireActivity());
    }

    public ExportClickListener(final WifiProjectionFragment fragment) {
        this.bluetoothFragment = fragment;
    }
}
