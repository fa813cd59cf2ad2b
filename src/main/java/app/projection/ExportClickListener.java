package app.projection;

import android.view.View;

import app.util.AppUtils;

/**
 * ExportClickListener
 */
public final class ExportClickListener implements View.OnClickListener {
    public final WifiProjectionFragment bluetoothFragment;

    /**
     * Passes the fragment's projection data to the share helper each time the view is clicked.
     */
    @Override
    public void onClick(final View view) {
        AppUtils.share(this.bluetoothFragment.getProjectionData());
    }

    public ExportClickListener(final WifiProjectionFragment fragment) {
        this.bluetoothFragment = fragment;
    }
}
