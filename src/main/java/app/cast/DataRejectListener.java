/*
 * Negative button of the mobile-data warning: it logs the refusal and disconnects the WLAN
 * connector, storing nothing, so the next attempt asks again.
 */
package app.cast;

import android.view.View;

import app.log.AppLog;
import app.net.wifi.WifiConnector;

public final class DataRejectListener implements View.OnClickListener
{
    public static final DataRejectListener INSTANCE;
    
    static {
        INSTANCE = new DataRejectListener();
    }
    
    @Override
    public final void onClick(final View view) {
        AppLog.info(WifiCastManager.TAG, "user has rejected to use mobile data");
        WifiConnector.getInstance().disconnect();
    }
}
