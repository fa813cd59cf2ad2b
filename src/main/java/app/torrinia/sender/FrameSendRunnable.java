/*
 * Sends one ClientChannel's frames from its queue over its socket while the channel is active,
 * each as a 4-byte length from NetworkUtils.intToBytes followed by the payload. A write failure is
 * reported to the owner's listener with the channel index and ends sending. When sending ends, by
 * failure or by active going false, the output and socket are closed and the runnable returns.
 */
package app.torrinia.sender;

import app.log.LogUtil;
import torrinia.cast.format.MediaManager;
import app.log2.NetworkUtils;
import media.bitrate.control.FrameBuffer;
import media.bitrate.control.SenderQueue;

import java.io.IOException;

public final class FrameSendRunnable implements Runnable {
    public final SenderManager.ClientChannel channel;

    public FrameSendRunnable(SenderManager.ClientChannel channel) {
        this.channel = channel;
    }

    @Override
    public final void run() {
        SenderManager.ClientChannel channel = this.channel;
        while (true) {
            boolean sending = true;
            while (sending && channel.active) {
                // dequeue may return null, in which case the loop polls again at once.
                FrameBuffer frame = ((SenderQueue) channel.queue).dequeue();
                if (frame == null) {
                    continue;
                }
                byte[] data = frame.getData();
                try {
                    int length = data.length;
                    SenderManager.log.debug("TorriNia-M-TorriNiaSenderManager", "[" + channel.mediaType + "] TCP send frame, SequenceNumber = " + frame.sequence + ", frameLength is : " + length);
                    // For a 1000-byte frame, 1004 bytes go out: these 4 length bytes, then the
                    // data.
                    byte[] lengthBytes = NetworkUtils.intToBytes(length);
                    // Channels sharing one socket (the USB relay) write whole frames in turn.
                    synchronized (channel.socket) {
                        channel.output.write(lengthBytes);
                        channel.output.write(data);
                        // Flushing inside the lock makes the whole frame leave the buffer before
                        // another channel can write.
                        channel.output.flush();
                    }
                    SenderManager.log.debug("TorriNia-M-TorriNiaSenderManager", "[" + channel.mediaType + "] TCP send frame done, frameLength is: " + length);
                } catch (IOException e) {
                    LogUtil.logIoError(e, LogUtil.newBuilder("ERROR : sendData IOException : "), SenderManager.log, "TorriNia-M-TorriNiaSenderManager");
                    TorriNiaSender.SenderCallback senderCallback = channel.owner().listener;
                    if (senderCallback != null) {
                        senderCallback.onServerError(channel.index);
                        // Either way the loop stops after a failed write; only the callback
                        // depends on the listener.
                        sending = false;
                    } else {
                        sending = false;
                    }
                }
            }
            try {
                // Output is null if configure failed before creating it.
                if (channel.output != null) {
                    channel.output.close();
                }
                if (channel.socket != null) {
                    channel.socket.close();
                }
                return;
            } catch (IOException e) {
                LogUtil.logIoError(e, LogUtil.newBuilder("ERROR : IOException : "), SenderManager.log, "TorriNia-M-TorriNiaSenderManager");
                return;
            }
        }
    }
}
