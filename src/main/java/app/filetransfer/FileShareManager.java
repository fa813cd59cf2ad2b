/*
 * Coordinates file transfers between the phone and the PC through control messages. shareFile
 * hashes a file, keeps it in shareInfo and sends ReqFileTransfer; the PC's RespFileTransfer then
 * starts a SendFileTask, while a ReqPCFileTransfer is validated and starts a ReceiveFileTask. Both
 * tasks store their FileTransferSocket in session, whose running flag marks the manager as busy.
 * Control messages go over ControlSocket when WifiCastManager reports state 1, otherwise over USB
 * while projecting.
 */
package app.filetransfer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.AppLog;

import app.cast.WifiCastManager;
import app.net.connection.ControlSocket;
import app.net.connection.FileTransferSocket;
import app.net.protocol.JsonMessage;
import app.usb.aoa.UsbConnectManager;
import model.file.FileEntity;
import app.util.FileUtils;
import app.util.IoUtils;
import b.d.b.executor.ThreadPoolManager;

import com.huawei.kassistant.KpApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件分享管理类
 */
public class FileShareManager implements FileTransferSocket.TransferListener {

    public static final String TAG = "f";

    public static volatile FileShareManager instance;

    // 文件的元数据描述信息
    public FileEntity shareInfo;

    public static final String[] MESSAGE_TYPES = new String[]{ // 文件协议中会用到的消息，不再列出所有消息
        "ReqFileTransfer", // 手机端发起文件传输
        "RespFileTransfer", // PC端响应文件传输
        "ReqPCFileTransfer", // PC端发起文件传输
        "FileTransferFinish", // PC端文件传输结束
        "PCFileTransferFinish", // 手机端文件传输结束
        "FileTransferCancel" // 传输取消消息
    };

    // 文件传输相关消息的集合
    public static final List<String> MESSAGE_TYPE_LIST = Collections.unmodifiableList(Arrays.asList(MESSAGE_TYPES));

    // 文件传输会话
    public FileTransferSocket session;

    // 线程池
    public ThreadPoolExecutor executor;

    // 是否完成标志：收到PC的传输结束消息时为true
    public volatile boolean finished;

    /*
     * 文件发送完成后等待PC响应的定时：10秒内未收到传输结束消息，则关闭会话
     */
    public Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper 10 seconds after a successful send; if FileTransferFinish
        // arrived first, finished is true and the session is left alone, otherwise it is closed
        // and dropped so new transfers are accepted.
        @Override
        public void handleMessage(Message msg) {
            if (finished) {
                return;
            }
            AppLog.error(TAG, "send file finish but receive PC response timeout");
            IoUtils.closeQuietly(session);
            session = null;
        }
    };

    public FileShareManager() {
        executor = ThreadPoolManager.getInstance().getWorkerPool();
    }

    public static synchronized FileShareManager getInstance() {
        if (instance == null) {
            instance = new FileShareManager();
        }
        return instance;
    }

    /* 发送文件分享的结果 */
    public final void broadcastResult(boolean result, boolean isSend, Uri fileUri) {
        // Sends a local broadcast with extras fileUri, isSend and result, the extras
        // FileTransferReceiver reads; because shareInfo is cleared afterwards, a RespFileTransfer
        // arriving later finds no file and is answered with 99.
        AppLog.info(TAG, "send broadcast to notify share finish");
        Intent i = new Intent("com.huawei.kassistant.FILE_TRANSFER");
        i.putExtra("fileUri", fileUri);
        i.putExtra("isSend", isSend);
        i.putExtra("result", result);
        LocalBroadcastManager.getInstance(KpApplication.instance).sendBroadcast(i);
        shareInfo = null;
    }

    /**
     * 手机端发起文件传输: keeps the file for the PC's RespFileTransfer and offers it with
     * ReqFileTransfer on whichever link is up.
     */
    public void shareFile(FileEntity file) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A running session means a transfer is in progress, so the offer is dropped
                // without any message to the PC.
                if (session != null && session.running) {
                    AppLog.error(TAG, "can't send: file is sharing!");
                    return;
                }
                String checkCode;
                try {
                    // The SHA-256 hex digest of the whole file goes out as FileCheckCode; if the
                    // URI cannot be opened or read, nothing is stored or sent.
                    checkCode = FileUtils.sha256Hex(FileUtils.openUriStream(file.uri));
                } catch (IOException e) {
                    AppLog.error(TAG, "can't send: " + e.getLocalizedMessage());
                    return;
                }
                // shareInfo must be set before the request goes out, because a quick
                // RespFileTransfer starts SendFileTask, which reads it.
                shareInfo = file;
                HashMap<String, Object> data = new HashMap<>();
                data.put("FileName", file.name);
                data.put("FileSize", file.size);
                data.put("FileType", file.mimeType);
                data.put("FileCheckCode", checkCode);
                if (!sendJson(JsonMessage.createBody("ReqFileTransfer", data))) {
                    AppLog.error(TAG, "send control message failed");
                    shareInfo = null;
                }
            }
        });
    }

    /**
     * Dispatches on the operation type; each branch either answers the PC with
     * PCFileTransferFinish, starts a task on the executor, or tears down the session.
     */
    public void onControlMessage(JsonMessage msg) {
        int result = 0;
        String type = msg.getOperType();
        switch (type) {
            case "ReqPCFileTransfer":
                JSONObject fields = msg.body;
                FileShareInfo info = new FileShareInfo();
                try {
                    info.port = fields.getInt("ListenPort");
                    info.fileSize = fields.getLong("FileSize");
                    info.fileName = fields.getString("FileName");
                    info.mimeType = fields.getString("FileType");
                    info.checkCode = fields.getString("FileCheckCode");
                } catch (JSONException e) {
                    // Fields read before the failure keep their values and the rest stay at 0 or
                    // null, so the checks below reject the request; for example, a missing
                    // ListenPort leaves port 0 and yields 99.
                    AppLog.error(FileShareInfo.TAG, "create FileShareInfo failed: JSONException");
                }
                if (info.port <= 0 || info.port > 65535) {
                    AppLog.error(TAG, "port is invalid: " + info.port);
                    result = 99;
                } else if (TextUtils.isEmpty(info.fileName)) {
                    AppLog.error(TAG, "fileName is invalid");
                    result = 99;
                } else if (info.fileSize <= 0) {
                    AppLog.error(TAG, "fileSize is invalid: " + info.fileSize);
                    result = 99;
                } else {
                    long availableBytes = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath())
                        .getAvailableBytes();
                    AppLog.info(FileUtils.TAG, "Available size: " + availableBytes);
                    // Keeps 5% of free space in reserve: with 1,000,000 bytes free the limit is
                    // 950,000, so a 960,000-byte file gets code 2. This check precedes the MIME
                    // type and check code tests, so an oversize file gets 2 even when those are
                    // empty.
                    if (info.fileSize > availableBytes * 0.95F) {
                        // 存储空间不足
                        AppLog.error(TAG, "fileSize too big: " + info.fileSize);
                        result = 2;
                    } else if (TextUtils.isEmpty(info.mimeType)) {
                        AppLog.error(TAG, "mimeType is invalid");
                        result = 99;
                    } else if (TextUtils.isEmpty(info.checkCode)) {
                        AppLog.error(TAG, "FileCheckCode is invalid");
                        result = 99;
                    }
                }

                if (result != 0) {
                    AppLog.error(TAG, "can't receive: invalid file");
                    sendTransferFinish(result);
                    return;
                }

                // Validation comes first, so an invalid request is answered with its own code even
                // while another transfer runs.
                if (session != null && session.running) {
                    AppLog.error(TAG, "can't receive: file is sharing!");
                    sendTransferFinish(99);
                    return;
                }

                // 将要保存的文件在公有目录下，需要检测文件权限
                int check = KpApplication.instance.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (check != PackageManager.PERMISSION_GRANTED) {
                    AppLog.error(TAG, "can't receive: no file permission!");
                    sendTransferFinish(4);
                    return;
                }

                // The task registers its own session, so the busy check above applies to the next
                // request.
                executor.execute(new ReceiveFileTask(this, info));
                return;
            case "RespFileTransfer":
                // 通知手机端发送文件
                JSONObject body = msg.body;
                // optInt gives 0 when ListenPort is absent; over Wi-Fi that 0 becomes the connect
                // port, while over USB resolvePort ignores it.
                int port = body.optInt("ListenPort");

                if (session == null || !session.running) {
                    if (shareInfo != null) {
                        // Reset before the send, so a finish flag left by an earlier transfer
                        // cannot stop the new timeout from closing the session.
                        finished = false;
                        executor.execute(new SendFileTask(this, port));
                        return;
                    }
                    AppLog.error(TAG, "illegal state: empty file");
                } else {
                    AppLog.error(TAG, "file is sharing!");
                }
                sendTransferFinish(99);
                return;
            case "FileTransferFinish":
                // PC通知文件传输结束
                finished = true;
            case "FileTransferCancel":
                // PC端取消通知
                timeoutHandler.removeCallbacksAndMessages(null); // 移除超时消息
                IoUtils.closeQuietly(session);
                session = null;
                break;
            default:
                AppLog.error(TAG, "unknown response !");
                break;
        }
    }

    // 通知传输成功
    public void onShareSuccess(boolean forSend, Uri fileUri) {
        AppLog.info(TAG, "file share success");

        // On receive, the phone reports code 0 to the PC itself; on send, it waits up to 10
        // seconds for the PC's FileTransferFinish before timeoutHandler closes the session.
        if (!forSend) {
            sendTransferFinish(0);
        } else {
            // 10秒后取消
            timeoutHandler.sendEmptyMessageDelayed(0, 10 * 1000);
        }
        broadcastResult(true, forSend, fileUri);
    }

    // 通知传输失败
    public void onShareFailed(int result, boolean forSend, Uri fileUri) {
        AppLog.error(TAG, "file share failed: " + result);
        sendTransferFinish(result);
        broadcastResult(false, forSend, fileUri);
    }

    /**
     * Sends PCFileTransferFinish with the error code and a fixed display save path; if that
     * message cannot be sent, the session is closed and cleared so that it no longer marks a
     * transfer as running.
     */
    public final void sendTransferFinish(int errcode) {
        // 通知PC传输文件结束
        HashMap<String, Object> data = new HashMap<>();
        data.put("ErrorCode", errcode);
        data.put("FileSavePath", "我的手机" + File.separator
            + "Download" + File.separator + "kassistant");

        JSONObject send = JsonMessage.createBody("PCFileTransferFinish", data);
        boolean success = sendJson(send);
        if (!success) {
            AppLog.error(TAG, "send control message failed");
            IoUtils.closeQuietly(session);
            session = null;
        }
    }

    public final String resolveHost() {
        // State 1 selects the cast device's IP and the message's port; otherwise the loopback
        // address and the port FileServer published, so the data socket reaches FileServer, which
        // relays it over USB.
        int state = WifiCastManager.getInstance().getState();
        String host = (state == 1)
            ? WifiCastManager.getInstance().deviceInfo.ip : "127.0.0.1";
        return host;
    }

    public final int resolvePort(int msgPort) {
        int state = WifiCastManager.getInstance().getState();
        int port = (state == 1)
            ? msgPort : UsbConnectManager.getInstance().fileServerPort;
        return port;
    }

    /**
     * Returns true only when the chosen link accepted the message; it returns false when the Wi-Fi
     * state is not 1 and USB is not projecting.
     */
    public final boolean sendJson(JSONObject message) {
        int state = WifiCastManager.getInstance().getState();
        if (state == 1) {
            return ControlSocket.getInstance().send(message);
        }
        if (UsbConnectManager.getInstance().projecting) {
            // 控制消息包：20字节包头 + 消息体
            byte[] payload = AppLog.encode(message.toString().getBytes(StandardCharsets.UTF_8));
            // The control packet is 20 header bytes plus the encoded body, so a 100-byte encoded
            // body gives a 120-byte packet with 100 at offset 12.
            int packetLen = payload.length + 20;
            byte[] packet = new byte[packetLen];
            AppLog.putInt(3055, packet, 0);
            AppLog.putInt(13, packet, 4);
            AppLog.putInt(0, packet, 8);
            AppLog.putInt(payload.length, packet, 12);
            AppLog.putInt(0, packet, 16);
            System.arraycopy(payload, 0, packet, 20, payload.length);
            // 传输头：类型 + 长度
            byte[] header = new byte[8];
            // The outer 8-byte header for the accessory carries type 2 and the control packet
            // length, unlike the type 7 that FileServer uses for relayed data.
            AppLog.putInt(2, header, 0);
            AppLog.putInt(packetLen, header, 4);
            return UsbConnectManager.getInstance().writeToAccessory(header, 8, packet, packetLen);
        }
        return false;
    }
}
