package torrinia.session;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.log.AppLog;
import app.net.socket.RtspSocket;
import app.usb.aoa.UsbConnectManager;
import b.d.b.executor.ThreadPoolManager;

/**
 * Hands the ports of a session's servers to the USB link: what 0 carries the RTSP server port in
 * arg1 and opens the RTSP relay; what 1 carries the media, remote-control and RTCP ports
 * (tsPort, rcPort, cpPort), which the link connects to once the PC reports its media ready.
 */
public class ChannelHandler extends Handler {
    private static final String TAG = "TorriNia-ChannelHandler";

    public ChannelHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        final UsbConnectManager manager = UsbConnectManager.getInstance();
        switch (msg.what) {
            case 0:
                // Copied into a final local so the worker can read it after the message is
                // recycled.
                final int rtspPort = msg.arg1;
                AppLog.info(TAG, "rtsp port " + rtspPort);
                // The relay connects on a worker thread, as this handler runs on the main looper.
                ThreadPoolManager.getInstance().getWorkerPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        RtspSocket rtspSocket = new RtspSocket(rtspPort);
                        rtspSocket.start();
                        // Published only after start() returns, so readers see the old value until
                        // then.
                        manager.rtspChannel = rtspSocket;
                    }
                });
                break;
            case 1:
                Bundle data = msg.getData();
                // The ports are only stored here. A missing key reads as 0, Bundle.getInt's
                // default.
                manager.mediaPort = data.getInt("tsPort");
                manager.remoteControlPort = data.getInt("rcPort");
                manager.rtcpPort = data.getInt("cpPort");
                AppLog.info(TAG, "ts port " + manager.mediaPort + ", rc port " + manager.remoteControlPort + ", cp port "
                        + manager.rtcpPort);
                break;
            default:
                break;
        }
    }
}
