/*
 * Turns one raw RTSP message into a RtspParser that holds the status or method, the version and a
 * map of lower-cased header names, and offers lenient helpers for numbers and substrings. Those
 * helpers log and return -1 or "" instead of throwing. Each parse call builds a new instance with
 * public, mutable fields. RtspHelper.encapsulateResponse reads the "cseq" entry and converts it
 * with parseIntSafe.
 */
package app.rtsp;

import android.util.Log;

import app.log2.Logger;

import java.util.HashMap;
import java.util.Locale;

/**
 * RTSP解析类
 */
public class RtspParser {
    public static Logger logger = Logger.getInstance();

    /**
     * Stays 0 for requests; -1 when a status line has no code or a non-numeric one.
     */
    public int status;

    public String version;

    /**
     * Null for responses.
     */
    public String method;

    /** 头字段解析结果 */
    public HashMap<String, String> headers = new HashMap<String, String>(1);

    /**
     * Parses one RTSP message: a status line ("RTSP/1.0 200 OK") fills status, a request line
     * ("SETUP rtsp://... RTSP/1.0") fills method. Every "name: value" line, header or body, goes
     * into headers under its lower-case name.
     */
    public static RtspParser parse(String message) {
        RtspParser parser = new RtspParser();
        // Body lines are split the same way as header lines, so "name: value" lines in a parameter
        // body also land in headers, and a later line with the same name overwrites an earlier
        // one.
        String[] lines = message.split("\r\n");
        // The limit of 3 keeps a multi-word reason phrase together: "RTSP/1.0 451 Parameter Not
        // Understood" splits into "RTSP/1.0", "451" and "Parameter Not Understood".
        String[] first = lines[0].split(" ", 3);
        if (first[0].startsWith("RTSP/")) {
            parser.version = first[0];
            parser.status = first.length > 1 ? parseIntSafe(first[1]) : -1;
        } else {
            parser.method = first[0];
            parser.version = first.length > 2 ? first[2] : null;
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                parser.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ENGLISH),
                        lines[i].substring(colon + 1).trim());
            }
        }
        return parser;
    }

    /**
     * Parses a version number such as "1.1"; -1 when it is not a number.
     */
    public static double processRtspNumberString(String numStr) {
        try {
            // Surrounding spaces are trimmed first; a null string is caught like a bad number, so
            // both give -1, which callers cannot tell apart from a parsed -1.
            return Double.parseDouble(numStr.trim());
        } catch (NumberFormatException | NullPointerException ex) {
            Log.e("TorriNia-RTSP-Parse", logger.format("Parse number failed, string to parse is " + numStr));
        }
        return -1;
    }

    /**
     * 获取目标字串
     *
     * @param src 源字串
     * @param startStr 起始字串
     * @param endStr 结束字串
     */
    public static String getTargetStr(String src, String startStr, String endStr) {
        // Example: src "a=1;b=2", startStr "a=", endStr ";" gives "1"; with startStr "b=" and a
        // null endStr it gives "2". Every failure returns "".
        int startPos = src.indexOf(startStr);
        if (startPos == -1) {
            /** 在src中没有找到 startStr */
            Log.e("TorriNia-RTSP-Parse", logger.format("GetTargetStr [" + startStr + "] not find " + startStr));
            return "";
        }

        // Only the first occurrence of startStr counts.
        String leftStr = src.substring(startPos + startStr.length());
        if (leftStr.length() == 0) {
            Log.e(
                    "TorriNia-RTSP-Parse",
                    logger.format("GetStr [" + startStr + "] error, left string not enough."));
            return "";
        }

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

        // The length check comes before trim, so a whitespace-only target passes it and still
        // comes back as "".
        String targetStr = leftStr.substring(0, endPos);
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
            // Unlike processRtspNumberString, nothing is trimmed here, so " 5" fails and gives -1;
            // a null string also fails with NumberFormatException and gives -1.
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
