/*
 * Forwards each Wi-Fi availability event to WifiConnector.onConnectionSuccess while holding the
 * connector's lock, so it cannot overlap the timeout handler; SSID filtering happens there.
 */
package app.net.wifi;

import android.net.ConnectivityManager;
import android.net.Network;

public class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final WifiConnector connector;

    public WifiNetworkCallback(WifiConnector connector) {
        super();
        this.connector = connector;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        try {
            connector.lock.lock();
            WifiConnector.onConnectionSuccess(connector);
        } finally {
            connector.lock.unlock();
        }
    }
}
