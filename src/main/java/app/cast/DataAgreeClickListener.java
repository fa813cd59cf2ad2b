/*
 * Positive button of the mobile-data warning: it saves the two preferences below, then queues the
 * heartbeat hookup on the worker pool.
 */
package app.cast;

import android.view.View;

import app.log.AppLog;

public final class DataAgreeClickListener implements View.OnClickListener
{
    public final WifiCastManager manager;
    
    public DataAgreeClickListener(final WifiCastManager manager) {
        this.manager = manager;
    }
    
    @Override
    public final void onClick(final View view) {
        final WifiCastManager manager = this.manager;
        AppLog.info(WifiCastManager.TAG, "user has agreed to use mobile data");
        // connectWifi compares against this saved ssid, so the same network skips the warning next
        // time.
        AppLog.putString("lastAgreedSsid", manager.deviceInfo.ssid);
        AppLog.putString("lastConnectedDevice", manager.deviceInfo.rawInfo);
        manager.executor.execute(new WifiConnectRunnable(manager));
    }
}
