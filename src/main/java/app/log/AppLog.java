package app.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.crypto.aesctr.AesCtrCipher;

import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.security.HiChainAuthControl;

import java.util.Calendar;

/**
 * App-wide helpers: logging, preferences, toasts, big-endian ints and the session cipher.
 */
public class AppLog {
    /**
     * The toast on screen, cancelled when the next one shows
     */
    public static Toast toast;

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * The app's preferences, or null while the application is not created yet
     */
    public static SharedPreferences getPreferences() {
        KpApplication app = KpApplication.instance;
        return app == null ? null : app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean def) {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? def : preferences.getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String def) {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? def : preferences.getString(key, def);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void showToast(int resId) {
        showToast(KpApplication.instance.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToast(String text, int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(KpApplication.instance, text, duration);
                toast.show();
            }
        });
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(time1);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(time2);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Masks the middle of an IP address for logs, e.g. 192.168.1.20 gives 192.*.*.20
     */
    public static String sanitize(String ip) {
        if (ip == null) {
            return "";
        }
        String[] parts = ip.split("\\.");
        return parts.length == 4 ? parts[0] + ".*.*." + parts[3] : "*";
    }

    public static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static void putInt(int value, byte[] buffer, int offset) {
        writeInt(value, buffer, offset);
    }

    public static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) << 24 | (buffer[offset + 1] & 0xFF) << 16
                | (buffer[offset + 2] & 0xFF) << 8 | (buffer[offset + 3] & 0xFF);
    }

    public static int bytesToInt(byte[] bytes) {
        return readInt(bytes, 0);
    }

    public static long bytesToLong(byte[] bytes) {
        return (long) readInt(bytes, 0) << 32 | (readInt(bytes, 4) & 0xFFFFFFFFL);
    }

    /**
     * AES-128-CTR with the session key of the authenticated channel: a random 16-byte IV, then
     * the cipher text
     */
    public static byte[] encrypt(byte[] data) {
        return AesCtrCipher.encrypt(1, data, HiChainAuthControl.getInstance().getSessionKey());
    }

    public static byte[] decrypt(byte[] data) {
        return AesCtrCipher.decrypt(1, data, HiChainAuthControl.getInstance().getSessionKey());
    }

    public static byte[] encode(byte[] data) {
        return encrypt(data);
    }

    public static byte[] decode(byte[] data) {
        return decrypt(data);
    }
}
