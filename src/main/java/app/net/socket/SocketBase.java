package app.net.socket;

import app.log.AppLog;
import b.d.b.executor.ThreadPoolManager;
import app.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class SocketBase {
    public static final String TAG = "a";

    public boolean running = false;

    public Socket socket;

    public InputStream input;

    public OutputStream output;

    public String name;

    public int port;

    public ThreadPoolExecutor executor;

    public class ReadLoop implements Runnable {
        @Override
        public void run() {
            // Any IOException, including the end-of-stream error thrown by readData, stops
            // communication, which clears running and ends the loop.
            while (running) {
                try {
                    readData();
                } catch (IOException e) {
                    AppLog.error(TAG, name + " SocketReadRunnable read data failed");
                    stopCommunication();
                }
            }
        }
    }

    public SocketBase(final String name, final int port) {
        this.name = name;
        this.port = port;
        executor = ThreadPoolManager.getInstance().getWorkerPool();
    }

    public void start() {
        AppLog.info(TAG, name + " Start Communication");
        try {
            socket = new Socket();
            InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
            // The connect attempt gives up after 2000 ms, and that failure lands in the catch
            // below.
            socket.connect(address, 2000);
            input = socket.getInputStream();
            output = socket.getOutputStream();
            // running must be true before the loop is submitted, or ReadLoop would exit on its
            // first check.
            running = true;
            AppLog.info(TAG, name + " Connect socket success.");
            executor.execute(new ReadLoop());
        } catch (IOException e) {
            stopCommunication();
            AppLog.error(TAG, name + " Start Communication Failed");
        }
    }

    /**
     * read data
     *
     * @throws IOException read data erro
     */
    public abstract void readData() throws IOException;

    /**
     * write data
     *
     * @param data data to write
     * @param numBytes the number of bytes to write
     * @return writed success or not
     */
    public abstract boolean writeData(byte[] data, int numBytes);

    /**
     * 停止传输数据
     */
    public final void stopCommunication() {
        AppLog.info(TAG, name + " stop Communication.");
        running = false;
        IoUtils.closeQuietly(socket);
    }
}
