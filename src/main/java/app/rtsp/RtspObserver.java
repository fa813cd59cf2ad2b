package app.rtsp;

/**
 * Callbacks of RtspNetManager: the sink's connection, its responses and requests, and its loss.
 */
public interface RtspObserver {

    void onPeerConnected();

    void onPeerGone(boolean flag);

    boolean onResponse(RtspParser parser);

    void onRequest(RtspParser parser);
}
