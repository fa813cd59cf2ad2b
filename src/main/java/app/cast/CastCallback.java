package app.cast;

/**
 * Receives the outcome of a cast connection attempt.
 */
public interface CastCallback
{
    void onHeartbeatConnected();
    
    void onConnectFailed(final int p0);
    
    void onConnected();
    
    void onDisconnected();
}
