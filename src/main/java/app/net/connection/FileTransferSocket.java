/*
 * Carries one file transfer over its own TCP connection. The object is a Socket subclass, but its
 * streams and close are forwarded to the inner socket, which connectWithRetry replaces on each
 * attempt. sendFile cuts a local stream into encrypted chunks that each carry their offset and a
 * SHA-256 hash. receiveFile decrypts such chunks, checks the offset and hash, and writes the data
 * out. Progress goes to updateProgress, and the outcome goes to the listener, which must be a
 * FileShareManager because every use casts it. finishWithResult also removes a half-written media
 * entry and its file before reporting failure.
 */
package app.net.connection;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Network;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import app.log.AppLog;
import app.cast.WifiCastManager;
import app.net.protocol.FileChunk;
import app.usb.aoa.UsbConnectManager;
import app.net.wifi.WifiConnector;
import app.filetransfer.FileShareInfo;
import app.filetransfer.FileShareManager;
import app.util.FileUtils;
import app.util.IoUtils;

import com.huawei.kassistant.KpApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

public class FileTransferSocket  extends Socket {

    public static final String TAG = FileTransferSocket.class.getSimpleName();

    /**
     * The interface has no methods. The listener field is cast to FileShareManager wherever it is
     * used.
     */
    public interface TransferListener {
    }

    /**
     * Keeps receiveFile reading. finishWithResult clears it, which also stops a receive loop that
     * is still running.
     */
    public volatile boolean running;

    public TransferListener listener;

    /**
     * Fraction of the file last reported, from 0 to 1. It is reset to 0 at the start of each send
     * or receive.
     */
    public float progress;

    public long startTime;

    /**
     * The connection of the last attempt. A failed connect closes its socket, so each attempt takes
     * a new one; the streams and close of this session are this socket's.
     */
    public Socket socket = new Socket();

    /**
     * Makes at most three attempts, each with a 1 s connect timeout and a 100 ms pause after any
     * failure. For example, retryCount goes 0 → 1 → 2, and the third failure rethrows the last
     * message as a new IOException. A successful connect sets a 3 s read timeout and returns.
     */
    public final void connectWithRetry(String ip, int port) throws IOException {
        int retryCount = 0;
        while (true) {
            try {
                // A session closed meanwhile (a cancel) keeps its closed socket, so it fails again
                if (!isClosed()) {
                    socket = new Socket();
                }
                // 状态为1时将socket绑定到wifi网络
                if (WifiCastManager.getInstance().getState() == 1) {
                    Network network = WifiConnector.getInstance().findWifiNetwork().orElse(null);
                    if (network == null) {
                        throw new IOException("network is null");
                    }
                    network.bindSocket(socket);
                }

                socket.connect(new InetSocketAddress(ip, port), 1000);
                // After this, reads that wait more than 3 s throw SocketTimeoutException instead
                // of blocking forever.
                socket.setSoTimeout(3000);
                return;
            } catch (IOException e) {
                AppLog.error(TAG, "socket connect failed: " +
                        (retryCount + 1) + "->" + e.getLocalizedMessage());
                IoUtils.sleepQuietly(100);
                if (retryCount == 2) {
                    throw new IOException(e.getLocalizedMessage());
                }
                retryCount++;
            }
        }
    }

    /**
     * This outer Socket is never connected, so callers must go through these overrides to reach
     * the inner connection.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    /**
     * Closing the outer socket too makes isClosed() true, which connectWithRetry checks before
     * taking a fresh socket.
     */
    @Override
    public synchronized void close() throws IOException {
        super.close();
        socket.close();
    }

    /**
     * Stores the new fraction only when it has risen by at least 0.1% or the transfer is complete.
     * With 1024-byte chunks, a 10,000,000-byte file gains 0.0001024 per chunk, so progress updates
     * about every 10 chunks. A 1,000,000-byte file gains 0.001024 per chunk, so it updates on
     * every chunk.
     */
    public final void updateProgress(long readSize, long fileSize, boolean isLocalFile) {
        float p = (float) ((double) readSize / fileSize);
        if (p - progress >= 0.001f || readSize == fileSize) {
            progress = p;
            Objects.requireNonNull((FileShareManager) listener);
        }
    }

    /**
     * A null uri skips the cleanup and only reports the failure. Otherwise the file path is read
     * from the media entry, the entry is deleted, and then the file at that path is deleted if it
     * exists.
     */
    public final void finishWithResult(int result, Uri uri) {
        if (uri != null) {
            String filePath = "";
            Cursor cursor = KpApplication.instance.getContentResolver()
                    .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                // A row whose path column throws IllegalArgumentException is skipped and the next
                // row is tried. The first readable row wins.
                while (cursor.moveToNext()) {
                    try {
                        filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                        break;
                    } catch (IllegalArgumentException e) {
                        AppLog.error(TAG, "getColumnIndexOrThrow() throws an error !");
                    }
                }
                cursor.close();
            } else {
                AppLog.error(TAG, "get file path failed with a null cursor !");
            }
            // getString can return null, so the uri is logged in that case. If the cursor is null
            // or empty, filePath stays "" and the file delete below is skipped.
            AppLog.info(TAG, "start delete temp file: " +
                    (filePath == null ? uri.toString() : filePath));
            // 删除数据库表项
            ContentResolver resolver = KpApplication.instance.getContentResolver();
            // A SQLiteException from the delete is logged and does not stop the file delete below.
            try {
                int deleteResult = resolver.delete(uri, null, null);
                AppLog.info(TAG, "delete file uri result = " + deleteResult);
            } catch (SQLiteException e) {
                AppLog.error(TAG, "delete file uri failed: " + e.getLocalizedMessage());
            }
            // 删除本地文件
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    boolean deleteResult = file.delete();
                    AppLog.info(TAG, "delete file path result = " + deleteResult);
                }
            }
        }

        // The transfer is over before the PC hears it, so its next offer is not refused as busy
        running = false;
        ((FileShareManager) listener).onShareFailed(result, false, uri);
    }

    /**
     * Does nothing unless USB projection is active. It writes an 8-byte header holding the ints 6
     * and 1, followed by a single zero byte, to the accessory in one call.
     */
    public final void sendHandshake() {
        if (!UsbConnectManager.getInstance().projecting) {
            return;
        }
        // 8字节报文头，后接1字节握手数据
        byte[] headBuffer = new byte[8];
        byte[] handshake = new byte[1];
        AppLog.putInt(6, headBuffer, 0);
        AppLog.putInt(1, headBuffer, 4);
        UsbConnectManager.getInstance().writeToAccessory(headBuffer, 8, handshake, 1);
    }

    /**
     * Each block read becomes one frame: an int ciphertext length, then the encrypted clear chunk
     * of an 8-byte offset, a 32-byte hash and the data. The offset is the running total before the
     * block, so short reads still give correct offsets. For a 2500-byte file, the chunks start at
     * offsets 0, 1024 and 2048, and the third, holding 452 bytes, completes the file.
     */
    public final void sendFile(InputStream inputStream, DataOutputStream output, long fileSize) throws IOException {
        long readSize = 0;
        int bytesRead;
        byte[] buffer = new byte[1024];
        progress = 0;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
            // 检查文件读大小
            readSize += bytesRead;
            // A source longer than fileSize fails with error 1 before any of the excess is sent.
            if (readSize > fileSize) {
                AppLog.error(TAG, "send file: readSize more than target size " + readSize);
                fail(1);
                return;
            }

            // 组装文件块：8字节偏移 + 32字节sha256 + 数据
            byte[] clearData = new byte[bytesRead + 40];
            ByteBuffer offsetBuffer = ByteBuffer.allocate(8);
            offsetBuffer.putLong(readSize - bytesRead);
            System.arraycopy(offsetBuffer.array(), 0, clearData, 0, 8);
            System.arraycopy(FileUtils.sha256Bytes(buffer, bytesRead), 0, clearData, 8, 32);
            System.arraycopy(buffer, 0, clearData, 40, bytesRead);
            // A clear chunk is at most 1064 bytes, well inside the 4096-byte ciphertext limit that
            // receiveFile enforces.
            byte[] cipherData = AppLog.encrypt(clearData);
            output.writeInt(cipherData.length);
            output.write(cipherData);
            output.flush();

            // 更新进度
            updateProgress(readSize, fileSize, true);

            // 通知UI完成进度
            if (readSize == fileSize) {
                ((FileShareManager) listener).onShareSuccess(true, null);
                // Stops at exactly fileSize, so bytes past the declared size are never read.
                break;
            }
        }

        // 打印文件读取大小
        if (readSize < fileSize) {
            AppLog.error(TAG, "send file: readSize less than target size " + readSize);
            fail(1);
        } else if (fileSize == 0) {
            // An empty file has no chunk, so the loop above never reports it done
            ((FileShareManager) listener).onShareSuccess(true, null);
        }
    }

    /**
     * The leading int, stored in cipherLength, is the ciphertext length and must be 1..4096.
     * A chunk is rejected if its offset differs from the bytes written so far (result 99) or its
     * hash does not match (result 1). Returns true only when the loop ends without a rejection.
     */
    public final boolean receiveFile(DataInputStream inputStream, OutputStream output, FileShareInfo info)
            throws IOException {
        DataInputStream input = new DataInputStream(inputStream);
        progress = 0;
        long readSize = 0;

        // Ends normally when the bytes written reach info.fileSize exactly, or when running is
        // cleared by finishWithResult.
        while (running) {
            FileChunk fileChunk = new FileChunk();
            fileChunk.cipherLength = input.readInt();

            Pair<Integer, FileChunk> parseChunkResult;
            // An out-of-range length is rejected with result 1 without reading the body, since its
            // size cannot be trusted.
            if (fileChunk.cipherLength <= 0 || fileChunk.cipherLength > 4096) {
                parseChunkResult = new Pair<>(1, fileChunk);
            } else {
                byte[] cipherData = new byte[fileChunk.cipherLength];
                IoUtils.readFully(input, cipherData, fileChunk.cipherLength);
                byte[] clearData = AppLog.decrypt(cipherData);
                ByteBuffer offsetBuffer = ByteBuffer.allocate(8);
                // The offset is the first 8 bytes, in the big-endian order ByteBuffer uses by
                // default on both sides.
                offsetBuffer.put(clearData, 0, 8);
                ((Buffer) offsetBuffer).flip();
                fileChunk.offset = offsetBuffer.getLong();
                fileChunk.sha256 = new byte[32];
                System.arraycopy(clearData, 8, fileChunk.sha256, 0, 32);
                fileChunk.data = new byte[clearData.length - 8 - 32];
                System.arraycopy(clearData, 40, fileChunk.data, 0, clearData.length - 8 - 32);
                int result;
                // The offset must equal the bytes written so far, so chunks must arrive in order
                // with no gaps or repeats.
                if (fileChunk.offset != readSize) {
                    AppLog.error(FileChunk.TAG,
                            "check offset failed: offset = " + fileChunk.offset + ", readSize = " + readSize);
                    result = 99;
                } else if (!Arrays.equals(FileUtils.sha256Bytes(fileChunk.data, fileChunk.data.length), fileChunk.sha256)) {
                    AppLog.error(FileChunk.TAG, "check sha256 failed");
                    result = 1;
                } else {
                    result = 0;
                }
                parseChunkResult = new Pair<>(result, fileChunk);
            }

            // Any rejection reports failure through finishWithResult with a null uri, so no media
            // entry is removed here.
            if (parseChunkResult.first.intValue() != 0) {
                finishWithResult(parseChunkResult.first, null);
                return false;
            }

            byte[] buffer = parseChunkResult.second.data.clone();
            output.write(buffer);
            readSize += buffer.length;

            // 更新进度
            updateProgress(readSize, info.fileSize, false);
            // An exact match flushes the output and ends the loop successfully. Overshooting the
            // size is caught below as error 1.
            if (readSize == info.fileSize) {
                output.flush();
                break;
            }

            // 检查文件读大小
            if (readSize > info.fileSize) {
                AppLog.error(TAG, "receive file: readSize more than target size " + readSize);
                finishWithResult(1, null);
                return false;
            }
        }

        return true;
    }

    /**
     * A null or missing file is ignored, and the result of the delete is only logged.
     */
    public final void deleteFile(File file) {
        if (file != null && file.exists()) {
            boolean result = file.delete();
            AppLog.info(TAG, "delete file result = " + result);
        }
    }

    /**
     * Closes both the outer and the inner socket before reporting the error with its flag set to
     * true.
     */
    public final void fail(int error) {
        IoUtils.closeQuietly(this);
        ((FileShareManager) listener).onShareFailed(error, true, null);
    }
}
