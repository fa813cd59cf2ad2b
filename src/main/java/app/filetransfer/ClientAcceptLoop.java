/*
 * Runs the FileServer's accept cycle on one thread: each accepted loopback client's streams are
 * stored on the server, and relayClientData forwards its bytes until an IOException ends that
 * client.
 */
package app.filetransfer;

import app.log.AppLog;

import app.util.IoUtils;

import java.io.IOException;

public final class ClientAcceptLoop implements Runnable {
    public final FileServer server;

    public ClientAcceptLoop(FileServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        while (server.running) {
            try {
                AppLog.info(FileServer.TAG, "waiting for client");
                server.clientSocket = server.serverSocket.accept();
                AppLog.info(FileServer.TAG, "client connect success");
                server.clientInput = server.clientSocket.getInputStream();
                server.clientOutput = server.clientSocket.getOutputStream();
                server.relayClientData();
            } catch (IOException e) {
                // Also reached when close() shuts serverSocket during accept; running is then
                // false and the loop exits.
                IoUtils.closeQuietly(server.clientSocket);
                server.clientSocket = null;
            }
        }
    }
}
