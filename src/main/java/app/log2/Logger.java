/*
 * Wraps android.util.Log behind one shared instance and passes every message through format before
 * printing. Error and always-info calls print unconditionally, while debug and info print only
 * when DEBUG was true at class load.
 */
package app.log2;

import android.util.Log;

import app.log.AppLog;

public class Logger {
    /**
     * Read once when the class loads. When it is false, info and debug print nothing, but
     * logError and logInfoAlways still print.
     */
    public static final boolean DEBUG = AppLog.getBoolean("IS_DEBUG_HISIGH_PERFORMANCE", false);
    public static Logger sInstance = null;

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls cannot
     * create two.
     */
    public synchronized static Logger getInstance() {
        if(sInstance == null) {
            sInstance = new Logger();
        }
        return sInstance;
    }

    /**
     * Caps messages at 1000 characters and warns on each trimmed call; a null message comes back
     * as the text "null", because StringBuilder appends null that way.
     */
    public final String format(String message) {
        if (message != null && message.length() > 1000) {
            message = message.substring(0, 1000);
            Log.w("IICLOG", "msg length bigger than 1000");
        }
        int capacity = message != null ? 50 + message.length() : 50;
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(message);
        return builder.toString();
    }

    public void logError(String tag, String message) {
        Log.e(tag, this.format(message));
    }

    public void debug(String tag, String message) {
        if(DEBUG) {
            Log.d(tag, this.format(message));
        }
    }

    public void logInfoAlways(String tag, String message) {
        Log.i(tag, this.format(message));
    }

    public void info(String tag, String message) {
        if(DEBUG) {
            Log.i(tag, this.format(message));
        }
    }
}
