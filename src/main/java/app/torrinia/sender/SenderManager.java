/*
 * Holds the shared state for serving two tracks over TCP: per-slot arrays of client ports, queues,
 * sockets and channels, with slot 0 video and slot 1 audio, plus the server socket, running flag
 * and listener. AcceptThread fills these arrays as clients connect, each ClientChannel tunes its
 * socket and creates the buffered output, and FrameSendRunnable writes frames to it. judgeRemoteIp
 * admits a client only when its remote address string equals the expected one.
 */
package app.torrinia.sender;

import android.util.Log;

import app.log.LogUtil;
import app.log2.Logger;
import app.log2.NetworkUtils;
import media.bitrate.control.PacketQueue;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class SenderManager {
    public static final Logger log = Logger.getInstance();
    public final SenderManager.ClientChannel[] channels = {null, null};
    /**
     * Expected client source port per slot; a slot left at 0 never matches a connected client's
     * port.
     */
    public final int[] ports = {0, 0};
    public final PacketQueue[] senderQueues = {null, null};
    public final Socket[] sockets = {null, null};
    public final TorriNiaSender.SenderCallback listener;
    /**
     * Polled by AcceptThread, which ends its loop and closes serverSocket once this is false.
     */
    public boolean running = false;
    public ServerSocket serverSocket;

    public SenderManager(TorriNiaSender.SenderCallback senderCallback) {
        this.listener = senderCallback;
    }

    public final boolean judgeRemoteIp(String str, Socket socket) {
        Log.e("TorriNia-M-TorriNiaSenderManager", log.format("judgeRemoteIp in"));
        String remoteIp = NetworkUtils.getRemoteIp(socket);
        // A null address from NetworkUtils counts as a mismatch.
        boolean equals = remoteIp != null && remoteIp.equals(str);
        if (equals) {
            Log.e("TorriNia-M-TorriNiaSenderManager", log.format("judgeRemoteIp out, return true"));
        } else {
            Log.e("TorriNia-M-TorriNiaSenderManager", log.format("ERROR : judgeRemoteIp out, return false"));
        }
        return equals;
    }

    public class ClientChannel {
        public final int index;
        public final PacketQueue queue;
        public Socket socket;
        public final String mediaType;
        public BufferedOutputStream output;
        /**
         * Starts false; FrameSendRunnable sends only while it is true.
         */
        public boolean active;

        public ClientChannel(PacketQueue packetQueue, int i) {
            this.queue = packetQueue;
            this.active = false;
            this.index = i;
            // Index 0 is labelled Video and any other index Audio; the label only appears in send
            // logs.
            this.mediaType = i == 0 ? "Video" : "Audio";
        }

        // Gives the send loop access to the manager that owns this channel.
        SenderManager owner() {
            return SenderManager.this;
        }

        public void configure(Socket socket) {
            this.socket = socket;
            while (true) {
                try {
                    // Requests a 512 KiB send and 1 MiB receive buffer; the system may adjust
                    // them, so the actual send size is logged.
                    socket.setSendBufferSize(524288);
                    this.socket.setReceiveBufferSize(1048576);
                    Log.i("TorriNia-M-TorriNiaSenderManager", SenderManager.log.format("TCP SendBufferSize is : " + this.socket.getSendBufferSize()));
                    this.socket.setTrafficClass(188);
                    // Disables Nagle's algorithm so small frames leave without waiting to be
                    // coalesced.
                    this.socket.setTcpNoDelay(true);
                    this.socket.setKeepAlive(true);
                    this.output = new BufferedOutputStream(this.socket.getOutputStream());
                    return;
                } catch (IOException e) {
                    // On failure the error is only logged and output keeps its old value, null for
                    // a new channel.
                    LogUtil.logIoError(e, LogUtil.newBuilder("ERROR : configure IOException : "), SenderManager.log, "TorriNia-M-TorriNiaSenderManager");
                    return;
                }
            }
        }

    }
}
