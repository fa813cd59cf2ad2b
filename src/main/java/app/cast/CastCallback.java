/*
 * Receives cast connection events; the WLAN flow reports failures through onConnectFailed.
 */
package app.cast;

public interface CastCallback
{
    void onHeartbeatConnected();
    
    void onConnectFailed(final int reason);
    
    void onConnected();
    
    void onDisconnected();
}
