/*
 * Lists the external MediaStore Files collection on a background executor, sorts each file into
 * per-type lists and reports them on the main thread. startScan builds a ScanTask and hands it to
 * the executor. run() queries the content resolver and turns each row into a FileEntity. A
 * FileClassifier then appends each entity to one of the task's lists. Finally run() posts a
 * message whose main-thread handler passes the map of lists to the ScanListener. getEntriesByType
 * returns the current task's own lists, not copies.
 */
package model.scan;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import app.log.AppLog;
import b.d.b.executor.ThreadPoolManager;

import com.huawei.kassistant.KpApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadPoolExecutor;

import model.file.FileEntity;
import model.file.FileType;

/**
 * 文件扫描器
 */

public class FileScanner {
    public static final String TAG = FileScanner.class.getSimpleName();
    /**
     * Set lazily by getInstance(); volatile so other threads see the assigned instance.
     */
    public static volatile FileScanner instance;
    public static final String[] DOCUMENT_EXTENSIONS = new String[]{
            "txt", "doc", "docx", "xls", "xlsx", "pdf", "ppt", "pptx", "ofd", "et", "wps"
    };

    /**
     * Replaced on every accepted startScan call, so getEntriesByType always follows the newest
     * task.
     */
    public ScanTask scanTask;
    public final ThreadPoolExecutor executor;

    public static class ScanTask implements Runnable {
        public final ArrayList<FileEntity> documents = new ArrayList<>();
        public final ArrayList<FileEntity> images = new ArrayList<>();
        public final ArrayList<FileEntity> videos = new ArrayList<>();
        public final ArrayList<FileEntity> audios = new ArrayList<>();
        public final ArrayList<FileEntity> others = new ArrayList<>();
        /**
         * Indexes the same five list objects, so appends made by the classifier show through the
         * map handed to the listener.
         */
        public final HashMap<FileType, ArrayList<FileEntity>> entriesByType = new HashMap<>();

        public final ContentResolver resolver;
        /**
         * Weak, so a scan does not keep the listener reachable; if the listener has been
         * collected, the result is dropped.
         */
        public WeakReference<ScanListener> listenerRef;
        /**
         * Set at the start of run() and cleared in its finally block; volatile because startScan
         * reads it from another thread.
         */
        public volatile boolean running;

        public ScanTask(ScanListener listener) {
            this.listenerRef = new WeakReference<>(listener);
            // Needs KpApplication.instance to be set before any task is built.
            this.resolver = KpApplication.instance.getContentResolver();
            this.entriesByType.put(FileType.IMAGE, images);
            this.entriesByType.put(FileType.VIDEO, videos);
            this.entriesByType.put(FileType.AUDIO, audios);
            this.entriesByType.put(FileType.DOCUMENT, documents);
            this.entriesByType.put(FileType.OTHERS, others);
        }

        // 在主线程通知监听器
        public Handler handler = new Handler(Looper.getMainLooper()) {
            // Runs on the main looper, so the listener is always called on the main thread; the
            // message's content is ignored.
            @Override
            public void handleMessage(Message msg) {
                if (listenerRef == null) {
                    return;
                }
                ScanListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onEntriesLoaded(entriesByType);
                }
            }
        };

        @Override
        public void run() {
            running = true;
            try {
                // 清空各类别数据
                for (Map.Entry<FileType, ArrayList<FileEntity>> entry : entriesByType.entrySet()) {
                    // Clearing first means a second run of the same task starts from empty lists
                    // instead of appending duplicates.
                    entry.getValue().clear();
                }
                System.currentTimeMillis();
                Uri baseUri = MediaStore.Files.getContentUri("external");
                String[] columns = new String[]{
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DATE_MODIFIED,
                        MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.MEDIA_TYPE,
                };
                // Skips empty files and rows without a name or MIME type. Because an SQL
                // comparison with NULL is never true, null MIME types are filtered out too and
                // never reach FileClassifier's toLowerCase.
                String selection = MediaStore.Files.FileColumns.SIZE + " > 0 AND " +
                        MediaStore.Files.FileColumns.DISPLAY_NAME + " != '' AND " +
                        MediaStore.Files.FileColumns.MIME_TYPE + " != ''";
                // Newest first, so each list keeps most-recently-modified order.
                String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
                Cursor cursor = this.resolver.query(baseUri, columns, selection, null, sortOrder);
                // A null cursor is only logged; the listener is still notified below, with empty
                // lists.
                if (cursor == null) {
                    AppLog.logError(TAG, "scan file failed with a null cursor !");
                } else {
                    while (cursor.moveToNext()) {
                        // Optional.map turns the lambda's null into an empty Optional, so a row
                        // whose columns can't be found is skipped and never classified.
                        Optional.of(cursor)
                                .map((c) -> {
                                    try {
                                        long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
                                        String fileName = c.getString(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
                                        long fileSize = c.getLong(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
                                        // DATE_MODIFIED is in seconds; for example, 1234 s becomes
                                        // 1234000 ms.
                                        long lastModifiedTime = 1000L * c.getLong(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED));
                                        String mimeType = c.getString(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));

                                        FileEntity entity = new FileEntity(null);
                                        entity.id = id;
                                        // Appends the row id to the collection Uri, giving a
                                        // per-file content Uri.
                                        entity.uri = ContentUris.withAppendedId(baseUri, id);
                                        entity.name = fileName;
                                        entity.size = fileSize;
                                        entity.lastModifiedTime = lastModifiedTime;
                                        entity.mimeType = mimeType;

                                        return entity;
                                    } catch (IllegalArgumentException e) {
                                        AppLog.logError(TAG, "getColumnIndexOrThrow() throws an error !");
                                    }
                                    return null;
                                })
                                .ifPresent(new FileClassifier(this));
                    }
                    cursor.close();
                }
                System.currentTimeMillis();

                // 通知注册的监听器
                this.handler.sendEmptyMessage(0);
            } finally {
                // also when the query or a classifier throws, so later scans still run
                this.running = false;
            }
        }
    }

    /**
     * 扫描文件
     * 文件扫描的结果通过 listener 回调
     *
     * @param listener 扫描文件监听器
     */
    public void startScan(ScanListener listener) {
        // 已有扫描任务在运行时直接返回
        if (this.scanTask != null && scanTask.running) {
            // The running scan is left alone, and this call's listener is never notified.
            return;
        }
        // Each new task brings new lists, so lists returned earlier by getEntriesByType stop being
        // updated.
        this.scanTask = new ScanTask(listener);
        executor.execute(this.scanTask);
    }

    /**
     * 获取分类后的文件
     *
     * @return HashMap
     */
    public HashMap<FileType, ArrayList<FileEntity>> getEntriesByType() {
        // Before the first scan, returns a fresh map with an empty list for every type, so callers
        // need no null check; changes to this map are not kept.
        if (this.scanTask == null) {
            HashMap<FileType, ArrayList<FileEntity>> entriesByType = new HashMap<>();
            entriesByType.put(FileType.IMAGE, new ArrayList<>());
            entriesByType.put(FileType.VIDEO, new ArrayList<>());
            entriesByType.put(FileType.AUDIO, new ArrayList<>());
            entriesByType.put(FileType.DOCUMENT, new ArrayList<>());
            entriesByType.put(FileType.OTHERS, new ArrayList<>());
            return entriesByType;
        }
        return this.scanTask.entriesByType;
    }

    public static synchronized FileScanner getInstance() {
        if (instance == null) {
            instance = new FileScanner();
        }
        return instance;
    }

    public FileScanner() {
        this.executor = ThreadPoolManager.getInstance().getSingleThreadPool();
    }
}
