package app.remote.control;

/**
 * Connection callbacks of the remote-control server.
 */
public interface RemoteControlCallback {

    void onConnectedSuccess();

    void onConnectedFail();

    void onDisconnected();
}
