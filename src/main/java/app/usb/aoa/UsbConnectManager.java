/*
 * Runs a USB accessory link to a PC peer. A connect thread waits for the matching accessory and
 * its permission and opens its streams; startHandshake then starts a read thread that sends a
 * handshake request and demultiplexes incoming frames. Each frame is an 8-byte header of type and
 * body length followed by the body, routed by type to JSON commands, control messages, file data
 * or relay sockets. State sits in the singleton's public fields, shared by both threads, the
 * main-looper handler and callers such as the broadcast receiver. disconnect tears the session
 * down, and StateListeners hear of each stage.
 */
package app.usb.aoa;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.cast.WifiCastManager;
import app.filetransfer.ClientAcceptLoop;
import app.filetransfer.FileServer;
import app.log.AppLog;
import app.net.protocol.JsonMessage;
import app.net.socket.RemoteControlSocket;
import app.net.socket.MediaSocket;
import app.net.socket.RtcpSocket;
import app.net.socket.SocketBase;
import app.net.wifi.WifiConnector;
import app.projection.UsbUpdateWarningRunnable;
import app.projection.UsbProjectionFragment;
import app.log.LogUtil;
import app.util.DeviceUtils;
import app.util.IoUtils;
import app.util.RandomSource;
import b.d.b.ui.listener.RequestRecordRunnable;
import ui.dialog.CustomAlertDialog;
import ui.notification.NotificationHelper;

import com.huawei.android.airsharing.torrinia.MediaRecordService;
import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.R;
import com.huawei.kassistant.security.HiChainAuthControl;
import com.huawei.kassistant.ui.activity.MainActivity;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UsbConnectManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * every thread.
     */
    public static volatile UsbConnectManager instance;
    /**
     * Open accessory descriptor; readFromAccessory and writeToAccessory treat null as no link and
     * fail at once.
     */
    public ParcelFileDescriptor accessoryDescriptor;
    public AoaConnectThread connectThread;
    public CastSession connectListener;
    public AoaReadThread readThread;
    /**
     * When non-null it is cast to the projection fragment on the old-peer path, so anything stored
     * here must be that fragment type.
     */
    public CastUiCallback uiCallback;
    public UsbManager usbManager;
    /**
     * True from a successful open until disconnect; disconnect returns early while it is false,
     * and addListener replays it as the lowest stage.
     */
    public boolean accessoryConnected;
    /**
     * Cleared when the PIN authentication succeeds and reset to true on disconnect; until then
     * incoming type 0 bodies are parsed as plain JSON.
     */
    public boolean awaitingVersion = true;
    /**
     * Set when the peer's version reply arrives; the handshake timeout does nothing once it is
     * true.
     */
    public boolean versionVerified = false;
    /**
     * Mirrors the last setProjecting value; disconnect clears it before calling
     * setProjecting(false).
     */
    public boolean projecting;
    /**
     * Both streams wrap the one file descriptor opened by the connect thread.
     */
    public FileInputStream inputStream;
    public FileOutputStream outputStream;
    // 1: handshake timeout, 2: show the "already in wifi projection" dialog, 3: dismiss that dialog
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override // android.os.Handler
        public void handleMessage(Message message) {
            AppLog.info("UsbConnectManager", LogUtil.newBuilder(" handleMessage what=").append(message.what).toString());
            int i = message.what;
            // The timeout armed 15000 ms after the handshake is sent: a peer whose version reply
            // has already arrived stays connected, otherwise the whole session is torn down.
            if (i == 1) {
                UsbConnectManager usbConnectManager = UsbConnectManager.this;
                if (usbConnectManager.versionVerified) {
                    return;
                }
                usbConnectManager.disconnect();
            } else if (i == 2) {
                MainActivity mainActivity = KpApplication.instance.getMainActivity();
                if (mainActivity == null) {
                    AppLog.info("UsbConnectManager", "null mainActivity, ignored");
                    return;
                }
                UsbConnectManager usbConnectManager2 = UsbConnectManager.this;
                // The dialog is built once and reused for later accessory attaches while a Wi-Fi
                // projection is active.
                if (usbConnectManager2.projectionDialog == null) {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(mainActivity);
                    customAlertDialog.setMessage(R.string.device_already_in_wifi_projection);
                    usbConnectManager2.projectionDialog = customAlertDialog;
                }
                // Showing only when hidden keeps repeated requests from queuing extra dismissals;
                // each show schedules its own dismissal 3000 ms later.
                if (!usbConnectManager2.projectionDialog.isShowing()) {
                    usbConnectManager2.projectionDialog.show();
                    usbConnectManager2.uiHandler.sendEmptyMessageDelayed(3, 3000);
                }
            } else if (i == 3) {
                // A null or already hidden dialog is left alone.
                AlertDialog alertDialog = UsbConnectManager.this.projectionDialog;
                if (alertDialog != null && alertDialog.isShowing()) {
                    UsbConnectManager.this.projectionDialog.dismiss();
                }
            }
        }
    };
    /**
     * Local port for the remote control relay, read when the first media ready message creates
     * that socket.
     */
    public int remoteControlPort;
    public SocketBase remoteControlChannel;
    /**
     * Local port for the media relay socket, read on the first media ready message.
     */
    public int mediaPort;
    public SocketBase mediaChannel;
    /**
     * Local port for the RTCP relay socket, read on the first media ready message.
     */
    public int rtcpPort;
    public SocketBase rtcpChannel;
    public int fileServerPort;
    /**
     * Target for type 3 bodies; the read thread reads it twice per frame, once for the null check
     * and once for the write.
     */
    public volatile SocketBase rtspChannel;
    public CustomAlertDialog projectionDialog;
    /**
     * Receives each incoming 8-byte frame header; only the read thread uses it.
     */
    public byte[] headerBuffer = new byte[8];
    /**
     * Outgoing header scratch shared by the handshake request and sendShutdown: type at offset 0,
     * body length at offset 4.
     */
    public byte[] handshakeHeader = new byte[8];
    /**
     * Incoming body buffer sized to the 16384-byte frame limit; readFromAccessory may replace it
     * with a fresh array, so callers must read it from the field after every read.
     */
    public byte[] readBuffer = new byte[16384];
    /**
     * Local file server started on media ready; type 7 bodies are written to its connected client.
     */
    public FileServer fileServer;
    /**
     * Copy-on-write, so listeners can be added from any thread while a notify loop iterates over a
     * stable snapshot.
     */
    public List<StateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Session stages in order: accessory opened, version handshake done, then streaming started or
     * stopped; addListener replays the most advanced stage reached.
     */
    public interface StateListener {
        void onAccessoryReady();

        void onStreamStart();

        void onStreamStop();

        void onHandshakeDone();
    }

    /**
     * Finds the accessory, waits for permission and opens it; it does not start the handshake,
     * which startHandshake does separately.
     */
    public class AoaConnectThread extends Thread {
        /**
         * Cleared by disconnect to end either polling loop; it is checked only between 100 ms
         * sleeps.
         */
        public boolean running;

        public AoaConnectThread() {
            super("AOAConnectThread");
            AppLog.info("UsbConnectManager", "AoA ConnectThread Created");
            setName("AOAConnectThread");
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            this.running = true;
            UsbAccessory usbAccessory = null;
            // Polls the attached accessory list every 100 ms until one matches all three identity
            // strings exactly; a null list means none is attached yet.
            while (this.running) {
                usbAccessory = null;
                UsbAccessory[] accessoryList = UsbConnectManager.this.usbManager.getAccessoryList();
                if (accessoryList != null) {
                    for (UsbAccessory candidate : accessoryList) {
                        if (candidate.getManufacturer().equals("huawei") && candidate.getModel().equals("android.kassistant") && candidate.getVersion().equals("1")) {
                            AppLog.info("UsbConnectManager", " find special usb accessory");
                            usbAccessory = candidate;
                            break;
                        }
                    }
                }
                if (usbAccessory != null) {
                    break;
                }
                IoUtils.sleepQuietly(100);
            }
            // Null here only when running was cleared before any match.
            if (usbAccessory == null) {
                return;
            }
            AppLog.info("UsbConnectManager", "usb accessory has found");
            boolean hasPermission = false;
            // Permission is polled, not requested here; if it never arrives the thread keeps
            // polling until disconnect clears running.
            while (this.running) {
                hasPermission = UsbConnectManager.this.usbManager.hasPermission(usbAccessory);
                if (hasPermission) {
                    break;
                }
                IoUtils.sleepQuietly(100);
            }
            if (hasPermission) {
                // State 1 of the Wi-Fi cast manager blocks the USB session: the accessory stays
                // unopened and the handler shows the notice dialog instead.
                if (WifiCastManager.getInstance().getState() == 1) {
                    UsbConnectManager.this.uiHandler.sendEmptyMessage(2);
                    return;
                }
                // When the device check says so, the Wi-Fi connection is dropped before the
                // accessory is opened.
                if (DeviceUtils.needWifiReset()) {
                    WifiConnector.getInstance().disconnect();
                }
                UsbConnectManager usbConnectManager = UsbConnectManager.this;
                // openAccessory returns null when the accessory cannot be opened; the field is
                // assigned either way, so a null keeps later reads and writes failing at once.
                ParcelFileDescriptor openAccessory = usbConnectManager.usbManager.openAccessory(usbAccessory);
                usbConnectManager.accessoryDescriptor = openAccessory;
                boolean opened = false;
                if (openAccessory != null) {
                    FileDescriptor fileDescriptor = openAccessory.getFileDescriptor();
                    usbConnectManager.inputStream = new FileInputStream(fileDescriptor);
                    usbConnectManager.outputStream = new FileOutputStream(fileDescriptor);
                    AppLog.info("UsbConnectManager", "open usb accessory success");
                    opened = true;
                } else {
                    AppLog.info("UsbConnectManager", "open usb accessory failed");
                }
                // Listeners hear onAccessoryReady only on success; a failed open leaves
                // accessoryConnected false, so a later disconnect returns early.
                if (opened) {
                    AppLog.info("UsbConnectManager", "usb accessory open success");
                    usbConnectManager.accessoryConnected = true;
                    for (StateListener stateListener : usbConnectManager.listeners) {
                        stateListener.onAccessoryReady();
                    }
                }
            }
        }
    }

    /**
     * Sends the handshake request, then reads frames until a read error, a bad length or
     * disconnect stops it.
     */
    public class AoaReadThread extends Thread {
        /**
         * Set true only after the handshake is sent; disconnect clears it, and the loop checks it
         * before each frame.
         */
        public boolean running;

        public AoaReadThread() {
            super("AOAReadThread");
            AppLog.info("UsbConnectManager", "ReadThread Created");
            setName("AOAReadThread");
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            UsbConnectManager manager = UsbConnectManager.this;
            AppLog.info("UsbConnectManager", "start send handshake");
            String usbUuid = DeviceUtils.getUuid();
            // setSeed adds 128 freshly generated seed bytes to the shared generator before the
            // session; a missing generator is skipped.
            SecureRandom secureRandom = RandomSource.INSTANCE.secureRandom;
            if (secureRandom != null) {
                secureRandom.setSeed(secureRandom.generateSeed(128));
            }
            // Without a device id no handshake is sent and no timeout is armed, but the read loop
            // still starts.
            if (usbUuid != null) {
                JSONObject request = new JSONObject();
                try {
                    request.put("OperType", "OnRequestHandshake");
                    request.put("deviceName", DeviceUtils.getDeviceName());
                    request.put("deviceId", usbUuid);
                    request.put("softwareVersion", 13);
                    // The handshake body is plain UTF-8 JSON, not passed through encode, framed as
                    // type 0 with its byte length; a 90-byte body gives a header holding 0 then
                    // 90.
                    byte[] bytes = request.toString().getBytes(StandardCharsets.UTF_8);
                    AppLog.writeInt(0, manager.handshakeHeader, 0);
                    AppLog.writeInt(bytes.length, manager.handshakeHeader, 4);
                    manager.writeToAccessory(manager.handshakeHeader, 8, bytes, bytes.length);
                    // Arms handler message 1, which disconnects unless versionVerified is set
                    // within 15000 ms.
                    manager.uiHandler.sendEmptyMessageDelayed(1, 15000L);
                } catch (JSONException e) {
                    AppLog.error("UsbConnectManager", "sendHandshakeRequest failed for json");
                }
            } else {
                AppLog.error("UsbConnectManager", "get usb uuid failed for usb cast");
            }
            this.running = true;
            AppLog.info("UsbConnectManager", "Begin to read data by AOA");
            while (this.running) {
                // A short read or closed stream ends the session, so a half-read frame is never
                // parsed.
                if (!readFromAccessory(manager, manager.headerBuffer, 8)) {
                    manager.disconnect();
                    return;
                }
                // 8-byte header: message type at offset 0, body length at offset 4
                int type = AppLog.readInt(manager.headerBuffer, 0);
                int length = AppLog.readInt(manager.headerBuffer, 4);
                // Bodies must be 1 to 16384 bytes: a header length of 0 or 20000 disconnects,
                // while exactly 16384 goes through the chunked path of readFromAccessory.
                if (length <= 0 || length > 16384) {
                    AppLog.error("UsbConnectManager", "usb received invalid msg, lenMsg = " + length);
                    manager.disconnect();
                    return;
                }
                if (manager.readBuffer.length < length) {
                    manager.readBuffer = new byte[length];
                }
                if (!readFromAccessory(manager, manager.readBuffer, length)) {
                    manager.disconnect();
                    return;
                }
                if (type == 0) {
                    // before the version exchange the body is plain JSON, afterwards it is decoded first
                    if (manager.awaitingVersion) {
                        // A trimmed copy is needed because readBuffer holds stale bytes past
                        // length and is reused for the next frame; the same copy goes to the
                        // authentication layer below.
                        byte[] data = new byte[length];
                        System.arraycopy(manager.readBuffer, 0, data, 0, length);
                        String text = new String(data, StandardCharsets.UTF_8);
                        boolean versionHandled;
                        try {
                            JSONObject object = new JSONObject(text);
                            // Only a VersionCompare message counts as the version reply; without
                            // an integer softwareVersion, getInt throws and the frame falls
                            // through as unhandled.
                            if (object.optString("OperType", "").equals("VersionCompare")) {
                                // An older peer still gets marked verified below unless a callback
                                // is set: then the UI path disconnects, returns home and the
                                // ended session reports no handshake.
                                if (object.getInt("softwareVersion") < 13) {
                                    AppLog.info("UsbConnectManager", "PC software version is lower, user need update PC software");
                                    CastUiCallback callback = manager.uiCallback;
                                    if (callback != null) {
                                        Fragment fragment = (UsbProjectionFragment) callback;
                                        UsbConnectManager.getInstance().disconnect();
                                        fragment.requireActivity().runOnUiThread(UsbUpdateWarningRunnable.instance);
                                        continue;
                                    }
                                }
                                // Marks the handshake complete and clears every pending handler
                                // message, which cancels the timeout and any queued dialog
                                // dismissal.
                                manager.versionVerified = true;
                                manager.uiHandler.removeCallbacksAndMessages(null);
                                for (StateListener stateListener : manager.listeners) {
                                    stateListener.onHandshakeDone();
                                }
                                versionHandled = true;
                            } else {
                                versionHandled = false;
                            }
                        } catch (JSONException e) {
                            AppLog.error("UsbConnectManager", "parse software version failed");
                            versionHandled = false;
                        }
                        if (versionHandled) {
                            AppLog.info("UsbConnectManager", "it has receive software version info");
                            continue;
                        }
                        // Reparses the same text; malformed JSON is not fatal and falls through to
                        // the authentication layer.
                        boolean isShutdown;
                        try {
                            isShutdown = new JSONObject(text).optString("OperType", "").equals("ShutDownCastReq");
                        } catch (JSONException e) {
                            AppLog.error("UsbConnectManager", "parse shutdown  failed");
                            isShutdown = false;
                        }
                        if (isShutdown) {
                            AppLog.info("UsbConnectManager", "received shutdown msg");
                            // The continue re-checks running, which disconnect has cleared, so the
                            // loop ends without reading another frame.
                            manager.disconnect();
                            continue;
                        }
                        // Any other type 0 body in this phase, non-JSON bytes included, goes to
                        // the authentication exchange unchanged.
                        HiChainAuthControl.receiveData(data);
                        continue;
                    }
                    byte[] data = new byte[length];
                    System.arraycopy(manager.readBuffer, 0, data, 0, length);
                    // In this phase bodies are decoded before parsing; unparsable text becomes an
                    // empty object and ends as an unhandled message.
                    String text = new String(AppLog.decode(data), StandardCharsets.UTF_8);
                    JSONObject object;
                    try {
                        object = new JSONObject(text);
                    } catch (JSONException e) {
                        AppLog.error("UsbConnectManager", "parse JsonObject failed");
                        object = new JSONObject();
                    }
                    String operType = object.optString("OperType", "");
                    if (TextUtils.equals(operType, "OnTorriniaMediaReady")) {
                        // Each channel and the file server is created only when absent, so a
                        // repeated ready message starts no duplicates; the 100 ms pause comes
                        // before any of them starts.
                        IoUtils.sleepQuietly(100);
                        if (manager.mediaChannel == null) {
                            (manager.mediaChannel = new MediaSocket(manager.mediaPort)).start();
                        }
                        if (manager.remoteControlChannel == null) {
                            (manager.remoteControlChannel = new RemoteControlSocket(manager.remoteControlPort)).start();
                        }
                        if (manager.rtcpChannel == null) {
                            (manager.rtcpChannel = new RtcpSocket(manager.rtcpPort)).start();
                        }
                        if (manager.fileServer == null) {
                            FileServer fileServer = new FileServer();
                            manager.fileServer = fileServer;
                            fileServer.running = true;
                            fileServer.executor.execute(new ClientAcceptLoop(fileServer));
                        }
                        continue;
                    }
                    // Same shutdown handling as before the version exchange, but applied to the
                    // decoded body.
                    if (TextUtils.equals(operType, "ShutDownCastReq")) {
                        AppLog.info("UsbConnectManager", "received shutdown msg");
                        manager.disconnect();
                        continue;
                    }
                    // The PC asks to start casting: the user is asked for screen capture, and a
                    // refusal is answered with CancelCastReq.
                    if (TextUtils.equals(operType, "StartCastReq")) {
                        MainActivity mainActivity = KpApplication.instance.getMainActivity();
                        if (mainActivity != null) {
                            mainActivity.runOnUiThread(new RequestRecordRunnable(mainActivity));
                        }
                        continue;
                    }
                    AppLog.info("UsbConnectManager", "unhandled msg");
                } else if (type == 7) {
                    FileServer fileServer = manager.fileServer;
                    byte[] buffer = manager.readBuffer;
                    // File data (type 7) is forwarded only while a file server with a connected
                    // client exists; a write error drops that client but keeps the USB session.
                    Socket clientSocket = fileServer == null ? null : fileServer.clientSocket;
                    if (clientSocket != null && clientSocket.isConnected()) {
                        try {
                            fileServer.clientOutput.write(buffer, 0, length);
                            fileServer.clientOutput.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            IoUtils.closeQuietly(fileServer.clientSocket);
                            fileServer.clientSocket = null;
                        }
                    }
                } else if (type == 2) {
                    // A type 2 body starts with a 20-byte header of five ints; magic, version and
                    // the body length at offset 12 are kept, and the encoded JSON body follows.
                    byte[] buffer = manager.readBuffer;
                    JsonMessage controlMessage = new JsonMessage();
                    controlMessage.magic = AppLog.readInt(buffer, 0);
                    controlMessage.version = AppLog.readInt(buffer, 4);
                    AppLog.readInt(buffer, 8);
                    controlMessage.length = AppLog.readInt(buffer, 12);
                    AppLog.readInt(buffer, 16);
                    Optional<JsonMessage> parsed;
                    try {
                        JsonMessage.validateHeader(controlMessage);
                        int bodyLength = controlMessage.length;
                        // The declared body must fit in the frame after the 20-byte header: a
                        // 120-byte frame allows up to 100 bytes, so a declared 101 is dropped.
                        if (bodyLength < 0 || bodyLength > length - 20) {
                            throw new IOException("invalid body length: " + bodyLength);
                        }
                        byte[] body = new byte[bodyLength];
                        System.arraycopy(buffer, 20, body, 0, bodyLength);
                        byte[] decoded = AppLog.decode(body);
                        controlMessage.body = new JSONObject(new String(decoded, StandardCharsets.UTF_8));
                        parsed = Optional.of(controlMessage);
                    } catch (IOException e) {
                        parsed = Optional.empty();
                    } catch (JSONException e) {
                        AppLog.error(JsonMessage.TAG, "readControlMessage failed");
                        parsed = Optional.empty();
                    }
                    // A parsed message goes to the dispatcher, which forwards it only for listed
                    // operation types.
                    parsed.ifPresent(ControlMessageDispatcher.INSTANCE);
                } else if (type == 3) {
                    // With no RTSP channel, or a failed write, the frame is logged and dropped
                    // while the session goes on.
                    if (manager.rtspChannel == null || !manager.rtspChannel.writeData(manager.readBuffer, length)) {
                        AppLog.error("UsbConnectManager", "rtspConnectSocket write failed");
                    }
                } else if (type == 4 || type == 6) {
                    // Types 4 and 6 go back to the remote control and RTCP relays they came from.
                    SocketBase channel = type == 4 ? manager.remoteControlChannel : manager.rtcpChannel;
                    if (channel == null || !channel.writeData(manager.readBuffer, length)) {
                        AppLog.error("UsbConnectManager", "relay socket write failed, type = " + type);
                    }
                }
            }
            // Reached only once running is cleared; frames of unlisted types were read and ignored
            // along the way.
            AppLog.info("UsbConnectManager", "stop to read data by AOA");
        }
    }

    /**
     * Fills the first i bytes from the accessory and returns false, after logging, on a missing
     * descriptor or any IOException. Below 16384 bytes it reads straight into bArr; for 16384 or
     * more it allocates a new readBuffer of i bytes and fills that in 16384-byte chunks, ignoring
     * bArr, so callers must take the data from readBuffer. For i = 20000 it reads 16384 then 3616
     * bytes at offsets 0 and 16384.
     */
    public static boolean readFromAccessory(UsbConnectManager usbConnectManager, byte[] bArr, int i) {
        String str;
        if (usbConnectManager.accessoryDescriptor == null) {
            str = "fileDescriptor is null";
        } else {
            try {
                if (i < 16384) {
                    IoUtils.readFully(usbConnectManager.inputStream, bArr, i);
                } else {
                    usbConnectManager.readBuffer = new byte[i];
                    int i2 = 0;
                    while (i > 0) {
                        int min = Math.min(i, 16384);
                        InputStream inputStream = usbConnectManager.inputStream;
                        byte[] bArr2 = usbConnectManager.readBuffer;
                        int i3 = 0;
                        while (i3 < min) {
                            int read = inputStream.read(bArr2, i2 + i3, min - i3);
                            // End of stream stops the chunk early; the count check below turns the
                            // shortfall into an IOException.
                            if (read == -1) {
                                break;
                            }
                            i3 += read;
                        }
                        if (min != i3) {
                            throw new IOException("needReadCount: " + min + "; actuallyReadCount: " + i3);
                        }
                        i -= min;
                        i2 += min;
                    }
                }
                return true;
            } catch (IOException e) {
                str = LogUtil.newBuilder("readFromUsb catch exception: ").append(e.getLocalizedMessage()).toString();
            }
        }
        AppLog.error("UsbConnectManager", str);
        return false;
    }

    /**
     * Must follow a successful open by the connect thread: without a descriptor the new read
     * thread fails its first read and disconnects. Before starting it, this clears the
     * notification, closes other activities and prepares the authentication channel.
     */
    public void startHandshake() {
        new NotificationHelper(KpApplication.instance.getBaseContext()).cancelNotification();
        KpApplication.instance.finishActivitiesExceptMain();
        HiChainAuthControl.getInstance().setupAuthChannel(2);
        AoaReadThread aoaReadThread = new AoaReadThread();
        this.readThread = aoaReadThread;
        aoaReadThread.start();
    }

    /**
     * Stops the connect thread in every case; the rest runs only while an accessory is connected,
     * so a second call just returns. It resets the session flags, clears authentication state,
     * cancels the handshake timeout, stops the record service and read loop, and closes the link
     * and file server.
     */
    public void disconnect() {
        AoaConnectThread aoaConnectThread = this.connectThread;
        if (aoaConnectThread != null) {
            aoaConnectThread.running = false;
            this.connectThread = null;
            AppLog.info("UsbConnectManager", "stop connect thread");
        }
        if (!this.accessoryConnected) {
            AppLog.info("UsbConnectManager", "UsbAccessory not found, ignored");
            return;
        }
        AppLog.info("UsbConnectManager", "uninit");
        // awaitingVersion returns to true so the next session starts with plain JSON type 0
        // bodies.
        this.awaitingVersion = true;
        this.accessoryConnected = false;
        this.versionVerified = false;
        this.projecting = false;
        // setProjecting(false) calls onStreamStop on each listener even when projecting was
        // already false.
        getInstance().setProjecting(false);
        HiChainAuthControl.setPinCodeInput(null, null);
        this.uiHandler.removeMessages(1);
        HiChainAuthControl.getInstance().clearSessionKey();
        KpApplication.instance.stopService(new Intent(KpApplication.instance, MediaRecordService.class));
        AoaReadThread aoaReadThread = this.readThread;
        // The read thread is only flagged, not joined; its loop checks the flag before each frame.
        if (aoaReadThread != null) {
            aoaReadThread.running = false;
        }
        IoUtils.closeQuietly(this.accessoryDescriptor);
        IoUtils.closeQuietly(this.inputStream);
        IoUtils.closeQuietly(this.outputStream);
        IoUtils.closeQuietly(this.fileServer);
        // Dropping these references lets the next media ready message create fresh relay sockets
        // and a new file server.
        this.remoteControlChannel = null;
        this.mediaChannel = null;
        this.rtcpChannel = null;
        this.rtspChannel = null;
        this.fileServer = null;
    }

    /**
     * The unsynchronized first check skips the lock once the instance exists; the second check
     * inside the lock keeps two racing threads from both creating one.
     */
    public static UsbConnectManager getInstance() {
        if (instance == null) {
            synchronized (UsbConnectManager.class) {
                if (instance == null) {
                    instance = new UsbConnectManager();
                }
            }
        }
        return instance;
    }

    /**
     * Adds the listener, then replays only the most advanced stage reached: a listener added
     * during streaming gets onStreamStart but not onHandshakeDone.
     */
    public void addListener(StateListener stateListener) {
        this.listeners.add(stateListener);
        if (this.projecting) {
            stateListener.onStreamStart();
        } else if (this.versionVerified) {
            stateListener.onHandshakeDone();
        } else if (this.accessoryConnected) {
            stateListener.onAccessoryReady();
        }
    }

    /**
     * Unlike the handshake, the shutdown body is encoded before framing, and the method waits 100
     * ms after the write before disconnecting; a JSON error skips both the send and the
     * disconnect.
     */
    public void sendShutdown() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("OperType", "ShutDownCastReq");
            AppLog.info("UsbConnectManager", "send shutdown cast message");
            byte[] bytes = jSONObject.toString().getBytes(StandardCharsets.UTF_8);
            byte[] encode = AppLog.encode(bytes);
            AppLog.writeInt(0, this.handshakeHeader, 0);
            AppLog.writeInt(encode.length, this.handshakeHeader, 4);
            getInstance().writeToAccessory(this.handshakeHeader, 8, encode, encode.length);
            IoUtils.sleepQuietly(100);
            getInstance().disconnect();
        } catch (JSONException e) {
            AppLog.error("UsbConnectManager", "JsonException for ShutDownCastReq");
        }
    }

    /**
     * Stores the flag and notifies every listener with onStreamStart or onStreamStop, even when
     * the value did not change.
     */
    public void setProjecting(boolean z) {
        this.projecting = z;
        Iterator<StateListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            if (this.projecting) {
                it.next().onStreamStart();
            } else {
                it.next().onStreamStop();
            }
        }
    }

    /**
     * Writes an i-byte header then an i2-byte body as one frame; synchronized so frames from
     * different threads never interleave. Bodies of 16384 bytes or more go out in 16384-byte
     * slices, so 40000 bytes are written as 16384, 16384 and 7232.
     */
    public synchronized boolean writeToAccessory(byte[] bArr, int i, byte[] bArr2, int i2) {
        try {
            if (this.accessoryDescriptor == null) {
                AppLog.error("UsbConnectManager", "fileDescriptor is null");
                return false;
            }
            this.outputStream.write(bArr, 0, i);
            if (i2 < 16384) {
                this.outputStream.write(bArr2, 0, i2);
            } else {
                int i4 = 0;
                while (i2 > 0) {
                    int min = Math.min(i2, 16384);
                    this.outputStream.write(bArr2, i4, min);
                    i2 -= min;
                    i4 += min;
                }
            }
            return true;
        } catch (IOException e) {
            // A failed write closes the descriptor and both streams and returns false without
            // calling disconnect, so the session flags stay as they were.
            AppLog.error("UsbConnectManager", "write data to usb catch exception: " + e.getLocalizedMessage());
            IoUtils.closeQuietly(this.accessoryDescriptor);
            IoUtils.closeQuietly(this.inputStream);
            IoUtils.closeQuietly(this.outputStream);
            return false;
        }
    }
}
