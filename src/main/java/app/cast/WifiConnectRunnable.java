/*
 * Worker-pool task queued after the user accepts the mobile-data warning; it gives the heartbeat
 * socket the manager's weak callback as its listener.
 */
package app.cast;

import app.net.connection.HeartbeatSocket;

public final class WifiConnectRunnable implements Runnable
{
    public final WifiCastManager manager;
    
    public WifiConnectRunnable(final WifiCastManager manager) {
        this.manager = manager;
    }
    
    @Override
    public final void run() {
        HeartbeatSocket.getInstance().setListener(this.manager.callbackRef);
    }
}
