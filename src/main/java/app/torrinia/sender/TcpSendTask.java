/*
 * Drains a TcpSender's queue on a raised-priority thread while the sender is started, sending each
 * frame as a 4-byte length and then the payload. With a USB accessory connected it copies that
 * message into the sender's reusable buffer and hands it, with an 8-byte header, to
 * UsbConnectManager; otherwise it writes to the TCP output. A TCP write failure clears started,
 * ending the loop, and reports the track id to the listener.
 */
package app.torrinia.sender;

import android.util.Log;

import app.log.LogUtil;
import app.log.AppLog;
import app.usb.aoa.UsbConnectManager;
import app.log2.NetworkUtils;
import media.bitrate.control.FrameBuffer;
import media.bitrate.control.SenderQueue;

import java.io.IOException;

public final class TcpSendTask implements Runnable {
    public final TcpSender tcpSender;

    public TcpSendTask(TcpSender tcpSender) {
        this.tcpSender = tcpSender;
    }

    @Override
    public final void run() {
        TcpSender sender = this.tcpSender;
        try {
            // On Android's scale lower values mean higher priority, so -15 is well above the
            // default 0; failing to set it is only logged.
            android.os.Process.setThreadPriority(-15);
        } catch (IllegalArgumentException | SecurityException e) {
            LogUtil.logRuntimeError(e, LogUtil.newBuilder("ERROR : setThreadPriority Exception : "), TcpSender.log, "TorriNia-M-SenderTCP");
        }
        while (sender.started) {
            FrameBuffer frame = ((SenderQueue) sender.senderQueue).dequeue();
            if (frame != null) {
                byte[] data = frame.getData();
                int length = data.length;
                TcpSender.log.debug("TorriNia-M-SenderTCP", "[Video] TCP send frame, SequenceNumber = " + frame.sequence + ", frameLength is : " + length);
                if (UsbConnectManager.getInstance().accessoryConnected) {
                    // Over USB the frame goes out as an 8-byte header followed by the length-prefixed payload.
                    AppLog.writeInt(5, sender.header, 0);
                    // i is the relay message size passed to writeInt at offset 4: for a 1000-byte
                    // frame it is 1004, the 4 length bytes plus 1000 data bytes.
                    int i = length + 4;
                    AppLog.writeInt(i, sender.header, 4);
                    // buffer starts at 150000 bytes and grows for a larger frame, such as a keyframe.
                    if (sender.buffer.length < i) {
                        // The buffer only grows, so frames after a large one reuse the larger
                        // array.
                        sender.buffer = new byte[i];
                    }
                    System.arraycopy(NetworkUtils.intToBytes(length), 0, sender.buffer, 0, 4);
                    System.arraycopy(data, 0, sender.buffer, 4, length);
                    // Only the first i bytes are passed, since the buffer may be longer than this
                    // frame.
                    UsbConnectManager.getInstance().writeToAccessory(sender.header, 8, sender.buffer, i);
                } else {
                    try {
                        // A failed TCP write ends sending and is reported to the listener, which
                        // disconnects a streaming session.
                        AppLog.writeInt(5, sender.header, 0);
                        byte[] lengthBytes = NetworkUtils.intToBytes(length);
                        sender.output.write(lengthBytes);
                        sender.output.write(data);
                        sender.output.flush();
                    } catch (IOException e2) {
                        TcpSender.log.debug("TorriNia-M-SenderTCP", "[Video] TCP send frame IOException");
                        // Clearing started ends this loop after the current frame.
                        sender.started = false;
                        if (sender.listener != null) {
                            sender.listener.onServerError(sender.trackId);
                        }
                    }
                }
                TcpSender.log.debug("TorriNia-M-SenderTCP", "[Video] TCP send frame done, frameLength is: " + length);
            }
        }
        Log.i("TorriNia-M-SenderTCP", TcpSender.log.format("tcp send thread exit."));
    }
}
