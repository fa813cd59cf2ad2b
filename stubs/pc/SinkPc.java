/*
 * Stand-in for the PC program's projection sink (the PC program can't be had here). It plays the
 * PC's part of a USB screen projection on the relay frames the USB link hands it: it answers the
 * phone's RTSP as a sink (cipher, OPTIONS, capabilities, parameters, SETUP, PLAY, PAUSE, keep-alive,
 * TEARDOWN), takes the media packets apart (RTP, PES, AES-CTR with the session key) and counts the
 * video and audio frames, echoes the RTCP probes and sends latency reports, and sends UIBC generic
 * input (touch and key) to the phone's remote-control server.
 *
 * Every relay message is [4-byte big-endian length][payload]; the payload is 16-byte IV || AES/CTR
 * ciphertext once the phone has named algorithm 1 (RTSP) and always on the media, RTCP and remote
 * control channels.
 */
package pc;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SinkPc {
    /** Carries the sink's frames to the phone over the USB link. */
    public interface Link {
        /** One relay frame: 3 RTSP, 4 remote control, 6 RTCP. */
        void write(int type, byte[] data);

        /** A control message of the link (type 0), e.g. {"OperType":"OnTorriniaMediaReady"}. */
        void send(JSONObject message);
    }

    public static final int RTSP = 3;
    public static final int REMOTE = 4;
    public static final int MEDIA = 5;
    public static final int RTCP = 6;

    /** What the sink offers in its capability answer (M3). */
    public static final int WIDTH = 1920;
    public static final int HEIGHT = 1080;
    public static final String UIBC = "input_category_list=GENERIC;generic_cap_list=Keyboard, SingleTouch;";

    private final Link link;
    private final byte[] key;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, ByteArrayOutputStream> pending = new HashMap<>();
    private int algorithm;
    private int cseq = 100;
    private final Map<Integer, String> sent = new HashMap<>();
    private ByteArrayOutputStream videoFrame;

    /** The first line of every RTSP request the phone sent, and the status of its answers to ours. */
    public final List<String> phoneRequests = new CopyOnWriteArrayList<>();
    public final List<String> phoneAnswers = new CopyOnWriteArrayList<>();
    /** The phone's M4 parameters and its SETUP answer's Transport line. */
    public volatile String negotiated;
    public volatile String transport;
    public final AtomicInteger videoFrames = new AtomicInteger();
    public final AtomicInteger audioFrames = new AtomicInteger();
    public final AtomicInteger badPackets = new AtomicInteger();
    public final AtomicInteger probes = new AtomicInteger();
    /** The last decrypted elementary-stream frames: Annex-B video, ADTS audio. */
    public volatile byte[] lastVideo;
    public volatile byte[] lastAudio;

    public SinkPc(Link link, byte[] sessionKey) {
        this.link = link;
        this.key = sessionKey.clone();
    }

    /** Bytes of one relay type as the link read them; messages may be split or joined. */
    public synchronized void onFrame(int type, byte[] data, int offset, int length) {
        ByteArrayOutputStream buffer = pending.computeIfAbsent(type, t -> new ByteArrayOutputStream());
        buffer.write(data, offset, length);
        byte[] all = buffer.toByteArray();
        int pos = 0;
        while (all.length - pos >= 4) {
            int size = ByteBuffer.wrap(all, pos, 4).getInt();
            if (all.length - pos - 4 < size) {
                break;
            }
            byte[] message = new byte[size];
            System.arraycopy(all, pos + 4, message, 0, size);
            pos += 4 + size;
            try {
                handle(type, message);
            } catch (RuntimeException | GeneralSecurityException e) {
                badPackets.incrementAndGet();
                System.out.println("[pc] bad message of type " + type + ": " + e);
            }
        }
        buffer.reset();
        buffer.write(all, pos, all.length - pos);
    }

    private void handle(int type, byte[] message) throws GeneralSecurityException {
        if (type == RTSP) {
            onRtsp(new String(algorithm > 0 ? decrypt(message) : message, StandardCharsets.UTF_8));
        } else if (type == MEDIA) {
            onMedia(message);
        } else if (type == RTCP) {
            onRtcp(decrypt(message));
        }
    }

    // ---- RTSP, the sink's side

    private void onRtsp(String text) {
        String[] lines = text.split("\r\n");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ENGLISH),
                        lines[i].substring(colon + 1).trim());
            }
        }
        int seq = parse(headers.get("cseq"));
        if (lines[0].startsWith("RTSP/")) {
            String request = sent.remove(seq);
            phoneAnswers.add(request + " " + lines[0].split(" ")[1]);
            if ("SETUP".equals(request) && headers.containsKey("transport")) {
                transport = headers.get("transport");
                // The phone's servers are up: the link connects its relays to them, then the sink plays.
                link.send(json("OnTorriniaMediaReady"));
                request("PLAY", "");
            }
            return;
        }
        String method = lines[0].split(" ")[0];
        phoneRequests.add(lines[0]);
        if (headers.containsKey("his_algorithm_id")) {
            // Answered in plain text; everything after it is encrypted.
            answer(seq, "");
            algorithm = parse(headers.get("his_algorithm_id"));
        } else if ("OPTIONS".equals(method)) {
            answer(seq, "Public: org.wfa.wfd1.0, SETUP, TEARDOWN, PLAY, PAUSE, GET_PARAMETER, SET_PARAMETER\r\n");
            request("OPTIONS", "Require: org.wfa.wfd1.0\r\n");
        } else if ("GET_PARAMETER".equals(method) && seq != 0) {
            answer(seq, "his_version: 1.1\r\n"
                    + "his_device_type: device_type 7;subtype 0;\r\n"
                    + "his_video_formats: codecs 1;fps 30;gop 30;dpi 240;scr-w " + WIDTH + ";scr-h " + HEIGHT
                    + ";bitrate 4000000;vbr-min 1000000;"
                    + "vbr-max 8000000;width " + WIDTH + ";height " + HEIGHT + "\r\n"
                    + "his_audio_codecs: 1\r\n"
                    + "his_feature: input_feature_set=1, 101, 102, 103;\r\n"
                    + "his_uibc_capability: " + UIBC + "\r\n");
        } else if (headers.containsKey("his_trigger_method")) {
            answer(seq, "");
            String trigger = headers.get("his_trigger_method");
            request(trigger, "SETUP".equals(trigger) ? "Transport: RTP/AVP/TCP;unicast;client_port=19000\r\n" : "");
        } else {
            if (headers.containsKey("his_video_formats")) {
                negotiated = headers.get("his_video_formats");
            }
            answer(seq, "");
        }
    }

    private void answer(int seq, String headers) {
        sendRtsp("RTSP/1.0 200 OK\r\nCSeq: " + seq + "\r\n" + headers + "\r\n");
    }

    /** A sink request: OPTIONS, SETUP, PLAY, PAUSE, TEARDOWN or GET_PARAMETER (keep-alive). */
    public synchronized void request(String method, String headers) {
        cseq++;
        sent.put(cseq, method);
        sendRtsp(method + " rtsp://127.0.0.1/wfd1.0/streamid=0 RTSP/1.0\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n");
    }

    private void sendRtsp(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        write(RTSP, algorithm > 0 ? encrypt(data) : data);
    }

    // ---- media: [RTP header (+ extension)][PES header][IV || AES-CTR(elementary stream)]

    private void onMedia(byte[] packet) throws GeneralSecurityException {
        int payloadType = packet[1] & 0x7f;
        boolean marker = (packet[1] & 0x80) != 0;
        if ((packet[0] & 0xc0) != 0x80 || (payloadType != 96 && payloadType != 97)) {
            badPackets.incrementAndGet();
            return;
        }
        int offset = 12;
        if ((packet[0] & 0x10) != 0) {
            // Video carries a 24-byte extension (4-byte header counting 20 more); audio a 1-byte mark.
            offset += payloadType == 96 ? 4 + (((packet[14] & 0xff) << 8) | (packet[15] & 0xff)) : 1;
        }
        boolean pesStart = packet.length > offset + 9 && packet[offset] == 0 && packet[offset + 1] == 0
                && packet[offset + 2] == 1;
        if (payloadType == 96) {
            if (pesStart) {
                videoFrame = new ByteArrayOutputStream();
                offset += 9 + (packet[offset + 8] & 0xff);
            }
            if (videoFrame == null) {
                return;
            }
            videoFrame.write(packet, offset, packet.length - offset);
            if (marker) {
                byte[] frame = decrypt(videoFrame.toByteArray());
                videoFrame = null;
                if (frame.length > 4 && frame[0] == 0 && frame[1] == 0 && (frame[2] == 1 || frame[2] == 0 && frame[3] == 1)) {
                    lastVideo = frame;
                    videoFrames.incrementAndGet();
                } else {
                    badPackets.incrementAndGet();
                }
            }
        } else if (pesStart) {
            offset += 9 + (packet[offset + 8] & 0xff);
            byte[] frame = decrypt(java.util.Arrays.copyOfRange(packet, offset, packet.length));
            // ADTS: 12-bit sync word, and the frame length in the header is the whole frame.
            int adtsLength = frame.length < 7 ? -1
                    : ((frame[3] & 0x03) << 11) | ((frame[4] & 0xff) << 3) | ((frame[5] & 0xe0) >> 5);
            if ((frame[0] & 0xff) == 0xff && (frame[1] & 0xf0) == 0xf0 && adtsLength == frame.length) {
                lastAudio = frame;
                audioFrames.incrementAndGet();
            } else {
                badPackets.incrementAndGet();
            }
        }
    }

    // ---- RTCP: [0x80][type][length 44][type int]["magic"][four longs]

    private void onRtcp(byte[] packet) {
        int type = packet[1] & 0xff;
        ByteBuffer in = ByteBuffer.wrap(packet);
        if (type == 205) {
            // The phone's round-trip probe: T1 back with the sink's receive and send times.
            probes.incrementAndGet();
            long now = System.currentTimeMillis();
            sendRtcp(205, "ping", in.getLong(12), now, now, 0);
        } else if (type == 207) {
            long now = System.currentTimeMillis();
            sendRtcp(207, "diff", in.getLong(12), now, now, 0);
        }
    }

    /** The sink's latency report (average and max ms); a high average makes the phone lower its bitrate. */
    public void reportLatency(long average, long max) {
        sendRtcp(204, "late", average, max, 1000, 2000);
    }

    /** The sink's receive report: packets received and dropped. */
    public void reportReceived(long count, long dropped) {
        sendRtcp(201, "recv", count, dropped, 0, 0);
    }

    private void sendRtcp(int type, String magic, long a, long b, long c, long d) {
        ByteBuffer packet = ByteBuffer.allocate(44);
        packet.put((byte) 0x80).put((byte) type).putShort((short) 44).putInt(type)
                .put(magic.getBytes(StandardCharsets.UTF_8)).putLong(a).putLong(b).putLong(c).putLong(d);
        write(RTCP, encrypt(packet.array()));
    }

    // ---- remote control: UIBC generic input in the sink's video coordinates

    /** A touch: 0 down, 1 up, 2 move, at (x, y) of the sink's video. */
    public void touch(int input, int x, int y) {
        uibc(0, ByteBuffer.allocate(9).put((byte) input).putShort((short) 6).put((byte) 1).put((byte) 0)
                .putShort((short) x).putShort((short) y).array());
    }

    /** A key: 3 down, 4 up, with an Android key code. */
    public void key(int input, int keyCode) {
        uibc(0, ByteBuffer.allocate(8).put((byte) input).putShort((short) 5).put((byte) 0)
                .putShort((short) keyCode).putShort((short) 0).array());
    }

    /** One UIBC packet: version 0, no timestamp, the input category, the length, then the body. */
    public void uibc(int category, byte[] body) {
        ByteBuffer packet = ByteBuffer.allocate(4 + body.length);
        packet.put((byte) 0).put((byte) category).putShort((short) (4 + body.length)).put(body);
        write(REMOTE, encrypt(packet.array()));
    }

    // ---- helpers

    private void write(int type, byte[] payload) {
        link.write(type, ByteBuffer.allocate(4 + payload.length).putInt(payload.length).put(payload).array());
    }

    private byte[] encrypt(byte[] data) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return ByteBuffer.allocate(16 + data.length).put(iv).put(cipher.doFinal(data)).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] decrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        return cipher.doFinal(data, 16, data.length - 16);
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static JSONObject json(String operType) {
        try {
            return new JSONObject().put("OperType", operType);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
