/*
 * Runs the single control connection to the cast device. getInstance hands out one shared object,
 * and connect starts ControlSocketRunnable on the worker pool. That task fills socket, input and
 * output, then runs receiveLoop and afterwards handleMessages on the same stream. Incoming frames
 * go first raw to the authentication module, then as decrypted JSON to the file-share manager or
 * the shutdown handling. send encrypts outgoing JSON and frames it with a rising sequence number.
 * An IOException on the read path ends in reconnect, which makes up to three further attempts
 * while Wi-Fi and cast state 1 hold.
 */
package app.net.connection;

import android.net.Network;

import app.log.AppLog;
import b.d.b.executor.ThreadPoolManager;
import app.cast.WifiCastManager;
import app.cast.bluetooth.BluetoothProfileManager;
import app.net.protocol.JsonMessage;
import app.net.wifi.WifiConnector;
import app.filetransfer.FileShareManager;
import app.util.IoUtils;

import com.huawei.kassistant.security.HiChainAuthControl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 控制连接类。连接服务端，创建控制连接socket。
 */

public class ControlSocket {
    public static final String TAG = "f";

    /**
     * Starts true and is set true again by reconnect, so a new connection runs receiveLoop again.
     */
    public boolean running = true;

    /**
     * Set before the connect task runs, so it can be true while output is still null.
     * handleMessages and reconnect clear it so connect can start again.
     */
    public volatile boolean connected;

    /**
     * Last sequence number used by send; it is raised before each frame.
     */
    public int sequence;

    /**
     * Failed reconnect attempts since the last successful socket connect. ControlSocketRunnable
     * resets it to 0 once connected.
     */
    public int reconnectCount;

    /**
     * Created lazily by the synchronized getInstance and shared by every caller.
     */
    public static ControlSocket instance;

    public Socket socket;

    public DataOutputStream output;

    public DataInputStream input;

    /**
     * Worker pool that runs ControlSocketRunnable, so connecting and the blocking reads stay off
     * the caller's thread.
     */
    public ThreadPoolExecutor executor = ThreadPoolManager.getInstance().getWorkerPool();

    /**
     * Sets up the authentication channel and then passes each raw frame body to the authentication
     * module. It repeats the header checks of JsonMessage.validateHeader and ignores version,
     * sequence and command.
     */
    public final void receiveLoop() throws IOException {
        HiChainAuthControl.getInstance().setupAuthChannel(1);
        // 读取报文头和原始数据，交给认证模块处理
        while (running) {
            DataInputStream input = this.input;
            // The header is five ints: magic, two ignored fields, the body length, and one more
            // ignored field.
            int magic = input.readInt();
            input.readInt();
            input.readInt();
            int length = input.readInt();
            input.readInt();
            if (magic != 3055) {
                throw new IOException("read header failed: invalid magic");
            }
            // Bounds the body to 1..4096 bytes before it sizes the array, so a corrupt header
            // cannot force a huge allocation.
            if (length <= 0 || length > 4096) {
                throw new IOException("read header failed: invalid data length");
            }
            byte[] data = new byte[length];
            // Blocks until all length bytes have arrived, so a frame split across TCP reads is
            // still passed whole.
            IoUtils.readFully(input, data, length);
            // The body goes undecrypted to the authentication module, unlike in handleMessages.
            HiChainAuthControl.receiveData(data);
        }
    }

    /**
     * Reads framed messages for as long as the cast state is 1. Each body is decrypted and parsed
     * as JSON, then routed by its operation type. An IOException, including a bad JSON body,
     * propagates to ControlSocketRunnable, which calls reconnect.
     */
    public final void handleMessages() throws IOException {
        while (WifiCastManager.getInstance().getState() == 1) {
            DataInputStream input = this.input;
            JsonMessage msg = new JsonMessage();
            msg.magic = input.readInt();
            msg.version = input.readInt();
            input.readInt();
            msg.length = input.readInt();
            input.readInt();
            // The header must pass this check before msg.length sizes the buffer below.
            JsonMessage.validateHeader(msg);
            byte[] cipherData = new byte[msg.length];
            IoUtils.readFully(input, cipherData, msg.length);

            // The body is ciphertext. It is decrypted before being decoded as UTF-8 JSON.
            byte[] clearData = AppLog.decrypt(cipherData);
            try {
                // A JSONException becomes an IOException, so a malformed body takes the same
                // reconnect path as a broken stream.
                msg.body = new JSONObject(new String(clearData, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("json exception: invalid body");
            }

            String type = msg.getOperType();

            // Throws NullPointerException here if getInstance returned null, instead of failing
            // later at the call below.
            Objects.requireNonNull(FileShareManager.getInstance());
            // File-share message types skip the switch and go to FileShareManager.
            if (FileShareManager.MESSAGE_TYPE_LIST.contains(type)) {
                FileShareManager.getInstance().onControlMessage(msg);
                continue;
            }

            switch (type) {
                case "ShutDownCastResp":
                    AppLog.info(TAG, "receive finish msg");
                    // Passing true marks the heartbeat as stopped by the user, so
                    // HeartbeatSocket.reconnect will not bring it back.
                    HeartbeatSocket.getInstance().disconnect(true);
                    ControlSocket controlSocket = ControlSocket.getInstance();
                    AppLog.info(TAG, "stopConnect");
                    // Closing our own socket makes the next read in this loop throw, unless the
                    // cast state has already left 1.
                    IoUtils.closeQuietly(controlSocket.socket);
                    FileShareManager shareManager = FileShareManager.getInstance();
                    FileTransferSocket transferSocket = shareManager.session;
                    // An active file transfer is closed, and its pending timeout callbacks are
                    // removed so none fires after shutdown.
                    if (transferSocket != null) {
                        IoUtils.closeQuietly(transferSocket);
                        shareManager.timeoutHandler.removeCallbacksAndMessages(null);
                    }
                    BluetoothProfileManager profileManager = BluetoothProfileManager.getInstance();
                    // The Bluetooth bond to the device address is removed only when one exists.
                    if (profileManager.isDeviceBonded(profileManager.address)) {
                        profileManager.removeBond(profileManager.address);
                    }
                    break;
                default:
                    AppLog.error(ControlSocket.TAG, "unknown message");
                    break;
            }
        }

        // Reached only when the cast state is no longer 1. Clearing the flag lets a later connect
        // open a new socket.
        this.connected = false;

        IoUtils.closeQuietly(socket);
    }

    public void connect() {
        // Makes repeated calls a no-op while a connection is active or still being opened.
        if (connected) {
            return;
        }
        connected = true;
        executor.execute(new ControlSocketRunnable(this));
    }

    public static synchronized ControlSocket getInstance() {
        if (instance == null) {
            instance = new ControlSocket();
        }
        return instance;
    }

    /**
     * Always closes the old socket and clears connected so connect can run again. After three
     * consecutive failed attempts (count 0→1→2→3), the next call drops Wi-Fi and resets the count
     * instead. Otherwise, after a 1 s pause, it reconnects only if a Wi-Fi network exists and the
     * cast state is 1; if not, nothing further happens.
     */
    public final void reconnect() {
        connected = false;
        running = true;
        IoUtils.closeQuietly(socket);

        if (reconnectCount >= 3) {
            WifiConnector.getInstance().disconnect();
            reconnectCount = 0;
            return;
        }

        IoUtils.sleepQuietly(1000);
        Network currentNetwork = WifiConnector.getInstance().findWifiNetwork().orElse(null);
        int state = WifiCastManager.getInstance().getState();
        if (currentNetwork != null && state == 1) {
            reconnectCount++;
            AppLog.info(ControlSocket.TAG,  "start reconnect control socket: " + reconnectCount);
            connect();
        }
    }

    public boolean send(JSONObject jsonObject) {
        // The output check is needed because connect sets connected before the socket and its
        // streams exist.
        if (!connected || output == null) {
            return false;
        }
        // 防止sequence溢出
        sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;

        // The JSON is encrypted before being framed, matching the decryption in handleMessages. An
        // I/O failure only returns false and does not start a reconnect. The sequence wraps from
        // Integer.MAX_VALUE to 1, so it never becomes zero or negative.
        try {
            byte[] clearData = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            byte[] cipherData = AppLog.encrypt(clearData);
            JsonMessage.writeMessage(output, cipherData, sequence);
            return true;
        } catch (IOException e) {
            AppLog.error(TAG,  "send message failed");
            return false;
        }
    }
}
