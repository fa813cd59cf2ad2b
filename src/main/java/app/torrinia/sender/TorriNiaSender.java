/*
 * Base for track senders: holds the queue, listener, track id and started flag, and startSend
 * starts the sending thread at most once while started stays true. TcpSender supplies setupSource,
 * startSenderThread and stopSend.
 */
package app.torrinia.sender;

import android.util.Log;

import app.log2.Logger;
import media.bitrate.control.PacketQueue;

public class TorriNiaSender {
    public static final Logger log = Logger.getInstance();
    public SenderCallback listener = null;
    public int trackId;
    /**
     * Stays null when constructed with null, which is only logged.
     */
    public PacketQueue senderQueue = null;
    /**
     * Set by startSend and cleared by stopSend or a failed TCP write; TcpSendTask runs while it is
     * true.
     */
    public boolean started = false;

    public interface SenderCallback {
        void onServerConnected(int trackId);

        void onServerPending(int trackId);

        void onServerError(int trackId);
    }

    public TorriNiaSender(PacketQueue packetQueue) {
        Log.i("TorriNia-M-Sender", log.format("TorriNiaSender Constructor in"));
        if (packetQueue != null) {
            this.senderQueue = packetQueue;
        } else {
            Log.e("TorriNia-M-Sender", log.format("ERROR : TorriNiaSender Constructor in, with null senderQueue"));
        }
    }

    public void setListener(SenderCallback senderCallback, int trackId) {
        Log.i("TorriNia-M-Sender", log.format("setTorriNiaSenderListener"));
        this.listener = senderCallback;
        this.trackId = trackId;
    }

    /**
     * synchronized so two callers cannot both see false and start two threads; later calls just
     * return true.
     */
    public synchronized boolean startSend() {
        Log.i("TorriNia-M-Sender", log.format("startSend in"));
        if (!this.started) {
            this.started = true;
            startSenderThread();
        }
        return true;
    }

    public int setupSource(String str, String str2, int i) {
        throw null;
    }

    public void startSenderThread() {
        throw null;
    }

    public void stopSend() {
        throw null;
    }
}
