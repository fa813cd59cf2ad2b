/*
 * Sends heartbeats for HeartbeatSocket on a worker thread while the socket's reader runs
 * elsewhere. Once a second it frames an unencrypted HeartbeatReq body with the next sequence
 * number and writes it to the shared output. When running is cleared or output is missing, or a
 * write fails, it calls reconnect and exits. The next connect then starts a new sender.
 */
package app.net.connection;

import app.log.AppLog;
import app.net.protocol.JsonMessage;
import app.util.IoUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class HeartbeatRunnable implements Runnable {
    public final HeartbeatSocket heartbeatSocket;

    public HeartbeatRunnable(HeartbeatSocket heartbeatSocket) {
        this.heartbeatSocket = heartbeatSocket;
    }

    @Override // java.lang.Runnable
    public final void run() {
        HeartbeatSocket heartbeatSocket = this.heartbeatSocket;
        while (heartbeatSocket.running) {
            boolean sent = true;
            JSONObject createBody = JsonMessage.createBody("HeartbeatReq", null);
            // running may clear between the loop test and here, and output is null until a socket
            // has been set up.
            if (!heartbeatSocket.running || heartbeatSocket.output == null) {
                sent = false;
            } else {
                int i = heartbeatSocket.sequence;
                // The sequence wraps from Integer.MAX_VALUE to 1, as in ControlSocket.send.
                heartbeatSocket.sequence = i == Integer.MAX_VALUE ? 1 : i + 1;
                try {
                    // Unlike control messages, the heartbeat body is written without encryption.
                    JsonMessage.writeMessage(heartbeatSocket.output, createBody.toString().getBytes(StandardCharsets.UTF_8), heartbeatSocket.sequence);
                    String sendLog = "send body = " + createBody + " remote port " + heartbeatSocket.socket.getPort();
                } catch (IOException e) {
                    AppLog.error(HeartbeatSocket.TAG, "send message failed");
                    sent = false;
                }
            }
            if (!sent) {
                AppLog.error(HeartbeatSocket.TAG, "send heartbeat failed");
                // reconnect lets only its first caller through, so a failure seen by both this
                // sender and the reader causes a single reconnect.
                heartbeatSocket.reconnect();
                return;
            }
            // Sets the pace of the heartbeat at one request per second.
            IoUtils.sleepQuietly(1000L);
        }
    }
}
