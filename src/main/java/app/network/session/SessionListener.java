package app.network.session;

/**
 * Callbacks from RtspNetSession; data, connect and local-ready events arrive on the session's
 * handler thread, while disconnect and socket-closed may come from any thread.
 */
public interface SessionListener {

    /**
     * 成功连上对端；
     */
    void onConnected();

    /**
     * 已断开连接；
     */
    void onDisconnect(boolean receiveThreadExited,String reason);

    /**
     * 收到对端发来的数据；
     *
     * @param data 数据，字节数组；
     */
    void onDataReceived(byte[] data);

    /**
     * socket 已经关闭；
     *
     * @param quit handlerThread.quitSafely() 异常关闭时为 false;
     */
    void onSocketClosed(boolean quit);

    /**
     * 本地 socket 准备就绪；
     *
     * @param usingPort socket 端口；
     */
    void onLocalReady(int usingPort);

}
