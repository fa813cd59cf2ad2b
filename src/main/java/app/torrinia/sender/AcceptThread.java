/*
 * Accepts client connections for a SenderManager on its own thread until the manager's running
 * flag goes false, then closes the server socket. Each accepted socket must come from the expected
 * remote address and is then bound to the track slot whose recorded port equals the client's
 * source port, getting a new ClientChannel configured on that socket. Over a USB accessory link an
 * unmatched socket fills every empty slot instead. The listener hears pending, connected and error
 * states, and errors here are always reported with index 0.
 */
package app.torrinia.sender;

import android.util.Log;

import app.log.LogUtil;
import app.usb.aoa.UsbConnectManager;
import torrinia.cast.format.MediaManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.IllegalBlockingModeException;

public class AcceptThread extends Thread {

    /**
     * Owner whose running flag, serverSocket, ports, sockets, channels and listener this thread
     * reads and fills.
     */
    public final SenderManager manager;

    /**
     * Address the client must have, compared as a string by judgeRemoteIp.
     */
    public final String remoteIp;

    public AcceptThread(SenderManager manager, String threadName, String remoteIp) {
        super(threadName);
        this.manager = manager;
        this.remoteIp = remoteIp;
    }

    @Override
    public void run() {
        Socket socket;
        boolean handled;
        SenderManager manager = this.manager;
        // The flag is read only at the top of each pass, so a change is seen after accept returns
        // or fails.
        while (manager.running) {
            String remoteIp = this.remoteIp;
            ServerSocket serverSocket = manager.serverSocket;
            if (serverSocket == null) {
                continue;
            }
            try {
                TorriNiaSender.SenderCallback senderCallback = manager.listener;
                if (senderCallback != null) {
                    int localPort = serverSocket.getLocalPort();
                    // The callback parameter is named trackId but receives the listening port
                    // here.
                    senderCallback.onServerPending(localPort);
                }
                // Blocks until a client connects; a failure goes to the catch below and the loop
                // tries again while running.
                socket = manager.serverSocket.accept();
                if (!manager.judgeRemoteIp(remoteIp, socket)) {
                    Log.e("TorriNia-M-TorriNiaSenderManager", SenderManager.log.format("ERROR : ServerSocket.accept, but judgeRemoteIp return false!"));
                    TorriNiaSender.SenderCallback senderCallback2 = manager.listener;
                    if (senderCallback2 != null) {
                        senderCallback2.onServerError(0);
                    }
                    // The rejected socket is closed and the loop returns to accept.
                    socket.close();
                } else {
                    handled = false;
                    int i = 0;
                    // Match the client's port to a track slot.
                    while (i < manager.ports.length) {
                        if (socket.getPort() == manager.ports[i]) {
                            manager.sockets[i] = socket;
                            // manager.new binds the inner channel to this manager, which
                            // FrameSendRunnable later reaches through owner().
                            manager.channels[i] = manager.new ClientChannel(manager.senderQueues[i], i);
                            manager.channels[i].configure(socket);
                            handled = true;
                            break;
                        }
                        i++;
                    }
                    // Over USB the client is the loopback media relay, whose source port is not
                    // chosen; its one connection carries every track.
                    if (!handled && UsbConnectManager.getInstance().accessoryConnected) {
                        // Each still-empty slot gets the same socket with its own channel and
                        // queue, and the listener hears onServerConnected once per slot filled;
                        // slots already holding a socket are left as they are.
                        for (int slot = 0; slot < manager.ports.length; slot++) {
                            if (manager.sockets[slot] == null) {
                                manager.sockets[slot] = socket;
                                manager.channels[slot] = manager.new ClientChannel(manager.senderQueues[slot], slot);
                                manager.channels[slot].configure(socket);
                                if (manager.listener != null) {
                                    manager.listener.onServerConnected(slot);
                                }
                            }
                        }
                        // Skips the reporting below, which would otherwise close this socket as
                        // unmatched.
                        continue;
                    }
                    if (handled) {
                        Log.i("TorriNia-M-TorriNiaSenderManager", SenderManager.log.format("ServerSocket accept client"));
                        TorriNiaSender.SenderCallback senderCallback3 = manager.listener;
                        if (senderCallback3 != null) {
                            // i is the matched slot, since the search broke before incrementing
                            // it.
                            senderCallback3.onServerConnected(i);
                        }
                    } else {
                        // A client whose port matches no slot is dropped without any callback.
                        socket.close();
                    }
                }
            } catch (IOException | SecurityException | IllegalArgumentException | IllegalBlockingModeException e) {
                LogUtil.logError(e, LogUtil.newBuilder("ERROR : setupInSource IOException : "), SenderManager.log, "TorriNia-M-TorriNiaSenderManager");
                TorriNiaSender.SenderCallback senderCallback4 = manager.listener;
                if (senderCallback4 != null) {
                    senderCallback4.onServerError(0);
                }
            }
        }
        try {
            // Reached only after running goes false, possibly before a server socket was set.
            if (manager.serverSocket != null) {
                manager.serverSocket.close();
            }
        } catch (IOException e2) {
            LogUtil.logIoError(e2, LogUtil.newBuilder("ERROR : stop IOException : "), SenderManager.log, "TorriNia-M-TorriNiaSenderManager");
        }
    }
}
