/*
 * Serves one video track over TCP to a single client. setupSource binds a server socket to the
 * given local address on a system-chosen port and returns that port, or -1, while a background
 * thread waits for one client, checks its address, tunes the socket and opens the buffered output.
 * The inherited startSend then starts TcpSendTask to drain the queue. The listener hears pending
 * with the port and connected or error with the track id, and stopSend clears started and closes
 * the output and both sockets.
 */
package app.torrinia.sender;

import android.util.Log;

import app.log.LogUtil;
import app.util.IoUtils;
import torrinia.cast.format.MediaManager;
import app.log2.Logger;
import app.log2.NetworkUtils;
import media.bitrate.control.PacketQueue;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.IllegalBlockingModeException;

public class TcpSender extends TorriNiaSender {

    public static final Logger log = Logger.getInstance();
    /**
     * Header is 8 bytes and buffer 150000 bytes (TcpSendTask grows it for a larger frame), matching
     * the USB framing in TcpSendTask.
     */
    public byte[] header = new byte[8];
    public byte[] buffer = new byte[150000];
    /**
     * Set by the accept thread and read by judgeRemoteIp and stopSend; null until a client
     * connects.
     */
    public Socket clientSocket;
    /**
     * Created once a client is accepted; TcpSendTask writes to it and stopSend closes it.
     */
    public BufferedOutputStream output;
    public ServerSocket serverSocket;

    public TcpSender(PacketQueue packetQueue) {
        super(packetQueue);
        Log.i("TorriNia-M-SenderTCP", log.format("TorriNiaTcpSender Constructor out"));
    }

    /**
     * Compares the accepted client's address string with str; a null address counts as a mismatch.
     */
    public final boolean judgeRemoteIp(String str) {
        Log.e("TorriNia-M-SenderTCP", log.format("judgeRemoteIp in"));
        String remoteIp = NetworkUtils.getRemoteIp(this.clientSocket);
        boolean equals = remoteIp != null && remoteIp.equals(str);
        if (equals) {
            Log.e("TorriNia-M-SenderTCP", log.format("judgeRemoteIp out, return true"));
        } else {
            Log.e("TorriNia-M-SenderTCP", log.format("ERROR : judgeRemoteIp out, return false"));
        }
        return equals;
    }

    @Override
    public int setupSource(String str, String remoteIp, int i) {
        try {
            Logger logger = log;
            Log.i("TorriNia-M-SenderTCP", logger.format("start serverSocket in"));

            this.serverSocket = new ServerSocket();
            // Port 0 lets the system pick a free port, read back below and returned to the caller,
            // e.g. 40123.
            this.serverSocket.bind(new InetSocketAddress(str, 0));
            int port = this.serverSocket.getLocalPort();
            Log.i("TorriNia-M-SenderTCP", logger.format("media tcp server port: " + port));
            Log.i("TorriNia-M-SenderTCP", logger.format("setupInSource, ServerSocket start bind port"));
            // Accepting on its own thread lets setupSource return the port before any client
            // connects.
            new Thread("tcpSenderServerThread") {
                @Override
                public void run() {
                    if (TcpSender.this.serverSocket != null) {
                        try {
                            if (TcpSender.this.listener != null) {
                                int port = TcpSender.this.serverSocket.getLocalPort();
                                // The port is passed where the callback parameter is named
                                // trackId.
                                TcpSender.this.listener.onServerPending(port);
                            }
                            // Blocks for a single client; only one connection is accepted per
                            // setupSource call.
                            TcpSender.this.clientSocket = TcpSender.this.serverSocket.accept();
                            // On an address mismatch the listener is told and the sender stopped,
                            // closing the accepted and the server socket.
                            if (!TcpSender.this.judgeRemoteIp(remoteIp)) {
                                Log.e("TorriNia-M-SenderTCP", TcpSender.log.format("ERROR : ServerSocket.accept, but judgeRemoteIp return false!"));
                                if (TcpSender.this.listener != null) {
                                    TcpSender.this.listener.onServerError(TcpSender.this.trackId);
                                }
                                TcpSender.this.stopSend();
                                return;
                            }
                            Logger logger = TcpSender.log;
                            Log.i("TorriNia-M-SenderTCP", logger.format("ServerSocket accept client"));
                            // Same tuning as ClientChannel.configure: 512 KiB send and 1 MiB
                            // receive buffer, no Nagle delay, keepalive on.
                            TcpSender.this.clientSocket.setSendBufferSize(524288);
                            TcpSender.this.clientSocket.setReceiveBufferSize(1048576);
                            Log.i("TorriNia-M-SenderTCP", logger.format("TCP SendBufferSize is : " + TcpSender.this.clientSocket.getSendBufferSize()));
                            TcpSender.this.clientSocket.setTrafficClass(188);
                            TcpSender.this.clientSocket.setTcpNoDelay(true);
                            TcpSender.this.clientSocket.setKeepAlive(true);
                            // output is set before onServerConnected, so a send started from the
                            // callback finds it in place.
                            TcpSender.this.output = new BufferedOutputStream(TcpSender.this.clientSocket.getOutputStream());
                            if (TcpSender.this.listener != null) {
                                TcpSender.this.listener.onServerConnected(TcpSender.this.trackId);
                            }
                        } catch (IOException | SecurityException | IllegalArgumentException | IllegalBlockingModeException e) {
                            LogUtil.logError(e, LogUtil.newBuilder("ERROR : setupInSource IOException : "), TcpSender.log, "TorriNia-M-SenderTCP");
                            if (TcpSender.this.listener != null) {
                                TcpSender.this.listener.onServerError(TcpSender.this.trackId);
                            }
                            // Any failure in accept or setup stops the sender, closing whatever
                            // sockets exist.
                            TcpSender.this.stopSend();
                        }
                    }
                }
            }.start();
            // The outcome of the connection is reported later through the listener.
            return port;
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            LogUtil.logError(e, LogUtil.newBuilder("ERROR : ServerSocket Exception : "), log, "TorriNia-M-SenderTCP");
            // -1 tells the caller the server socket could not be created or bound.
            return -1;
        }
    }

    @Override
    public void startSenderThread() {
        Log.i("TorriNia-M-SenderTCP", log.format("startSenderThread create"));
        // Called from startSend with started already true, so TcpSendTask's loop begins at once.
        new Thread(new TcpSendTask(this), "TorriNiaTcpSender").start();
    }

    @Override
    public void stopSend() {
        Log.i("TorriNia-M-SenderTCP", log.format("stopSend in"));
        // Clearing started first ends TcpSendTask's loop after its current frame.
        this.started = false;
        try {
            // The output closes quietly, so a reset peer does not keep the sockets open; an
            // IOException from a socket skips the remaining close in this block.
            BufferedOutputStream bufferedOutputStream = this.output;
            if (bufferedOutputStream != null) {
                IoUtils.closeQuietly(bufferedOutputStream);
            } else {
                Log.e("TorriNia-M-SenderTCP", log.format("ERROR : stopSend BufferedOutputStream is null"));
            }
            ServerSocket serverSocket2 = this.serverSocket;
            if (serverSocket2 != null) {
                // Closing the server socket also makes a pending accept throw, which the accept
                // thread catches and reports.
                serverSocket2.close();
            } else {
                Log.e("TorriNia-M-SenderTCP", log.format("ERROR : stopSend serverSocket is null"));
            }
            Socket socket = this.clientSocket;
            if (socket != null) {
                socket.close();
            } else {
                Log.e("TorriNia-M-SenderTCP", log.format("ERROR : stopSend socket is null"));
            }
        } catch (IOException e) {
            LogUtil.logIoError(e, LogUtil.newBuilder("ERROR : stopSend IOException : "), log, "TorriNia-M-SenderTCP");
        }
    }
}
