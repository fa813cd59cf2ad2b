/*
 * Receives one file from the PC for FileShareManager. It registers a new FileTransferSocket as the
 * manager's session and writes the incoming bytes to a temporary cache file. It then checks their
 * SHA-256 against the PC's check code and, on a match, saves the file to Downloads and reports
 * success. Every path ends by closing the stream and socket, deleting the cache file and clearing
 * running.
 */
package app.filetransfer;

import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import app.net.connection.FileTransferSocket;
import app.util.FileUtils;
import app.util.IoUtils;

import app.log.LogUtil;
import app.log.AppLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ReceiveFileTask implements Runnable {

    public final FileShareManager manager;

    public final FileShareInfo shareInfo;

    public ReceiveFileTask(FileShareManager manager, FileShareInfo info) {
        this.manager = manager;
        this.shareInfo = info;
    }

    @Override
    public void run() {
        FileTransferSocket session = new FileTransferSocket();
        // The session is registered and marked running before connecting, so FileShareManager
        // refuses other transfers while this one is being set up.
        manager.session = session;
        String hostToConnect = manager.resolveHost();
        int portToConnect = manager.resolvePort(shareInfo.port);
        session.startTime = System.currentTimeMillis();
        session.running = true;
        session.listener = manager;
        Uri causeUri = null;
        FileOutputStream fileOut = null;
        File cacheFile = null;
        try {
            cacheFile = FileUtils.createTempFile();
            // Only an existing, writable regular file is used; otherwise the IOException path
            // reports 99.
            if (!cacheFile.exists() || cacheFile.isDirectory() || !cacheFile.canWrite()) {
                throw new IOException("receive file failed: invalid cache file");
            }
            fileOut = new FileOutputStream(cacheFile);
            session.connectWithRetry(hostToConnect, portToConnect);
            session.sendHandshake();
            DataInputStream dataInput = new DataInputStream(session.getInputStream());
            boolean receiveResult = session.receiveFile(dataInput, fileOut, shareInfo);
            if (!receiveResult) {
                // A false result returns without sending a code here; the finally block still
                // cleans up.
                return;
            }
            String recvCheckCode = FileUtils.sha256OfPath(cacheFile.getCanonicalPath());
            if (TextUtils.equals(recvCheckCode, shareInfo.checkCode)) {
                Uri target = FileUtils.saveToDownloads(cacheFile, shareInfo);
                causeUri = target;
                // running is cleared before onShareSuccess, which sends code 0 to the PC.
                session.running = false;
                ((FileShareManager) session.listener).onShareSuccess(false, target);
            } else {
                AppLog.error(FileTransferSocket.TAG, "FileCheckFailed: sha256 not equals");
                // Code 1 reports a check code mismatch, and nothing is saved.
                session.finishWithResult(1, null);
            }
        } catch (IOException | SQLiteException e) {
            AppLog.error(FileTransferSocket.TAG, "receive file failed: " + e.getLocalizedMessage());
            // causeUri is set only after saveToDownloads returns, so it is null for failures up to
            // and including the save.
            session.finishWithResult(99, causeUri);
        } finally {
            IoUtils.closeQuietly(fileOut);
            IoUtils.closeQuietly(session);
            session.deleteFile(cacheFile);
            session.running = false;
            String tag = FileTransferSocket.TAG;
            StringBuilder sb = LogUtil.newBuilder("receive finish：");
            LogUtil.logElapsed(System.currentTimeMillis(), session.startTime, sb, tag);
        }
    }
}
