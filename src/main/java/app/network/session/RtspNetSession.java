/*
 * Runs a one-peer TCP server session: startServer binds a ServerSocket on a validated IPv4 local
 * address with a system-chosen port, then a background thread accepts one connection, keeps it
 * only if its address equals remoteIP, tunes the socket and runs the blocking receiveData loop.
 * Frames in both directions are a 4-byte length header followed by the payload, passed through
 * AesCtrCipher with a cloned key when encryptType is above zero. Local-ready, connected and
 * received-data callbacks are posted to a HandlerThread so they run there in order, while
 * onDisconnect and onSocketClosed are called directly on whichever thread reaches them. close()
 * stops the loop, closes the sockets, zeroes the key and quits the handler thread.
 */
package app.network.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.crypto.aesctr.AesCtrCipher;

import app.log.LogUtil;
import app.log.AppLog;
import app.log2.Logger;
import app.log2.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.regex.Pattern;

/**
 * 底层网络；
 */
public class RtspNetSession  {

    private static final String TAG = "TorriNia-RTSP-Net";

    /**
     * Held by send() around the header and payload writes, so frames from concurrent callers never
     * interleave on the stream.
     */
    public final Object lock = new Object();

    public Logger log = Logger.getInstance();

    // 底层网络操作的回调接口；
    public SessionListener listener;

    /**
     * Stays -1 until startServer binds; then holds the chosen local port, which goes to
     * onLocalReady and is startServer's return value.
     */
    public int usingPort = -1;

    public ServerSocket serverSocket = null;

    /**
     * The single connection accepted by the server thread; it is closed together with serverSocket
     * in closeServerSocket.
     */
    public Socket clientSocket = null;

    public Socket peerSocket = null;

    /**
     * Both streams are set by the accept thread only after the peer address check, so send()
     * returns false until a matching peer has connected.
     */
    public InputStream inputStream;

    public BufferedOutputStream outputStream;

    public HandlerThread handlerThread;

    public Handler handler;

    /**
     * Volatile because close() clears it from another thread while receiveData reads it on the
     * accept thread.
     */
    public volatile boolean running;

    // TAG命名，便于区分，可以用作过滤 log
    public String tag = "";

    private final static int MSG_SOCKET_CONNECTED = 1;
    private final static int MSG_SOCKET_RECEIVED = 2;
    private final static int MSG_LOCAL_READY = 4;

    /**
     * Replaced by a clone in startServer when a key is given; both close methods overwrite its
     * bytes in place, so the array stays but its contents are wiped.
     */
    public byte[] key = new byte[0];

    //加密类型，0表示不需要加密；
    public int encryptType = 0;

    /**
     * The handler thread starts here, before startServer, so the MSG_LOCAL_READY posted during
     * startServer already has a looper to run on; isRTSP only picks the log tag prefix.
     */
    public RtspNetSession(SessionListener listener,boolean isRTSP) {
        Log.i(TAG,log.format("NetSessionImpl construct isRtsp " + isRTSP));
        tag = isRTSP?"rtsp:":"rtcp:";
        this.handlerThread = new HandlerThread("NetSessionImpl");
        this.handlerThread.start();
        this.handler = new MessageHandler(handlerThread.getLooper());
        this.listener = listener;
    }

    /**
     * A failed close is only logged; the key is wiped afterwards either way.
     */
    public final void closeConnectedSocket(){
        try {
            if(this.peerSocket != null){
                this.peerSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG,log.format(tag + "Close connnectted socket:" + e.toString()));
        }

        if(this.key != null && this.key.length > 0){
            //端口已关闭，置空key，避免 key 泄露；
            System.arraycopy(new byte[this.key.length],0,this.key,0,this.key.length);
        }
    }

    /**
     * Closes the listener and then the accepted socket inside one try; the key wipe after it runs
     * whether or not closing threw.
     */
    public final void closeServerSocket(){
        try {
            if(this.serverSocket != null){
                this.serverSocket.close();
            }
            if(this.clientSocket != null){
                this.clientSocket.close();
            }
            Log.i(TAG,log.format(tag + "Close server socket, close client socket."));
        } catch (IOException e) {
            Log.e(TAG,log.format(tag + "Close server socket:" + e.toString()));
        }
        if(this.key != null && this.key.length > 0){
            //端口已关闭，置空key，避免 key 泄露；
            System.arraycopy(new byte[this.key.length],0,this.key,0,this.key.length);
        }
    }

    /**
     * Reads at most end - start bytes into buffer at index start (end is exclusive) and returns
     * the count read, or -1 for an empty or reversed range, more than 65000 bytes, end of stream
     * or an I/O error. Example: with start 600 and end 1000 it asks for up to 400 bytes at index
     * 600.
     */
    public final int readFromStream(byte[] buffer, int start, int end) {
        final int FRAME_MAX_LENGTH = 65000;

        try {
            if (start >= end) {
                Log.e(TAG,log.format(tag + "Read stream position is invalid."));
                return -1;
            }

            int length = end - start;

            if (length > FRAME_MAX_LENGTH) {
                Log.e(TAG,log.format(tag + "Read fail: invalid frame length " + length));
                return -1;
            }

            // InputStream.read can return fewer bytes than asked, so callers must loop until the
            // range is filled.
            return this.inputStream.read(buffer, start, length);

        } catch (SocketException e){
            Log.e(TAG,log.format(tag + "Receive data error, socket closed, SocketException: " + e.toString()));
            return -1;
        } catch (IOException e) {
            Log.e(TAG,log.format(tag + "IOException: " + e.toString()));
            return -1;
        }
    }

    /**
     * Returns false for null data, an empty encryption result, a null output stream or a write
     * error; true only once header and payload are flushed.
     */
    public boolean send(byte[] data) {
        if (null == data) {
            Log.e(TAG,log.format(tag + "Send data, invalid input."));
            return false;
        }

        if(this.encryptType > 0 && this.key != null){
            long encryBeganTime = System.currentTimeMillis();
            byte[] eData = AesCtrCipher.encrypt(encryptType,data,key);
            if(0 == eData.length){
                Log.e(TAG,log.format(tag + "Encrypt fail, result "));
                return false;
            }
            long encryTimeCost = System.currentTimeMillis() - encryBeganTime;
            // Slow encryptions, over 2 ms, are the only ones logged.
            if(encryTimeCost > 2){
                LogUtil.appendAndLogInfo(new StringBuilder(tag + "Encrypt time cost:" + encryTimeCost + ", before len:" + data.length + ", after len:"), eData.length, log, TAG);
            }
            data = eData;
        }

        try {
            if (null != this.outputStream) {
                synchronized (lock) {
                    // The header carries the length of the bytes actually written, the ciphertext
                    // when encrypted, so the peer's length prefix matches what is on the wire.
                    final byte[] HEADER = NetworkUtils.intToBytes(data.length);
                    this.outputStream.write(HEADER);
                    this.outputStream.flush();
                    this.outputStream.write(data);
                    this.outputStream.flush();
                }
                return true;
            }
            Log.e(TAG,log.format(tag + "Output stream is null, can't send data usingPort " + this.usingPort));
            return false;
        } catch (SocketException e){
            Log.e(TAG,log.format(tag + "Send date error, socket closed, SocketException: " + e.toString()));
            return false;
        } catch (IOException e) {
            Log.e(TAG,log.format(tag + "Send data fail" + e.toString()));
            return false;
        }
    }

    /**
     * Blocking receive loop run on the accept thread; it ends on a read failure, an oversized
     * length, a decrypt failure or close(), then always reports a disconnect and closes both
     * streams.
     */
    public final void receiveData() {
        final int READ_MAX_HEADER = 4;
        final int FRAME_MAX_LENGTH = 65000;

        Log.i(TAG,log.format(tag + "Begin receive Data:"));
        running = true;
        // Both buffers are reused for every frame; because the next frame overwrites dataBuff,
        // each payload is copied out before being posted.
        byte[] headerBuff = new byte[READ_MAX_HEADER];
        byte[] dataBuff = new byte[FRAME_MAX_LENGTH];

        while (running && null != this.inputStream) {
            int ret = readFromStream(headerBuff, 0, READ_MAX_HEADER);
            // A short header read also ends the loop, since partial headers are not reassembled.
            if (READ_MAX_HEADER != ret) {
                Log.e(TAG,log.format(tag + "Read fail: read expect " + READ_MAX_HEADER + ", but read is " + ret));
                break;
            }
            int length = AppLog.bytesToInt(headerBuff);
            // A negative length skips the inner loop and then fails the offset check; a zero
            // length posts an empty array when no encryption is set.
            if (length > FRAME_MAX_LENGTH) {
                Log.e(TAG,log.format(tag + "Read fail: invalid frame length " + length));
                break;
            }

            int offset = 0;
            int read = 0;
            // Example: for length 1000, a read of 600 then one of 400 brings offset to 1000 and
            // the frame is complete.
            while (offset < length) {
                read = readFromStream(dataBuff, offset, length);
                if(-1 == read){
                    // Clearing running makes the outer loop stop as well, after the offset check
                    // below breaks out.
                    running = false;
                    break;
                }

                offset += read;
            }

            if (offset != length) {
                Log.e(TAG,log.format(tag + "IOException: read is" + offset + " expect is" + length));
                break;
            }
            byte[] data = new byte[length];
            System.arraycopy(dataBuff,0,data,0,length);

            if(this.encryptType > 0 && this.key != null){
                long decryBeganTime = System.currentTimeMillis();
                data = AesCtrCipher.decrypt(encryptType,data,key);
                long decryTimeCost = System.currentTimeMillis() - decryBeganTime;
                // A decrypt failure ends the loop, which then reports the disconnect once.
                if(null == data || 0 == data.length){
                    Log.e(TAG,log.format(tag + "Decrypt fail, result " + (null == data)));
                    break;
                }else if(decryTimeCost > 2){
                    LogUtil.appendAndLogInfo(new StringBuilder(tag + "Decrypt time cost:" + decryTimeCost + ", before len:" + length + ", after len:"), data.length, log, TAG);
                }
            }

            // The handler thread calls onDataReceived, so the listener never runs on this receive
            // thread.
            sendMessage(MSG_SOCKET_RECEIVED, data);
        }

        // Runs on the accept thread after every exit from the loop, including one caused by
        // close().
        this.listener.onDisconnect(true,"Receive data fail.");
        try {
            if(this.inputStream != null){
                this.inputStream.close();
            }

            if(this.outputStream != null){
                this.outputStream.close();
            }
            Log.i(TAG,log.format(tag + "Close input stream, close output stream."));
        } catch (IOException e) {
            Log.e(TAG,log.format(tag + "Disconnect:" + e.toString()));
        }
    }

    /**
     * Returns the bound port, or -1 for an invalid local address or a failed bind; only a bind
     * failure calls onSocketClosed(false). Accepting happens on a new thread, so this returns
     * without waiting for the peer.
     */
    public int startServer(final String localIP, final String remoteIP, byte []key) {
        Log.i(TAG,log.format(tag + "Start server with local " + AppLog.sanitize(localIP)  + ",remote "
                             + AppLog.sanitize(remoteIP)));

        if(key != null){
            this.key = key.clone();
            Log.i(TAG,log.format("Clone."));
        }

        try {
            if(localIP != null && !TextUtils.isEmpty(localIP) &&
                    Pattern.compile("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$").matcher(localIP).find()) {
                this.serverSocket = new ServerSocket();
                this.serverSocket.bind(new InetSocketAddress(localIP, 0));
                this.usingPort = this.serverSocket.getLocalPort();
                // Posted before the accept thread starts, so onLocalReady is queued ahead of
                // onConnected.
                sendMessage(MSG_LOCAL_READY, this.usingPort);
            }else{
                Log.e(TAG,log.format(tag + "Server socket start with invalid local parameter."));
                return -1;
            }
        } catch (IOException e) {
            Log.e(TAG,log.format(tag + "Server socket bind local failed"));
            this.closeServerSocket();
            this.listener.onSocketClosed(false);
            return -1;
        }

        Thread thread = new Thread("netSessionImplThread") {
            @Override
            public void run() {

                if(null != RtspNetSession.this.serverSocket) {
                    try {
                        RtspNetSession.this.clientSocket = RtspNetSession.this.serverSocket.accept();
                        String netIP = RtspNetSession.this.clientSocket.getInetAddress().getHostAddress();
                        // Exact text comparison of host addresses, ignoring case; a mismatch
                        // closes the listener, so the session accepts no further connection, and a
                        // null remoteIP always rejects.
                        if (!netIP.equalsIgnoreCase(remoteIP)) {
                            Log.e(TAG,log.format(tag + "Accept result is not expected remote peer. "
                                    + "netIp: " + AppLog.sanitize(netIP) + ", remoteIP: "
                                    + AppLog.sanitize(remoteIP)));
                            RtspNetSession.this.closeServerSocket();
                            RtspNetSession.this.listener.onSocketClosed(false);
                            return;
                        }

                        //设置 Socket 通信的字节类型为 0x10（网络延时敏感）
                        RtspNetSession.this.clientSocket.setTrafficClass(0x10);
                        //关闭抓包合并；
                        RtspNetSession.this.clientSocket.setTcpNoDelay(true);
                        //可以探测连接是否失效
                        RtspNetSession.this.clientSocket.setKeepAlive(true);

                        RtspNetSession.this.outputStream = new BufferedOutputStream(RtspNetSession.this.clientSocket.getOutputStream());
                        RtspNetSession.this.inputStream = new BufferedInputStream(RtspNetSession.this.clientSocket.getInputStream());
                    }catch (IOException e){
                        Log.e(TAG,log.format(tag + "Server socket accept is invalid ,local " + AppLog.sanitize(localIP)
                                + ",remote " + AppLog.sanitize(remoteIP) + ",usingPort " + RtspNetSession.this.usingPort));
                        RtspNetSession.this.closeServerSocket();
                        RtspNetSession.this.listener.onSocketClosed(false);
                        return;
                    }

                    // Queued before receiveData starts posting data, so onConnected always
                    // precedes the first onDataReceived.
                    sendMessage(MSG_SOCKET_CONNECTED, RtspNetSession.this.clientSocket);
                    RtspNetSession.this.receiveData();
                }else{
                    Log.e(TAG,log.format(tag + "Sever socket is null."));
                    RtspNetSession.this.listener.onSocketClosed(false);
                }
            }
        };

        thread.start();

        return this.usingPort;
    }

    /**
     * Clearing running stops the loop at its next check, while closing the client socket makes a
     * blocked read fail and return -1. onSocketClosed(true) is sent whatever quitSafely returned.
     */
    public void close() {
        Log.i(TAG,log.format(tag + "Closing socket."));
        running = false;
        this.closeServerSocket();
        this.closeConnectedSocket();

        if(this.handlerThread != null){
            boolean result = this.handlerThread.quitSafely();
            LogUtil.logInfoFlag("Msg thread quit returns : ", result, this.log, TAG);
            this.listener.onSocketClosed(true);
        }
    }

    /**
     * The value rides as msg.obj; an int argument is boxed to Integer.
     */
    public final <T> void sendMessage(int what, T data) {
        handler.obtainMessage(what, data).sendToTarget();
    }

    public class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        /**
         * Unknown codes are ignored; MSG_LOCAL_READY reads the usingPort field, not msg.obj.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SOCKET_RECEIVED: {
                    byte[] data = (byte[]) msg.obj;
                    RtspNetSession.this.listener.onDataReceived(data);
                    break;
                }
                case MSG_SOCKET_CONNECTED:
                    Log.i(TAG,log.format(tag + "Socket connected"));
                    listener.onConnected();
                    break;
                case MSG_LOCAL_READY:
                    Log.i(TAG,log.format(tag + " socket MSG_LOCAL_READY"));
                    listener.onLocalReady(RtspNetSession.this.usingPort);
                    break;
                default:
                    break;
            }
        }
    }
}
