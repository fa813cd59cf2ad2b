/*
 * Stand-in for the PC program's Wi-Fi side (the PC program can't be had here). On 127.0.0.1 it serves
 * the heartbeat port (HeartbeatReq -> HeartbeatResp, ConnectionStatus 0 until the phone's own wireless
 * projection reaches it, then 1) and the control port (the PIN authentication of the auth SDK stand-in
 * with the PinCode of its QR text, then AES/CTR encrypted JSON under the session key), and a listen port
 * for each file transfer (FileChunks). It ends the cast on ShutDownCastReq, can end it itself with
 * ShutDownCastResp, offers files with ReqPCFileTransfer and takes the phone's ReqFileTransfer, answering
 * FileTransferFinish. qrText() is what its screen shows as a QR code; version(int) makes it an older
 * PC program. Every frame is a 20-byte header (int32 magic 3055, version, sequence, length, 0) + body.
 */
package pc;

import auth.PinAuthSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

public class WifiPc implements Closeable {
    public static final String SSID = "PC-Projection";
    public static final String PASSWORD = "pc2phone";
    public static final String BT_MAC = "02-00-00-00-00-01";

    private final String deviceName;
    private final String pinCode;
    private final ServerSocket heartbeatServer;
    private final ServerSocket controlServer;
    private final AtomicInteger sequence = new AtomicInteger();
    private final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile int version = 13;
    private volatile boolean projecting;
    private volatile Socket heartbeat;
    private volatile Socket control;
    private volatile DataOutputStream controlOut;
    private volatile byte[] key;
    private volatile int heartbeats;
    private volatile int authFailures;

    public WifiPc(String deviceName, String pinCode) throws IOException {
        this.deviceName = deviceName;
        this.pinCode = pinCode;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        heartbeatServer = new ServerSocket(0, 4, loopback);
        controlServer = new ServerSocket(0, 4, loopback);
        daemon("pc-heartbeat", () -> {
            while (!heartbeatServer.isClosed()) {
                Socket socket = heartbeatServer.accept();
                heartbeat = socket;
                daemon("pc-heartbeat-peer", () -> serveHeartbeat(socket));
            }
        });
        daemon("pc-control", () -> {
            while (!controlServer.isClosed()) {
                Socket socket = controlServer.accept();
                control = socket;
                daemon("pc-control-peer", () -> serveControl(socket));
            }
        });
    }

    /** The text of the QR code the PC shows: its network, name, ports on this machine and PIN. */
    public String qrText() {
        return "PCCAST;S:" + SSID + ";P:" + PASSWORD + ";DeviceName:" + deviceName
                + ";Port:" + heartbeatServer.getLocalPort() + ";IP:127.0.0.1;BtMac:" + BT_MAC
                + ";BtName:" + deviceName + ";ControlPort:" + controlServer.getLocalPort()
                + ";PinCode:" + pinCode;
    }

    public String deviceName() {
        return deviceName;
    }

    /** The protocol version the PC program writes in its headers; below 13 is an old program. */
    public void version(int version) {
        this.version = version;
    }

    /** The phone's own wireless projection has reached the PC's screen. */
    public void projectionArrived() {
        projecting = true;
    }

    public boolean projecting() {
        return projecting;
    }

    public int heartbeats() {
        return heartbeats;
    }

    public int authFailures() {
        return authFailures;
    }

    /** Authenticated: the control channel is encrypted from here on. */
    public boolean authenticated() {
        return key != null;
    }

    /** The next control message of the given OperType from the phone, or null after the timeout. */
    public JSONObject await(String operType, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; left > 0; left = end - System.currentTimeMillis()) {
            JSONObject message = messages.poll(left, TimeUnit.MILLISECONDS);
            if (message != null && operType.equals(message.optString("OperType"))) {
                return message;
            }
        }
        return null;
    }

    /** A file the phone sent, whole and checked, by its name. */
    public byte[] file(String name) {
        return files.get(name);
    }

    /** The user ends the cast on the PC. */
    public void shutDown() throws IOException {
        sendControl(new JSONObjectBuilder("ShutDownCastResp").json);
    }

    /** The user sends a file from the PC to the phone. */
    public void sendFile(String name, String mimeType, byte[] data) throws IOException {
        offerFile(name, mimeType, data, data.length, FileChunks.sha256Hex(data));
    }

    /** Offers a file as described (size and check code as given) and serves the bytes on a listen port. */
    public void offerFile(String name, String mimeType, byte[] data, long size, String checkCode)
            throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        byte[] sessionKey = key;
        daemon("pc-file-out", () -> {
            try (ServerSocket listen = server; Socket socket = listen.accept()) {
                FileChunks.send(socket.getOutputStream(), data, sessionKey);
                // the phone closes once it has the file, or on a failed check
                socket.setSoTimeout(10000);
                while (socket.getInputStream().read() != -1) {
                    continue;
                }
            }
        });
        sendControl(new JSONObjectBuilder("ReqPCFileTransfer").put("ListenPort", server.getLocalPort())
                .put("FileSize", size).put("FileName", name).put("FileType", mimeType)
                .put("FileCheckCode", checkCode).json);
    }

    @Override
    public void close() {
        closeQuietly(heartbeatServer);
        closeQuietly(controlServer);
        closeQuietly(heartbeat);
        closeQuietly(control);
    }

    private void serveHeartbeat(Socket socket) throws IOException {
        try (Socket peer = socket) {
            DataInputStream in = new DataInputStream(peer.getInputStream());
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            while (true) {
                JSONObject request = json(readFrame(in));
                if ("HeartbeatReq".equals(request.optString("OperType"))) {
                    heartbeats++;
                    JSONObject response = new JSONObjectBuilder("HeartbeatResp")
                            .put("ConnectionStatus", projecting ? 1 : 0).json;
                    writeFrame(out, response.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    private void serveControl(Socket socket) throws IOException {
        try (Socket peer = socket) {
            DataInputStream in = new DataInputStream(peer.getInputStream());
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            key = null;
            controlOut = out;
            PinAuthSession session = new PinAuthSession(PinAuthSession.ROLE_SERVER, data -> {
                try {
                    writeFrame(out, data);
                } catch (IOException e) {
                    closeQuietly(peer);
                }
            }, new PinAuthSession.Listener() {
                @Override
                public void onPinRequested() {
                }

                @Override
                public void onFinished(byte[] sessionKey) {
                    key = sessionKey;
                }

                @Override
                public void onFailed(int reason) {
                    authFailures++;
                }
            });
            session.setPin(pinCode);
            session.start();
            while (true) {
                byte[] body = readFrame(in);
                byte[] sessionKey = key;
                if (sessionKey == null) {
                    session.receive(body);
                    continue;
                }
                JSONObject message = json(FileChunks.crypt(Cipher.DECRYPT_MODE, body, sessionKey));
                messages.add(message);
                System.out.println("[pc] control " + message);
                switch (message.optString("OperType")) {
                    case "ShutDownCastReq":
                        // the cast is over: the PC drops the phone's links and waits for a new scan
                        projecting = false;
                        closeQuietly(heartbeat);
                        closeQuietly(peer);
                        return;
                    case "ReqFileTransfer":
                        receiveFile(message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** The phone offers a file: listen for its chunks, check them, answer FileTransferFinish. */
    private void receiveFile(JSONObject request) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        byte[] sessionKey = key;
        String name = request.optString("FileName");
        daemon("pc-file-in", () -> {
            int code;
            try (ServerSocket listen = server; Socket socket = listen.accept()) {
                socket.setSoTimeout(10000);
                FileChunks.Received received = FileChunks.receive(socket.getInputStream(),
                        request.optLong("FileSize"), request.optString("FileCheckCode", null), sessionKey);
                code = received.code;
                if (code == 0) {
                    files.put(name, received.data);
                }
            } catch (IOException e) {
                code = 99;
            }
            System.out.println("[pc] received " + name + ": code " + code);
            sendControl(new JSONObjectBuilder("FileTransferFinish").put("ErrorCode", code).json);
        });
        sendControl(new JSONObjectBuilder("RespFileTransfer").put("ListenPort", server.getLocalPort()).json);
    }

    private void sendControl(JSONObject message) throws IOException {
        DataOutputStream out = controlOut;
        byte[] sessionKey = key;
        if (out == null || sessionKey == null) {
            throw new IOException("the phone is not connected");
        }
        writeFrame(out, FileChunks.crypt(Cipher.ENCRYPT_MODE,
                message.toString().getBytes(StandardCharsets.UTF_8), sessionKey));
    }

    private void writeFrame(DataOutputStream out, byte[] body) throws IOException {
        synchronized (out) {
            out.writeInt(3055);
            out.writeInt(version);
            out.writeInt(sequence.incrementAndGet());
            out.writeInt(body.length);
            out.writeInt(0);
            out.write(body);
            out.flush();
        }
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        int magic = in.readInt();
        in.readInt();
        in.readInt();
        int length = in.readInt();
        in.readInt();
        if (magic != 3055 || length <= 0 || length > 4096) {
            throw new IOException("bad header");
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    private static JSONObject json(byte[] body) throws IOException {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(String name, Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the peer or the PC closed the link
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** A control message: OperType and its fields. */
    private static final class JSONObjectBuilder {
        final JSONObject json = new JSONObject();

        JSONObjectBuilder(String operType) {
            put("OperType", operType);
        }

        JSONObjectBuilder put(String name, Object value) {
            try {
                json.put(name, value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }
    }
}
