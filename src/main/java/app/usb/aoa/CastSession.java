package app.usb.aoa;

/**
 * Marker type handed to the USB connect manager as its connection listener; it declares no
 * methods.
 */
public interface CastSession {
    /**
     * Sends an app event to the peer.
     */
    interface SessionEventListener {
        void sendEventChange(int type, int action, String param);
    }

    /**
     * Told when a ping finds the network or host unreachable.
     */
    interface NetworkCallback {
        void onLocalNetworkUnreachable();

        void onHostUnreachable();

        void onNetworkUnreachable();
    }
}
