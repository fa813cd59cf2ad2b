package app.projection;

import android.view.View;

import app.util.AppUtils;

/**
 * ExportClickListener
 */
public final class ExportClickListener implements View.OnClickListener {
    public final WifiProjectionFragment fragment;

    /**
     * Opens the app's settings page, where the denied permission can be granted.
     */
    @Override
    public void onClick(final View view) {
        AppUtils.openAppSettings(this.fragment.requireActivity());
    }

    public ExportClickListener(final WifiProjectionFragment fragment) {
        this.fragment = fragment;
    }
}
