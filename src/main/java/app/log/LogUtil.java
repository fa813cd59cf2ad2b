package app.log;

import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import torrinia.cast.format.MediaManager;
import app.log2.Logger;

import java.io.IOException;

/**
 * 日志与字符串拼接辅助方法
 */
public class LogUtil {

    /**
     * Linear map: value 5, start 2, scale 3, baseValue 1 gives (5 - 2) * 3 + 1 = 10; a value equal
     * to start yields baseValue.
     */
    public static float scaleValue(float value, float start, float scale, float baseValue) {
        return (value - start) * scale + baseValue;
    }

    /**
     * Appends to the caller's builder, so the builder keeps the label after this returns.
     */
    public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder builder) {
        return builder.append(" " + recyclerView.toString() + ", adapter:" + recyclerView.getAdapter() + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext()).toString();
    }

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder().append(s);
    }

    public static StringBuilder buildMessage(String prefix, int msgWhat, String prefix2) {
        return new StringBuilder().append(prefix).append(msgWhat).append(prefix2);
    }

    public static StringBuilder buildCompositeMessage(String prefix, int msgWhat, String prefix2, int msgWhat2, String prefix3) {
        return new StringBuilder().append(prefix).append(msgWhat).append(prefix2).append(msgWhat2).append(prefix3);
    }

    public static StringBuilder buildTimedMessage(String prefix, long time, String suffix) {
        return new StringBuilder().append(prefix).append(time).append(suffix);
    }

    /**
     * Mutates the passed builder; reusing it for a later call carries this text and bitrate forward.
     */
    public static void logBitrate(int bitrate, StringBuilder builder, Logger logger, String tag) {
        builder.append(MediaManager.formatBitrate(bitrate));
        Log.i(tag, logger.format(builder.toString()));
    }

    /**
     * Appends currentTime minus startTime, e.g. 1500 and 1200 give 300; the value is negative if
     * startTime is later.
     */
    public static void logElapsed(long currentTime, long startTime, StringBuilder builder, String tag) {
        builder.append(currentTime - startTime);
        AppLog.logInfo(tag, builder.toString());
    }

    public static void logIoError(IOException exception, StringBuilder builder, Logger logger, String tag) {
        builder.append(exception.toString());
        Log.e(tag, logger.format(builder.toString()));
    }

    public static void logError(Exception exception, StringBuilder builder, Logger logger, String tag) {
        builder.append(exception.toString());
        Log.e(tag, logger.format(builder.toString()));
    }

    public static void logRuntimeError(RuntimeException exception, StringBuilder builder, Logger logger, String tag) {
        builder.append(exception.toString());
        Log.e(tag, logger.format(builder.toString()));
    }

    /**
     * Joins prefix and msgWhat as text, e.g. "what=" and 7 give "what=7".
     */
    public static void logInfoIfDebug(String prefix, int msgWhat, Logger logger, String tag) {
        logger.info(tag, prefix + msgWhat);
    }

    public static String concatValue(String prefix, int value) {
        return prefix + value;
    }

    public static void logErrorValue(String prefix, int value, Logger logger, String tag) {
        Log.e(tag, logger.format(prefix + value));
    }

    public static void logInfoValue(String prefix, int value, Logger logger, String tag) {
        Log.i(tag, logger.format(prefix + value));
    }

    public static void logErrorWithTag(String prefix, int value, String tag) {
        Log.e(tag, prefix + value);
    }

    public static void logInfoFlag(String prefix, boolean flag, Logger logger, String tag) {
        Log.i(tag, logger.format(prefix + flag));
    }

    public static void appendAndLogInfo(StringBuilder builder, int value, Logger logger, String tag) {
        builder.append(value);
        Log.i(tag, logger.format(builder.toString()));
    }

    public static void appendThree(StringBuilder builder, int what, String text1, String text2) {
        builder.append(what);
        builder.append(text1);
        builder.append(text2);
    }

    public static void appendFour(StringBuilder builder, String text1, String text2, String text3, String text4) {
        builder.append(text1);
        builder.append(text2);
        builder.append(text3);
        builder.append(text4);
    }

    /**
     * Because type is a String, the ints are appended as decimal text, never summed: "w", 640,
     * "x", 2 gives "w640x2".
     */
    public static String concatFour(String type, int size, String prefix, int scale) {
        return type + size + prefix + scale;
    }

    public static String concatAndFormat(String type, int size, String prefix, int scale, Logger logger) {
        return logger.format(type + size + prefix + scale);
    }

    /**
     * A null uri is written as "null" rather than throwing, as are null fragments and strings in
     * the other concat methods.
     */
    public static String concatUri(String type, Uri uri) {
        return type + uri;
    }

    public static String concatFragment(String type, Fragment fragment, String prefix) {
        return type + fragment + prefix;
    }

    public static String concatStrings(String type1, String type2) {
        return type1 + type2;
    }

    public static String concatThree(String prefix, String type1, String type2) {
        return prefix + type1 + type2;
    }
}
