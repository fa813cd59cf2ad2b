/*
 * Opens the control connection for ControlSocket on the worker pool. It binds a fresh socket to
 * the current Wi-Fi network and connects to the device IP and control port with a 2 s timeout. It
 * then publishes the streams on the shared ControlSocket and runs the authentication loop followed
 * by the message loop on the same stream. Any IOException along the way, from setup or from either
 * loop, is logged and handed to ControlSocket.reconnect.
 */
package app.net.connection;

import android.net.Network;

import app.log.AppLog;
import app.cast.WifiCastManager;
import app.net.wifi.DeviceInfo;
import app.net.wifi.WifiConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class ControlSocketRunnable implements Runnable {
    public final ControlSocket controlSocket;

    public ControlSocketRunnable(ControlSocket controlSocket) {
        this.controlSocket = controlSocket;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ControlSocket controlSocket = this.controlSocket;
        try {
            Network currentWifiNetwork = WifiConnector.getInstance().findWifiNetwork().orElse(null);
            if (currentWifiNetwork == null) {
                throw new IOException("network is null");
            }
            DeviceInfo deviceInfo = WifiCastManager.getInstance().deviceInfo;
            if (deviceInfo == null) {
                throw new IOException("deviceInfo is null");
            }
            controlSocket.socket = new Socket();
            // Binding sends this socket's traffic over the Wi-Fi network even when another network
            // is the default route.
            currentWifiNetwork.bindSocket(controlSocket.socket);
            // controlPort is stored as a string and is parsed as a decimal port here.
            controlSocket.socket.connect(new InetSocketAddress(deviceInfo.ip, Integer.parseInt(deviceInfo.controlPort)), 2000);
            controlSocket.output = new DataOutputStream(controlSocket.socket.getOutputStream());
            controlSocket.input = new DataInputStream(controlSocket.socket.getInputStream());
            // Only a completed connect resets the retry budget used by reconnect.
            controlSocket.reconnectCount = 0;
            AppLog.info(ControlSocket.TAG, "create control socket success");
            // handleMessages runs only after receiveLoop returns, that is, once running has been
            // cleared.
            if (controlSocket.running) {
                controlSocket.receiveLoop();
            }
            controlSocket.handleMessages();
        } catch (IOException e) {
            AppLog.error(ControlSocket.TAG, "control socket failed: " + e.getLocalizedMessage());
            controlSocket.reconnect();
        } finally {
            // Runs on success and on failure, and logs whether the connection is still marked
            // open.
            AppLog.info(ControlSocket.TAG, "control socket finished: " + controlSocket.connected);
        }
    }
}
