package app.rtsp;

import android.util.Log;

import app.log2.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RtspHelper {
    public enum RtspMethod {
        SETUP("SETUP"),
        PLAY("PLAY"),
        PAUSE("PAUSE"),
        TEARDOWN("TEARDOWN"),
        SEND_EVENT_CHANGE("SEND_EVENT_CHANGE");

        public String value;

        RtspMethod(String value) {
            this.value = value;
        }
    }

    public static Logger logger = Logger.getInstance();

    public static String buildCseqHeader(int seq) {
        StringBuilder Cseq = new StringBuilder();
        Cseq.append("Date: ").append(currentDate()).append("\r\n");
        Cseq.append("CSeq: ").append(seq).append("\r\n");
        return Cseq.toString();
    }

    /** 封装通用回复消息 */
    public static String encapsulateResponse(RtspParser parser, String status) {
        // The CSeq header is looked up under a lower-case key, so the parser must store header
        // names in lower case.
        String strCseq = parser.headers.get("cseq");
        int cseq = -1;
        // A missing or unparsable CSeq leaves the value at minus one, and then the response
        // carries no CSeq line.
        if (strCseq != null) {
            cseq = RtspParser.parseIntSafe(strCseq.trim());
        }

        int INITIAL_SIZE = 16;
        StringBuilder response = new StringBuilder(INITIAL_SIZE);
        response.append("RTSP/1.0");
        response.append(" ");
        response.append(status);
        response.append("\r\n");
        response.append("Date: ").append(currentDate()).append("\r\n");
        response.append("Server: ").append("localhost").append("\r\n");
        // This header is written as "Cseq", not the "CSeq" spelling used by buildCseqHeader.
        response.append(cseq >= 0 ? "Cseq: " + cseq + "\r\n" : "");
        // The empty line ends the header block, and the response has no body.
        response.append("\r\n");

        Log.i("TorriNia-RTSP-Encap", logger.format("Encapsulate common response " + response));

        return response.toString();
    }

    public static String currentDate() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // English keeps the AM/PM and weekday text fixed.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa EE", Locale.ENGLISH);
        return sdf.format(new Date());
    }
}
