/*
 * Listens on a loopback port chosen at construction, publishes that port in
 * UsbConnectManager.fileServerPort, and relays bytes from the connected local client to the USB
 * accessory. ClientAcceptLoop drives it: it accepts into clientSocket, fills clientInput and
 * clientOutput, then calls relayClientData. The buffer and header fields are reused for every
 * read, so only one relay may run at a time. close() clears running and closes both sockets, which
 * ends the accept loop.
 */
package app.filetransfer;

import app.log.AppLog;

import app.usb.aoa.UsbConnectManager;
import app.util.IoUtils;
import b.d.b.executor.ThreadPoolManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 文件共享服务器
 */
public class FileServer implements Closeable {

    public static final String TAG = FileServer.class.getSimpleName();

    // 本地与上层APP连接的本地服务端和客户端套接字
    public ServerSocket serverSocket;
    public Socket clientSocket;

    // 本地与上层APP连接的本地客户端套接字的输入输出流
    public InputStream clientInput;
    public OutputStream clientOutput;

    // 服务端运行状态，关闭时置为false
    public boolean running = false;

    // 线程池
    public ThreadPoolExecutor executor = ThreadPoolManager.getInstance().getWorkerPool();

    // 中转缓存和消息头
    public byte[] buffer = new byte[4096];

    public byte[] header = new byte[8];

    /**
     * 构造函数，启动本地文件服务
     */
    public FileServer() {
        try {
            serverSocket = new ServerSocket();
            // Port 0 lets the system choose a free port, which is then published through
            // fileServerPort.
            serverSocket.bind(new InetSocketAddress("127.0.0.1", 0));

            // 将文件服务的端口存入fileServerPort中
            UsbConnectManager mgr = UsbConnectManager.getInstance();
            mgr.fileServerPort = serverSocket.getLocalPort();
            AppLog.info(TAG, "start file server success");
        } catch (IOException e) {
            // On failure the port is not published, so fileServerPort keeps its earlier value.
            AppLog.error(TAG, "start file server failed");
        }
    }

    @Override
    public void close() {
        running = false;
        IoUtils.closeQuietly(serverSocket);
        IoUtils.closeQuietly(clientSocket);
    }

    /**
     * 中转数据
     */
    public final void relayClientData() throws IOException{
        while (clientSocket.isConnected()) {
            // 直接用read阻塞读取
            int dataLen = clientInput.read(buffer);
            if (dataLen == -1) {
                throw new IOException(TAG + " read data failed");
            }
            // 消息头：类型 + 数据长度
            AppLog.putInt(7, header, 0);
            AppLog.putInt(dataLen, header, 4);
            UsbConnectManager usbMgr = UsbConnectManager.getInstance();
            usbMgr.writeToAccessory(header, 8, buffer, dataLen);
        }
    }
}
