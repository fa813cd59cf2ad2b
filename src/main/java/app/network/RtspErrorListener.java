package app.network;

/**
 * Error callback of the RTSP session.
 */
public interface RtspErrorListener {

    /**
     * The RTSP exchange failed or the peer was lost.
     */
    void onError();
}
