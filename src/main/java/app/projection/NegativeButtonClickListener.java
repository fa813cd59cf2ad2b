/*
 * Negative-button handler for the finish-projection dialog that only writes a log line, shared as
 * one stateless INSTANCE.
 */
package app.projection;

import android.view.View;

import app.log.AppLog;

public final class NegativeButtonClickListener implements View.OnClickListener {
    public static final NegativeButtonClickListener INSTANCE = new NegativeButtonClickListener();

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AppLog.log(UsbProjectionFragment.TAG, "finish projection: negative button clicked");
    }
}
