/*
 * Shared click handler that asks the WifiCastManager singleton to stop the current cast
 * connection; it holds no state, so one static instance serves every button.
 */
package app.projection;

import android.view.View;

import app.cast.WifiCastManager;

/**
 * StopProjectionClickListener
 */
public final class StopProjectionClickListener implements View.OnClickListener {
    public static final StopProjectionClickListener instance;

    @Override
    public final void onClick(final View view) {
        WifiCastManager.getInstance().stopConnect();
    }

    static {
        instance = new StopProjectionClickListener();
    }

    public StopProjectionClickListener() {
    }
}
