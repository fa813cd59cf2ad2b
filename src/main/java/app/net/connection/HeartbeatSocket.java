package app.net.connection;

import android.net.Network;
import android.text.TextUtils;

import app.log.AppLog;
import b.d.b.executor.ThreadPoolManager;
import app.cast.CastCallback;
import app.cast.WifiCastManager;
import app.net.protocol.JsonMessage;
import app.net.wifi.DeviceInfo;
import app.net.wifi.WifiConnector;
import app.util.IoUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Optional;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 心跳连接类。负责连接服务端，创建心跳socket，完成心跳报文的创建解析，收发相应心跳报文。
 */

public class HeartbeatSocket {

    public static final String TAG = "h";

    public static HeartbeatSocket instance;

    public Socket socket;

    public DataOutputStream output;

    public DataInputStream input;

    public WeakReference<CastCallback> listener;

    public volatile boolean running;

    public int sequence;

    public volatile int connectionStatus = -1;

    public boolean stoppedByUser;

    public boolean oldVersion;

    public ThreadPoolExecutor executor = ThreadPoolManager.getInstance().getWorkerPool();

    /**
     * Only the first caller while running gets past the guard, because running is cleared straight
     * away, so overlapping failures cause a single reconnect. It reconnects only if the user did
     * not stop it, the device is known and the current SSID is the device's or "<unknown ssid>";
     * the new connect runs on the executor after a 1 s pause. Otherwise status is
     * reset to -1 and the listener is told the cast has ended.
     */
    public final void reconnect() {
        if (!running) {
            return;
        }
        running = false;
        // 关闭socket
        disconnect(false);
        if (!stoppedByUser) {
            // 仍连在目标设备的wifi上时才重连
            boolean sameNetwork = false;
            if (WifiCastManager.getInstance().deviceInfo != null && WifiConnector.getInstance().hasWifiNetwork()) {
                String ssid = WifiConnector.getInstance().getCurrentSsid();
                if (TextUtils.equals(ssid, WifiCastManager.getInstance().deviceInfo.ssid)
                        || TextUtils.equals(ssid, "<unknown ssid>")) {
                    sameNetwork = true;
                }
            }
            if (sameNetwork) {
                IoUtils.sleepQuietly(1000);
                AppLog.info(TAG,"start reconnect-----");
                // A new task, so the failed connect that called this unwinds instead of nesting
                executor.execute(this::connect);
                return;
            }
        }
        AppLog.info(TAG,"heartbeat stop");
        connectionStatus = -1;
        Optional.ofNullable(listener.get()).ifPresent(CastCallback::onDisconnected);
    }

    /**
     * Reacts only when ConnectionStatus changes, so repeated heartbeats do not repeat callbacks.
     * Status 0 reports the heartbeat up (onHeartbeatConnected). Status 1 reports the projection up
     * (onConnected) and starts the control connection.
     * A version below 13 marks the peer as using the old protocol.
     */
    public final void handleResponse(JsonMessage msg) {
        // 验证msg的类型
        if (!TextUtils.equals(msg.getOperType(), "HeartbeatResp")) {
            AppLog.error(HeartbeatSocket.TAG, "Unknown Message");
            return;
        }

        // 保存是否是旧协议版本
        oldVersion = msg.version < 13;

        // 更新当前连接状态，避免重复发送
        int cs = msg.body.optInt("ConnectionStatus");
        if (cs == this.connectionStatus) {
            return;
        }
        this.connectionStatus = cs;

        // properly handle connection status
        if (connectionStatus == 0) {
            AppLog.info(TAG,"heartbeat connect success");
            Optional.ofNullable(listener.get()).ifPresent(CastCallback::onHeartbeatConnected);
        } else if (connectionStatus == 1) {
            AppLog.info(TAG,"projection success");
            Optional.ofNullable(listener.get()).ifPresent(CastCallback::onConnected);
            ControlSocket.getInstance().connect();
        } else {
            AppLog.error(HeartbeatSocket.TAG, "Unknown connection status: " + connectionStatus);
        }
    }

    /**
     * Runs on the calling thread. It connects (1 s timeout, 5 s read timeout), starts the sender,
     * and then blocks reading responses until running is cleared. Every failure path goes through
     * reconnect.
     */
    public final void connect() {
        try {
            running = true;
            Network currentNetwork = WifiConnector.getInstance().findWifiNetwork().orElse(null);
            if (currentNetwork == null) {
                throw new IOException("network is null");
            }
            DeviceInfo deviceInfo = WifiCastManager.getInstance().deviceInfo;
            if (deviceInfo == null) {
                throw new IOException("deviceInfo is null");
            }

            // 创建数据Socket
            this.socket = new Socket();
            currentNetwork.bindSocket(this.socket);
            this.socket.connect(
                    new InetSocketAddress(deviceInfo.ip, Integer.parseInt(deviceInfo.port)),
                    1000);
            this.socket.setSoTimeout(5000);
            this.output = new DataOutputStream(this.socket.getOutputStream());
            this.input = new DataInputStream(this.socket.getInputStream());
            AppLog.info(HeartbeatSocket.TAG, "create heartbeat socket success !");

            // 发送请求
            executor.execute(new HeartbeatRunnable(this));

            // 接收响应
            while (running) {
                try {
                    handleResponse(JsonMessage.readMessage(input));
                } catch (IOException e) {
                    AppLog.error(HeartbeatSocket.TAG, "receive heartbeat failed: IOException");
                    reconnect();
                    // the reconnected socket has its own reader
                    break;
                }
            }
        } catch (IOException e) {
            AppLog.error(TAG, "create heartbeat socket failed: " + e.getLocalizedMessage());
            reconnect();
        }
    }

    public static synchronized HeartbeatSocket getInstance() {
        if (instance == null) {
            instance = new HeartbeatSocket();
        }
        return instance;
    }

    /**
     * When already running, it only replays the last known status to the new listener. Otherwise
     * it clears the user-stop flag and connects, which blocks the caller.
     */
    public void setListener(WeakReference<CastCallback> listener) {
        this.listener = listener;
        if (running) {
            if (connectionStatus == 1) {
                Optional.ofNullable(this.listener.get()).ifPresent(CastCallback::onConnected);
            } else if (connectionStatus == 0) {
                Optional.ofNullable(this.listener.get()).ifPresent(CastCallback::onHeartbeatConnected);
            }
            return;
        }
        this.stoppedByUser = false;
        connect();
    }

    /**
     * A user stop sets stoppedByUser, which stops reconnect from retrying. The flag is cleared
     * only in setListener.
     */
    public void disconnect(boolean byUser) {
        AppLog.info(HeartbeatSocket.TAG, "HeartBeatSocket is stop connect");
        if (byUser) {
            stoppedByUser = true;
        }
        IoUtils.closeQuietly(input);
        IoUtils.closeQuietly(output);
        IoUtils.closeQuietly(socket);
        socket = null;
    }
}
