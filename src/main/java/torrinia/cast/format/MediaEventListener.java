package torrinia.cast.format;

/**
 * Media events of a session: the media senders' connection state and the ping tool's network
 * reports.
 */
public interface MediaEventListener {
    void onMediaConnected();

    void onConnectedPending();

    void onConnectedFail();

    /**
     * The ping tool's reports say which side cannot be reached.
     */
    void onHostNetworkUnreachable();

    void onLocalNetworkUnreachable();

    void onNetworkUnreachable();
}
