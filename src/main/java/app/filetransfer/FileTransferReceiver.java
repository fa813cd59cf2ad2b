/*
 * Receives the transfer-result broadcast and, when a file was received successfully, starts a
 * FileScanner scan with the listener as its FileFragment.
 */
package app.filetransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.AppLog;
import app.projection.FileFragment;
import model.scan.FileScanner;

public class FileTransferReceiver extends BroadcastReceiver {

    public static final String TAG = FileTransferReceiver.class.getSimpleName();

    // 结果监听者
    public ResultListener listener;

    /**
     * 构造方法
     * @param listener 结果监听者
     */
    public FileTransferReceiver(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * 当广播被接收的时候系统会调用该方法
     * @param context 上下文
     * @param intent 附带数据的意图对象
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null  || intent == null) {
            AppLog.info(TAG, "context is null or intent is null");
            return;
        }

        /* 解析广播中的数据, 此处为文件共享的结果信息 */
        boolean isSend = intent.getBooleanExtra("isSend", false);
        boolean result = intent.getBooleanExtra("result", false);

        if (!isSend && result) {
            // 接收成功后扫描文件
            FileScanner.getInstance().startScan((FileFragment) listener);
        }
    }

    public interface ResultListener {
    }
}
