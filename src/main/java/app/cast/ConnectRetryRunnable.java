/*
 * Worker-pool task for a phone already on the device's network whose mobile-data use was agreed
 * earlier; it gives the heartbeat socket the manager's weak callback.
 */
package app.cast;

import app.net.connection.HeartbeatSocket;

public final class ConnectRetryRunnable implements Runnable
{
    public final WifiCastManager manager;
    
    public ConnectRetryRunnable(final WifiCastManager manager) {
        this.manager = manager;
    }
    
    @Override
    public final void run() {
        HeartbeatSocket.getInstance().setListener(this.manager.callbackRef);
    }
}
