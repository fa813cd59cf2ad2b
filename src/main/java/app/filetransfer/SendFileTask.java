/*
 * Sends the file kept in FileShareManager.shareInfo to the PC after its RespFileTransfer. The
 * entity is copied into a FileShareInfo, a new FileTransferSocket becomes the manager's session,
 * and the file's stream is written to the connected socket. Failures report code 3 when the file
 * cannot be opened and 99 for other I/O errors.
 */
package app.filetransfer;

import app.log.AppLog;

import app.net.connection.FileTransferSocket;
import app.util.FileUtils;
import app.util.IoUtils;

import app.log.LogUtil;
import model.file.FileEntity;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SendFileTask implements Runnable {

    public final FileShareManager manager;

    public final int port; // PC接收文件端口

    public SendFileTask(FileShareManager manager, int port) {
        this.manager = manager;
        this.port = port;
    }

    @Override
    public void run() {
        FileEntity shareInfo = manager.shareInfo;
        FileShareInfo info = new FileShareInfo();
        // If shareInfo was cleared in the meantime, info keeps its defaults: port 0 and no URI.
        if (shareInfo != null) {
            info.port = port;
            info.fileSize = shareInfo.size;
            info.fileName = shareInfo.name;
            info.mimeType = shareInfo.mimeType;
            info.fileUri = shareInfo.uri;
        }
        FileTransferSocket session = new FileTransferSocket();
        manager.session = session;
        String hostToConnect = manager.resolveHost();
        int portToConnect = manager.resolvePort(info.port);
        session.startTime = System.currentTimeMillis();
        session.running = true;
        session.listener = manager;
        InputStream fileIn = null;
        try {
            try {
                fileIn = FileUtils.openUriStream(info.fileUri);
            } catch (IOException e) {
                // 无法读取待发送的文件
                session.fail(3);
                return;
            }
            session.connectWithRetry(hostToConnect, portToConnect);
            session.sendFile(fileIn, new DataOutputStream(session.getOutputStream()), info.fileSize);
        } catch (IOException e) {
            AppLog.error(FileTransferSocket.TAG, "send file failed: " + e.getLocalizedMessage());
            session.fail(99);
        } finally {
            IoUtils.closeQuietly(fileIn);
            // The session is not closed here; FileShareManager closes it on FileTransferFinish or
            // FileTransferCancel, or when its 10-second timeout fires.
            session.running = false;
            String tag = FileTransferSocket.TAG;
            StringBuilder sb = LogUtil.newBuilder("send finish：");
            LogUtil.logElapsed(System.currentTimeMillis(), session.startTime, sb, tag);
        }
    }
}
