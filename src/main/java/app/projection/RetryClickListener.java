/*
 * Click handler for a retry button; it calls startProjection on the Wi-Fi projection fragment
 * again.
 */
package app.projection;

import android.view.View;

/**
 * RetryClickListener
 */
public final class RetryClickListener implements View.OnClickListener {
    public final WifiProjectionFragment fragment;

    @Override
    public final void onClick(final View view) {
        this.fragment.startProjection();
    }

    public RetryClickListener(final WifiProjectionFragment fragment) {
        this.fragment = fragment;
    }
}
