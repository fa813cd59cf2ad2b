/*
 * Small I/O helpers. closeQuietly and sleepQuietly log their failures instead of throwing, while
 * readFully turns a short read into an IOException.
 */
package app.util;

import app.log.AppLog;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import app.log.LogUtil;

/**
 * IoUtils
 *
 */
public class IoUtils {
    public static final String TAG;

    /**
     * close Closeable
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException e) {
                AppLog.error(IoUtils.TAG, "close stream throws an exception");
            }
        }
    }

    /**
     * Fills buffer from index 0 with exactly byteCountToRead bytes, and loops because one read may
     * return fewer. For example, asking for 10 bytes from a stream with 6 left throws
     * "needReadCount: 10; actuallyReadCount: 6". A count of 0 returns at once.
     */
    public static void readFully(final InputStream inputStream, final byte[] buffer, int byteCountToRead) throws IOException {
        int byteCountRead;
        int read;
        for (byteCountRead = 0; byteCountRead < byteCountToRead; byteCountRead += read) {
            read = inputStream.read(buffer, byteCountRead, byteCountToRead - byteCountRead);
            if (read == -1) {
                break;
            }
        }
        if (byteCountToRead != byteCountRead) {
            throw new IOException(LogUtil.concatFour("needReadCount: ", byteCountToRead, "; actuallyReadCount: ", byteCountRead));
        }
    }

    /**
     * wait
     */
    public static void sleepQuietly(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            AppLog.error(IoUtils.TAG, "Thread sleep throws an exception");
        }
    }

    static {
        TAG = "d";
    }
}
