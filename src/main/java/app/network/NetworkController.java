package app.network;

/**
 * Error callback of the RTSP session.
 */
public interface NetworkController {

    /**
     * The RTSP exchange failed or the peer was lost.
     */
    void onError();
}
