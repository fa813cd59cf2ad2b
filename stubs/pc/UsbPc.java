/*
 * Stand-in for the PC program's USB side (the PC program can't be had here). It plays the AOA host's
 * end of the accessory link: frames of [int32 BE type][int32 BE length][body] both ways. It answers
 * the phone's OnRequestHandshake with VersionCompare (its own softwareVersion), then runs the PIN
 * authentication as the server (auth.PinAuthSession) with the PIN it shows, and after that speaks
 * the link's messages under the session key: type 0 JSON (StartCastReq, ShutDownCastReq,
 * OnTorriniaMediaReady, the phone's CancelCastReq), type 2 file-share control messages (20-byte
 * header, then the encrypted JSON) and the file bytes of type 7, which open after the phone's
 * one-byte type 6 handshake.
 *
 * Hook for the projection sink (SinkPc): the relay frames 3-6 (RTSP, remote control, media, RTCP)
 * go to sink.onFrame; the sink is made when the authentication ends and writes back through this
 * class's write(type, data) and send(message) (SinkPc.Link).
 */
package pc;

import auth.PinAuthSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbPc implements SinkPc.Link, PinAuthSession.Transport, PinAuthSession.Listener {
    /** The version this PC program has; the phone asks the user to update one older than 13. */
    public static final int VERSION = 13;

    /** Control message header fields (type 2) */
    private static final int MAGIC = 3055;

    public final int softwareVersion;

    /** The PIN this PC shows on its screen; the user types it on the phone. */
    public final String pin;

    /** Every JSON message the phone sent (type 0 after the handshake, type 2), in order. */
    public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

    /** Files the phone sent, by name, once whole and checked. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** The projection sink, made when the authentication ends. */
    public volatile SinkPc sink;

    private final DataInputStream in;
    private final OutputStream out;
    private final CountDownLatch closed = new CountDownLatch(1);
    private volatile PinAuthSession auth;
    private volatile byte[] sessionKey;
    private volatile byte[] offeredFile;
    private volatile PipedOutputStream incomingFile;

    public UsbPc(InputStream in, OutputStream out, int softwareVersion) {
        this.in = new DataInputStream(in);
        this.out = out;
        this.softwareVersion = softwareVersion;
        this.pin = String.format("%06d", new SecureRandom().nextInt(1000000));
        Thread reader = new Thread(this::readLoop, "UsbPc");
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isAuthenticated() {
        return sessionKey != null;
    }

    public byte[] sessionKey() {
        return sessionKey;
    }

    /** Waits for the phone's message of that OperType, skipping others; null when none came in time. */
    public JSONObject await(String operType, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
            JSONObject message = received.poll(left, TimeUnit.MILLISECONDS);
            if (message != null && operType.equals(message.optString("OperType"))) {
                return message;
            }
        }
        return null;
    }

    /** Whether the phone closed the link within the time. */
    public boolean awaitClosed(long timeoutMs) throws InterruptedException {
        return closed.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** One frame to the phone. */
    @Override
    public synchronized void write(int type, byte[] data) {
        try {
            ByteBuffer header = ByteBuffer.allocate(8).putInt(type).putInt(data.length);
            out.write(header.array());
            out.write(data);
            out.flush();
        } catch (IOException e) {
            System.out.println("[pc] usb write failed: " + e);
        }
    }

    /** A type 0 message, encrypted once authenticated. */
    @Override
    public void send(JSONObject message) {
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        write(0, sessionKey == null ? body : crypt(true, body));
    }

    public void send(String operType) {
        send(message(operType));
    }

    /** A file-share control message: 20-byte header (magic, version, sequence, length, command), encrypted JSON. */
    public void sendControl(JSONObject message) {
        byte[] payload = crypt(true, message.toString().getBytes(StandardCharsets.UTF_8));
        ByteBuffer body = ByteBuffer.allocate(20 + payload.length);
        body.putInt(MAGIC).putInt(VERSION).putInt(0).putInt(payload.length).putInt(0).put(payload);
        write(2, body.array());
    }

    /** Offers the phone a file (ReqPCFileTransfer); checkCode null sends the file's own SHA-256. */
    public void offerFile(String name, String mimeType, byte[] data, String checkCode) {
        offeredFile = data;
        try {
            // over USB the phone's file relay carries the bytes; the port only has to be valid
            sendControl(message("ReqPCFileTransfer").put("ListenPort", 7).put("FileSize", data.length)
                    .put("FileName", name).put("FileType", mimeType)
                    .put("FileCheckCode", checkCode == null ? FileChunks.sha256Hex(data) : checkCode));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pulls the cable on the PC's side. */
    public void close() {
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            System.out.println("[pc] usb close: " + e);
        }
    }

    private void readLoop() {
        try {
            while (true) {
                int type = in.readInt();
                int length = in.readInt();
                byte[] body = new byte[length];
                in.readFully(body);
                onFrame(type, body);
            }
        } catch (IOException e) {
            System.out.println("[pc] usb link closed");
        } finally {
            closeIncomingFile();
            closed.countDown();
        }
    }

    private void onFrame(int type, byte[] body) throws IOException {
        if (type == 0) {
            onMessage(body);
        } else if (type == 2) {
            int length = ByteBuffer.wrap(body, 12, 4).getInt();
            byte[] payload = new byte[length];
            System.arraycopy(body, 20, payload, 0, length);
            onControl(json(crypt(false, payload)));
        } else if (type == 6 && body.length == 1 && body[0] == 0 && offeredFile != null) {
            // the phone's file client is on its relay: the offered file goes as type 7 bytes
            byte[] data = offeredFile;
            offeredFile = null;
            OutputStream relay = new BufferedOutputStream(new OutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] bytes, int off, int len) {
                    byte[] frame = new byte[len];
                    System.arraycopy(bytes, off, frame, 0, len);
                    UsbPc.this.write(7, frame);
                }
            }, 16384);
            FileChunks.send(relay, data, sessionKey);
        } else if (type == 7) {
            PipedOutputStream file = incomingFile;
            if (file != null) {
                file.write(body);
                file.flush();
            }
        } else if (type >= 3 && type <= 6) {
            SinkPc projection = sink;
            if (projection != null) {
                projection.onFrame(type, body, 0, body.length);
            }
        }
    }

    private void onMessage(byte[] body) {
        if (sessionKey != null) {
            JSONObject message = json(crypt(false, body));
            System.out.println("[pc] usb message " + message);
            received.add(message);
            return;
        }
        JSONObject message = json(body);
        if (message.has("AuthStep")) {
            PinAuthSession session = auth;
            if (session != null) {
                session.receive(body);
            }
            return;
        }
        received.add(message);
        if ("OnRequestHandshake".equals(message.optString("OperType"))) {
            try {
                write(0, message("VersionCompare").put("softwareVersion", softwareVersion).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (softwareVersion >= VERSION) {
                System.out.println("[pc] PIN " + pin);
                PinAuthSession session = new PinAuthSession(PinAuthSession.ROLE_SERVER, this, this);
                session.setPin(pin);
                auth = session;
                session.start();
            }
        }
    }

    private void onControl(JSONObject message) {
        System.out.println("[pc] usb control " + message);
        if ("ReqFileTransfer".equals(message.optString("OperType"))) {
            long size = message.optLong("FileSize");
            String name = message.optString("FileName");
            String checkCode = message.optString("FileCheckCode", null);
            PipedInputStream source = new PipedInputStream(65536);
            try {
                incomingFile = new PipedOutputStream(source);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Thread receiver = new Thread(() -> receiveFile(source, name, size, checkCode), "UsbPcFile");
            receiver.setDaemon(true);
            receiver.start();
            try {
                // over USB the phone's file relay carries the bytes; the port only has to be valid
                sendControl(message("RespFileTransfer").put("ListenPort", 7));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        received.add(message);
    }

    private void receiveFile(InputStream source, String name, long size, String checkCode) {
        int code;
        try {
            FileChunks.Received file = FileChunks.receive(source, size, checkCode, sessionKey);
            code = file.code;
            if (code == 0) {
                files.put(name, file.data);
            }
        } catch (IOException e) {
            code = 99;
        }
        System.out.println("[pc] received " + name + " (" + size + " bytes): code " + code);
        closeIncomingFile();
        try {
            sendControl(message("FileTransferFinish").put("ErrorCode", code));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void closeIncomingFile() {
        PipedOutputStream file = incomingFile;
        incomingFile = null;
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                System.out.println("[pc] file relay close: " + e);
            }
        }
    }

    /** The authentication's messages go as plain type 0 frames. */
    @Override
    public void send(byte[] data) {
        write(0, data);
    }

    @Override
    public void onPinRequested() {
    }

    @Override
    public void onFinished(byte[] key) {
        System.out.println("[pc] authenticated");
        sessionKey = key;
        sink = new SinkPc(this, key);
        // the PC asks the phone to start casting
        send("StartCastReq");
    }

    @Override
    public void onFailed(int reason) {
        System.out.println("[pc] authentication failed: " + reason);
    }

    private byte[] crypt(boolean encrypt, byte[] data) {
        try {
            return FileChunks.crypt(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
                    data, sessionKey);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject message(String operType) {
        try {
            return new JSONObject().put("OperType", operType);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            System.out.println("[pc] not JSON: " + new String(body, StandardCharsets.UTF_8));
            return new JSONObject();
        }
    }
}
