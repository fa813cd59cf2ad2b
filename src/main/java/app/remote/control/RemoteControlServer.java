package app.remote.control;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.crypto.aesctr.AesCtrCipher;
import app.log2.Logger;
import app.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reverse input (UIBC) server: on its own thread it accepts the sink's connection on serverSocket, reads its user-input
 * messages and injects them into the phone's current screen.
 *
 * Each message is framed like the RTSP and RTCP channels: int32 length, then the payload, which is
 * AES-encrypted with the session key when algorithmId is 1 or 2. The payload is a UIBC packet:
 * byte 0 version (bits 7-6) and timestamp flag (bit 5), byte 1 input category (bits 3-0), bytes 2-3
 * the packet length, a 2-byte timestamp when the flag is set, then the input body. A generic body
 * is an input id (1 byte), a length (2 bytes) and the description: for touch down/up/move (0, 1, 2)
 * a pointer count, then per pointer an id (1 byte), x and y (2 bytes each) in the sink's video
 * coordinates; for key down/up (3, 4) a reserved byte and two 2-byte key codes.
 */
public class RemoteControlServer {
    public static final Logger LOG = Logger.getInstance();

    private static final String TAG = "TorriNia-RemoteControl";

    private static final int MSG_START_SERVER = 1;

    private static final int FRAME_MAX_LENGTH = 65000;

    private static final int CATEGORY_GENERIC = 0;

    private static final int GENERIC_TOUCH_DOWN = 0;
    private static final int GENERIC_TOUCH_UP = 1;
    private static final int GENERIC_TOUCH_MOVE = 2;
    private static final int GENERIC_KEY_DOWN = 3;
    private static final int GENERIC_KEY_UP = 4;

    /**
     * Generic capability names of his_uibc_capability, in input type order.
     */
    private static final List<String> GENERIC_CAPABILITIES = Arrays.asList("Keyboard", "Mouse", "SingleTouch",
            "MultiTouch", "Joystick", "Camera", "Gesture", "RemoteControl");

    private static final int INPUT_TYPE_KEYBOARD = 0;
    private static final int INPUT_TYPE_MOUSE = 1;
    private static final int INPUT_TYPE_SINGLE_TOUCH = 2;
    private static final int INPUT_TYPE_MULTI_TOUCH = 3;

    public enum ServerState {
        STATE_NONE,
        STATE_INITIAL,
        STATE_CONNECTED
    }

    public Context context;

    public RemoteControlCallback callback;

    public boolean serverStarted = false;

    public Handler handler;

    public ServerSocket serverSocket;

    private Socket clientSocket;

    public ServerState serverState = ServerState.STATE_NONE;

    /**
     * True while a touch, a key or a mouse button is held down.
     */
    public boolean touchActive = false;
    public boolean keyActive = false;
    public boolean mouseActive = false;

    public int screenWidth;
    public int screenHeight;
    public float screenRatio;

    public int remoteWidth;
    public int remoteHeight;
    public float remoteRatio;

    public int deviceType;

    public int algorithmId;

    public String remoteIp;

    public byte[] sessionKey = new byte[16];

    private Set<Integer> supportCategories = new HashSet<>();

    public Map<Integer, Boolean> genericInputTypes = new HashMap<>();

    public Map<Integer, Boolean> vendorInputTypes = new HashMap<>();

    private long downTime;

    private final HandlerThread thread = new HandlerThread("RemoteControlServer");

    public RemoteControlServer(Context context, RemoteControlCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Starts the server's thread; ServerHandler runs on its looper.
     */
    public void start() {
        thread.start();
    }

    public Looper getLooper() {
        return thread.getLooper();
    }

    public class ServerHandler extends Handler {
        public ServerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START_SERVER) {
                // Accepting and reading block this thread until the sink goes away or stop() closes
                // the sockets.
                serve();
            } else {
                LOG.debug(TAG, "ignored msg " + msg.what);
            }
        }
    }

    /**
     * 0 is the generic category; 2, 3 and 4 are the vendor categories.
     */
    public void addSupportCategory(int category) {
        Log.i(TAG, LOG.format("addSupportCategory " + category));
        supportCategories.add(category);
    }

    /**
     * Maps a capability name of the negotiated generic or vendor list to its input type; -1 when
     * the name is unknown.
     */
    public int toInputType(String capName) {
        return capName == null ? -1 : GENERIC_CAPABILITIES.indexOf(capName.trim());
    }

    /**
     * Closes the sockets. The thread stays up, so a later setup binds a new server socket and
     * starts serving again through the same handler.
     */
    public void stop() {
        Log.i(TAG, LOG.format("stop"));
        serverState = ServerState.STATE_NONE;
        IoUtils.closeQuietly(clientSocket);
        IoUtils.closeQuietly(serverSocket);
        touchActive = false;
        keyActive = false;
        mouseActive = false;
    }

    private void serve() {
        ServerSocket server = serverSocket;
        if (server == null) {
            Log.e(TAG, LOG.format("serve, server socket is null"));
            return;
        }
        Socket socket;
        try {
            socket = server.accept();
        } catch (IOException e) {
            Log.e(TAG, LOG.format("accept failed " + e.toString()));
            IoUtils.closeQuietly(server);
            // stop() closes the socket on purpose; only an unexpected failure is reported.
            if (serverState != ServerState.STATE_NONE) {
                serverState = ServerState.STATE_NONE;
                if (callback != null) {
                    callback.onConnectedFail();
                }
            }
            return;
        }
        String peerIp = socket.getInetAddress().getHostAddress();
        // Only the expected sink may connect, as on the RTSP and RTCP channels.
        if (remoteIp != null && !peerIp.equalsIgnoreCase(remoteIp)) {
            Log.e(TAG, LOG.format("accept result is not expected remote peer"));
            IoUtils.closeQuietly(socket);
            IoUtils.closeQuietly(server);
            serverState = ServerState.STATE_NONE;
            if (callback != null) {
                callback.onConnectedFail();
            }
            return;
        }
        clientSocket = socket;
        serverState = ServerState.STATE_CONNECTED;
        Log.i(TAG, LOG.format("remote control connected"));
        if (callback != null) {
            callback.onConnectedSuccess();
        }
        try {
            DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (serverState == ServerState.STATE_CONNECTED) {
                int length = input.readInt();
                if (length < 0 || length > FRAME_MAX_LENGTH) {
                    Log.e(TAG, LOG.format("invalid frame length " + length));
                    break;
                }
                byte[] data = new byte[length];
                input.readFully(data);
                if (algorithmId > 0) {
                    data = AesCtrCipher.decrypt(algorithmId, data, sessionKey);
                    if (data.length == 0) {
                        Log.e(TAG, LOG.format("decrypt failed"));
                        continue;
                    }
                }
                processPacket(data);
            }
        } catch (IOException e) {
            Log.e(TAG, LOG.format("receive failed " + e.toString()));
        }
        IoUtils.closeQuietly(socket);
        IoUtils.closeQuietly(server);
        if (serverState == ServerState.STATE_CONNECTED) {
            serverState = ServerState.STATE_NONE;
            if (callback != null) {
                callback.onDisconnected();
            }
        }
    }

    /**
     * Parses one UIBC packet; a category or input type that was not negotiated is dropped.
     */
    private void processPacket(byte[] data) {
        if (data.length < 4) {
            Log.e(TAG, LOG.format("packet too short " + data.length));
            return;
        }
        boolean hasTimestamp = (data[0] & 0x20) != 0;
        int category = data[1] & 0x0F;
        int length = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        int offset = hasTimestamp ? 6 : 4;
        if (length > data.length || length < offset) {
            Log.e(TAG, LOG.format("invalid packet length " + length));
            return;
        }
        if (!supportCategories.contains(category)) {
            Log.e(TAG, LOG.format("unsupported category " + category));
            return;
        }
        if (category != CATEGORY_GENERIC) {
            Log.i(TAG, LOG.format("no vendor input handled, category " + category));
            return;
        }
        // A packet may carry several generic inputs one after another.
        while (offset + 3 <= length) {
            int inputId = data[offset] & 0xFF;
            int inputLength = ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF);
            offset += 3;
            if (offset + inputLength > length) {
                Log.e(TAG, LOG.format("invalid input length " + inputLength));
                return;
            }
            processGenericInput(inputId, data, offset, inputLength);
            offset += inputLength;
        }
    }

    private void processGenericInput(int inputId, byte[] data, int offset, int length) {
        switch (inputId) {
            case GENERIC_TOUCH_DOWN:
            case GENERIC_TOUCH_UP:
            case GENERIC_TOUCH_MOVE:
                boolean touch = genericInputTypes.containsKey(INPUT_TYPE_SINGLE_TOUCH)
                        || genericInputTypes.containsKey(INPUT_TYPE_MULTI_TOUCH);
                if (!touch && !genericInputTypes.containsKey(INPUT_TYPE_MOUSE)) {
                    Log.e(TAG, LOG.format("touch input not negotiated"));
                    return;
                }
                processPointer(inputId, touch, data, offset, length);
                break;
            case GENERIC_KEY_DOWN:
            case GENERIC_KEY_UP:
                if (!genericInputTypes.containsKey(INPUT_TYPE_KEYBOARD)) {
                    Log.e(TAG, LOG.format("key input not negotiated"));
                    return;
                }
                if (length < 3) {
                    Log.e(TAG, LOG.format("key input too short " + length));
                    return;
                }
                int keyCode = ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF);
                boolean down = inputId == GENERIC_KEY_DOWN;
                keyActive = down;
                long now = SystemClock.uptimeMillis();
                inject(new KeyEvent(now, now, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode, 0));
                break;
            default:
                Log.i(TAG, LOG.format("unsupported generic input " + inputId));
                break;
        }
    }

    /**
     * Builds a MotionEvent from the pointers of a touch down, up or move, with each position mapped
     * from the sink's video to the phone's screen.
     */
    private void processPointer(int inputId, boolean touch, byte[] data, int offset, int length) {
        int count = length > 0 ? data[offset] & 0xFF : 0;
        if (count == 0 || length < 1 + count * 5) {
            Log.e(TAG, LOG.format("invalid pointer input, count " + count + ", length " + length));
            return;
        }
        boolean active = touch ? touchActive : mouseActive;
        if (inputId == GENERIC_TOUCH_MOVE && !active) {
            Log.i(TAG, LOG.format("move without down dropped"));
            return;
        }
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            int pos = offset + 1 + i * 5;
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = data[pos] & 0xFF;
            properties[i].toolType = touch ? MotionEvent.TOOL_TYPE_FINGER : MotionEvent.TOOL_TYPE_MOUSE;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = mapX(((data[pos + 1] & 0xFF) << 8) | (data[pos + 2] & 0xFF));
            coords[i].y = mapY(((data[pos + 3] & 0xFF) << 8) | (data[pos + 4] & 0xFF));
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        long now = SystemClock.uptimeMillis();
        int action;
        if (inputId == GENERIC_TOUCH_DOWN) {
            if (!active) {
                downTime = now;
                action = MotionEvent.ACTION_DOWN;
            } else {
                action = MotionEvent.ACTION_POINTER_DOWN | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            }
            active = true;
        } else if (inputId == GENERIC_TOUCH_UP) {
            if (count > 1) {
                action = MotionEvent.ACTION_POINTER_UP | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            } else {
                action = MotionEvent.ACTION_UP;
                active = false;
            }
        } else {
            action = MotionEvent.ACTION_MOVE;
        }
        if (touch) {
            touchActive = active;
        } else {
            mouseActive = active;
        }
        int source = touch ? InputDevice.SOURCE_TOUCHSCREEN : InputDevice.SOURCE_MOUSE;
        inject(MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, source, 0));
    }

    /**
     * The phone's screen is shown centred in the sink's video, filling its height when the screen
     * is narrower than the video (remoteRatio above screenRatio) and its width otherwise. Example:
     * a 1080x2340 screen in 1920x1080 video is 498 wide from x 711, so x 960 maps to 540.
     */
    private float mapX(int x) {
        if (remoteWidth <= 0 || remoteHeight <= 0 || screenWidth <= 0 || screenHeight <= 0) {
            return x;
        }
        float shown = screenRatio < remoteRatio ? remoteHeight * screenRatio : remoteWidth;
        float offset = (remoteWidth - shown) / 2f;
        return clamp((x - offset) * screenWidth / shown, screenWidth);
    }

    private float mapY(int y) {
        if (remoteWidth <= 0 || remoteHeight <= 0 || screenWidth <= 0 || screenHeight <= 0) {
            return y;
        }
        float shown = screenRatio < remoteRatio ? remoteHeight : remoteWidth / screenRatio;
        float offset = (remoteHeight - shown) / 2f;
        return clamp((y - offset) * screenHeight / shown, screenHeight);
    }

    private static float clamp(float value, int size) {
        return Math.max(0f, Math.min(value, size - 1));
    }

    /**
     * Hands the event to the system's input injection (the hidden InputManager.injectInputEvent, which needs
     * android.permission.INJECT_EVENTS), so it reaches the screen that the sink shows, whichever app is in front.
     */
    private void inject(InputEvent event) {
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        try {
            // mode 0: INJECT_INPUT_EVENT_MODE_ASYNC, the server's thread does not wait for the screen
            InputManager.class.getMethod("injectInputEvent", InputEvent.class, int.class)
                    .invoke(inputManager, event, 0);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, LOG.format("inject input failed: " + e));
        }
    }
}
