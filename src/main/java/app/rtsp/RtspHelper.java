/*
 * Builds the text of the RTSP messages this side sends and of its replies to the peer's requests,
 * returning each as one string. Every request starts its headers with buildCseqHeader's Date and
 * CSeq lines. The SET_PARAMETER variants (cipher id, negotiated parameters, triggers) all go
 * through buildSetParameter, which adds Content-Type, Content-Length and the text body.
 * encapsulateResponse copies the CSeq from a message parsed by RtspParser into a bare status
 * reply. No state is kept between calls apart from the shared logger.
 */
package app.rtsp;

import android.util.Log;

import app.log2.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RtspHelper {
    /**
     * Each constant's value equals its own name and is the text buildActionStr writes after the
     * trigger-method key.
     */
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

    /**
     * Returns only two header lines, each ending in CRLF, with no closing blank line, so callers
     * must add their own headers and the blank line; seq 3 gives "Date: …\r\nCSeq: 3\r\n".
     */
    public static String buildCseqHeader(int seq) {
        StringBuilder Cseq = new StringBuilder();
        Cseq.append("Date: ").append(currentDate()).append("\r\n");
        Cseq.append("CSeq: ").append(seq).append("\r\n");
        return Cseq.toString();
    }

    /** M1: the source's OPTIONS request. */
    public static String buildOptionRspStr(int seq) {
        // The empty line that ends the string closes the header block; the message has no body.
        return "OPTIONS * RTSP/1.0\r\n" + buildCseqHeader(seq) + "Require: org.wfa.wfd1.0\r\n\r\n";
    }

    /**
     * GET_PARAMETER: with a CSeq it asks the sink's capabilities (M3); with CSeq 0 it is the
     * keep-alive.
     */
    public static String buildGetParameterStr(int seq) {
        return "GET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0\r\n" + buildCseqHeader(seq) + "\r\n";
    }

    /** Tells the sink the cipher of the rest of the session, before M1. */
    public static String buildAlgorithmIdStr(int algorithmId, int seq) {
        return buildSetParameter("localhost", seq, "his_algorithm_id: " + algorithmId + "\r\n");
    }

    /** M4: the negotiated parameters, in the same format as the sink's M3 answer. */
    public static String buildSetParameterStr(StreamParams params, double version, String url, int seq) {
        StringBuilder body = new StringBuilder();
        body.append("his_version: ").append(version).append("\r\n");
        // All video values go on one line as "key value" pairs joined by semicolons in this fixed
        // order; fps 30 and gop 60 give "…;fps 30;gop 60;…".
        body.append("his_video_formats: codecs ").append(params.codecs).append(";fps ").append(params.fps)
                .append(";gop ").append(params.gop).append(";dpi ").append(params.dpi)
                .append(";scr-w ").append(params.scrWidth).append(";scr-h ").append(params.scrHeight)
                .append(";bitrate ").append(params.bitrate).append(";vbr-min ").append(params.minBitrate)
                .append(";vbr-max ").append(params.maxBitrate).append(";width ").append(params.width)
                .append(";height ").append(params.height).append("\r\n");
        body.append("his_audio_codecs: ").append(params.audioCodecs).append("\r\n");
        // With an empty set the feature line is left out; {1, 3} gives "input_feature_set=1, 3;"
        // in the set's iteration order, and the leading ", " is skipped only for the first entry.
        if (!params.featureSet.isEmpty()) {
            StringBuilder features = new StringBuilder();
            for (Integer feature : params.featureSet) {
                features.append(features.length() > 0 ? ", " : "").append(feature);
            }
            body.append("his_feature: input_feature_set=").append(features).append(";\r\n");
        }
        body.append("his_uibc_setting: ").append(params.uibcEnabled ? "enable" : "disable").append("\r\n");
        // The two capability lines are sent only when their strings are non-null.
        if (params.playerControllerCapability != null) {
            body.append("his_player_controller_capability: ").append(params.playerControllerCapability).append("\r\n");
        }
        if (params.mediaCapability != null) {
            body.append("his_media_capability: ").append(params.mediaCapability).append("\r\n");
        }
        return buildSetParameter(url, seq, body.toString());
    }

    /** A trigger (SETUP, PLAY, PAUSE, TEARDOWN): the sink answers, then sends that request. */
    public static String buildActionStr(RtspMethod method, double version, int seq) {
        return buildSetParameter("localhost", seq,
                "his_version: " + version + "\r\nhis_trigger_method: " + method.value + "\r\n");
    }

    /**
     * Content-Length is the body's character count, and the blank line after it separates the
     * headers from the body.
     */
    private static String buildSetParameter(String url, int seq, String body) {
        return "SET_PARAMETER rtsp://" + url + "/wfd1.0 RTSP/1.0\r\n" + buildCseqHeader(seq)
                + "Content-Type: text/parameters\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    /** 封装通用回复消息 */
    public static String encapsulateResponse(RtspParser parser, String status) {
        // RtspParser stores header names in lower case, so the lookup key must be "cseq".
        String strCseq = parser.headers.get("cseq");
        int cseq = -1;
        // A missing or non-numeric CSeq leaves -1, and the check below then drops the CSeq line
        // from the reply.
        if (strCseq != null) {
            cseq = RtspParser.parseIntSafe(strCseq.trim());
        }

        // Only the starting capacity; the builder grows as the lines are appended.
        int INITIAL_SIZE = 16;
        StringBuilder response = new StringBuilder(INITIAL_SIZE);
        response.append("RTSP/1.0");
        response.append(" ");
        response.append(status);
        response.append("\r\n");
        response.append("Date: ").append(currentDate()).append("\r\n");
        response.append("Server: ").append("localhost").append("\r\n");
        response.append(cseq >= 0 ? "Cseq: " + cseq + "\r\n" : "");
        response.append("\r\n");

        Log.i("TorriNia-RTSP-Encap", logger.format("Encapsulate common response " + response));

        return response.toString();
    }

    public static String currentDate() {
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads; the English locale keeps day and AM/PM names independent of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa EE", Locale.ENGLISH);
        return sdf.format(new Date());
    }
}
