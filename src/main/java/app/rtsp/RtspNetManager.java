package app.rtsp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.log2.Logger;
import app.network.session.RtspNetSession;
import app.network.session.SessionListener;

import java.nio.charset.StandardCharsets;

/**
 * The RTSP channel to the sink: owns the framed transport, parses what the sink sends and hands
 * responses and requests to the observer, and keeps the connection alive.
 */
public class RtspNetManager implements SessionListener {
    private static final String TAG = "TorriNia-RTSP-NetM";

    public static final Logger LOG = Logger.getInstance();

    private static final int MSG_KEEP_ALIVE = 5;

    private static final int MSG_KEEP_ALIVE_TIMEOUT = 6;

    public RtspObserver observer;

    public RtspNetSession transport;

    /**
     * True from the start of the server until the peer is lost or close() is called.
     */
    public volatile boolean sessionActive = false;

    /**
     * Keep-alive period and the silence after which the sink counts as gone, in ms.
     */
    public int keepAliveInterval = 10000;

    public int keepAliveTimeout = 20000;

    public Handler handler;

    public RtspNetManager(RtspObserver observer) {
        this.observer = observer;
        this.transport = new RtspNetSession(this, true);
        // The keep-alive handler runs on the transport's own handler thread, so keep-alive sends
        // and timeouts never run on the caller's thread.
        this.handler = new KeepAliveHandler(transport.handlerThread.getLooper());
    }

    public class KeepAliveHandler extends Handler {
        public KeepAliveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_KEEP_ALIVE:
                    // CSeq 0 marks the keep-alive, so its answer leaves the negotiation state alone.
                    sendRequest(RtspHelper.buildGetParameterStr(0));
                    // It reschedules itself, so one keep-alive repeats every keepAliveInterval
                    // until close or peerGone removes all messages.
                    sendEmptyMessageDelayed(MSG_KEEP_ALIVE, keepAliveInterval);
                    break;
                case MSG_KEEP_ALIVE_TIMEOUT:
                    Log.e(TAG, LOG.format("Keep alive timeout."));
                    peerGone();
                    break;
                default:
                    break;
            }
        }
    }

    public void setAlgorithmId(int algorithmId) {
        Log.i(TAG, LOG.format("Set algorithm id " + algorithmId));
        transport.encryptType = algorithmId;
    }

    public boolean sendRequest(String request) {
        return transport.send(request.getBytes(StandardCharsets.UTF_8));
    }

    public boolean send(String response) {
        return transport.send(response.getBytes(StandardCharsets.UTF_8));
    }

    public void close() {
        // The flag is cleared before the transport closes, so a socket-closed or disconnect
        // callback raised by that close does not reach onPeerGone.
        sessionActive = false;
        handler.removeCallbacksAndMessages(null);
        transport.close();
    }

    private void peerGone() {
        // Timeout, disconnect and socket close can all report the same loss. The flag lets only
        // the first one reach the observer.
        if (sessionActive) {
            sessionActive = false;
            handler.removeCallbacksAndMessages(null);
            observer.onPeerGone(false);
        }
    }

    @Override
    public void onConnected() {
        observer.onPeerConnected();
    }

    @Override
    public void onDisconnect(boolean receiveThreadExited, String reason) {
        Log.e(TAG, LOG.format("Disconnect: " + reason));
        peerGone();
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Whatever the sink sends proves it is alive.
        if (handler.hasMessages(MSG_KEEP_ALIVE_TIMEOUT)) {
            // The timeout is only pushed back when one is already pending. This method never arms
            // it itself.
            handler.removeMessages(MSG_KEEP_ALIVE_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE_TIMEOUT, keepAliveTimeout);
        }
        // An empty frame still counts as a sign of life above, but it is not parsed.
        if (data.length == 0) {
            return;
        }
        RtspParser parser = RtspParser.parse(new String(data, StandardCharsets.UTF_8));
        // A start line with a method is a request from the sink. Anything else, including
        // unparsable text, goes out as a response.
        if (parser.method != null) {
            observer.onRequest(parser);
        } else {
            observer.onResponse(parser);
        }
    }

    @Override
    public void onSocketClosed(boolean quit) {
        peerGone();
    }

    @Override
    public void onLocalReady(int usingPort) {
        Log.i(TAG, LOG.format("Rtsp local ready, port " + usingPort));
    }
}
