package app.rtsp;

import android.util.Log;

import app.log2.Logger;

import java.util.HashMap;

/**
 * RTSP解析类
 */
public class RtspParser {
    public static Logger logger = Logger.getInstance();

    public int status;

    public String version;

    public String method;

    /** 头字段解析结果 */
    public HashMap<String, String> headers = new HashMap<String, String>(1);

    /**
     * 获取目标字串
     *
     * @param src 源字串
     * @param startStr 起始字串
     * @param endStr 结束字串
     */
    public static String getTargetStr(String src, String startStr, String endStr) {
        // Only the first occurrence of startStr is used; a later match is never seen.
        int startPos = src.indexOf(startStr);
        if (startPos == -1) {
            /** 在src中没有找到 startStr */
            Log.e("TorriNia-RTSP-Parse", logger.format("GetTargetStr [" + startStr + "] not find " + startStr));
            // All failures return an empty string rather than null, so callers cannot tell a
            // missing key from an empty value.
            return "";
        }

        String leftStr = src.substring(startPos + startStr.length());
        if (leftStr.length() == 0) {
            Log.e(
                    "TorriNia-RTSP-Parse",
                    logger.format("GetStr [" + startStr + "] error, left string not enough."));
            return "";
        }

        // With no end marker, the whole rest of src is returned trimmed, e.g. "Session" in
        // "Session: 12" gives ": 12" trimmed.
        if (endStr == null) {
            return leftStr.trim();
        }

        int endPos = leftStr.indexOf(endStr);
        if (endPos == -1) {
            Log.e(
                    "TorriNia-RTSP-Parse",
                    logger.format(
                            "GetTarget ["
                                    + startStr
                                    + "] error, left string not have endStr "
                                    + endStr));
            return "";
        }

        String targetStr = leftStr.substring(0, endPos);
        // A value that is only spaces passes this check and comes back as an empty string after
        // trimming.
        if (targetStr.length() == 0) {
            Log.e(
                    "TorriNia-RTSP-Parse",
                    logger.format("GetTargetStr [" + startStr + "] error, target string len is 0. " + startStr));
            return "";
        }

        return targetStr.trim();
    }

    /**
     * 安全解析int数字
     *
     * @param numStr 数字字串
     */
    public static int parseIntSafe(String numStr) {
        try {
            return Integer.parseInt(numStr);
        } catch (NumberFormatException ex) {
            Log.e(
                    "TorriNia-RTSP-Parse",
                    logger.format(
                            "Parse int data type,  NumberFormatException, string to parse is "
                                    + numStr));
        }

        return -1;
    }
}
