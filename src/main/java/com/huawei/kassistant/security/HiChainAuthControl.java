package com.huawei.kassistant.security;

import android.content.Intent;
import android.text.TextUtils;

import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.ui.activity.PinCodeActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.cast.WifiCastManager;
import app.log.AppLog;
import app.net.connection.ControlSocket;
import app.net.protocol.JsonMessage;
import app.net.wifi.DeviceInfo;
import app.usb.aoa.UsbConnectManager;
import auth.PinAuthSession;
import b.d.b.executor.ThreadPoolManager;
import b.d.b.ui.listener.FinishActivityRunnable;

/**
 * Authentication of the phone to the PC: the app's wrapper over the device-authentication SDK
 * (auth.PinAuthSession). It runs the PIN authentication with the PC on the Wi-Fi control socket
 * (channel 1) or the USB link (channel 2) and keeps the session key that AppLog's cipher uses.
 * The PC opens the exchange; the PIN comes from the QR code on Wi-Fi, or from the user in
 * PinCodeActivity.
 */
public class HiChainAuthControl implements PinAuthSession.Transport, PinAuthSession.Listener {
    public static final String TAG = "HiChainAuthControl";

    /**
     * Created lazily by getInstance and never reset.
     */
    public static HiChainAuthControl instance;

    /**
     * The PIN screen while the user is asked for a PIN
     */
    public static volatile AuthUiCallback uiCallback;

    /**
     * 1: Wi-Fi control socket, 2: USB
     */
    public int channel;

    public volatile PinAuthSession session;

    public volatile byte[] sessionKey;

    /**
     * The 8-byte USB frame header is reused for every send. Locking on it keeps concurrent sends
     * from mixing headers.
     */
    public byte[] usbHeader = new byte[8];

    /**
     * The PIN entry screen
     */
    public interface AuthUiCallback {
        void recordFailedAttempt();
    }

    /**
     * Synchronized, so concurrent first calls still share one instance.
     */
    public static synchronized HiChainAuthControl getInstance() {
        if (instance == null) {
            instance = new HiChainAuthControl();
        }
        return instance;
    }

    /**
     * Starts a fresh authentication on the channel; the PC's first message follows on it.
     */
    public synchronized void setupAuthChannel(int channel) {
        AppLog.info(TAG, "setup auth channel " + channel);
        this.channel = channel;
        // The key is cleared first, so getSessionKey returns null until this run finishes.
        this.sessionKey = null;
        // The new session replaces any old one, so later PC messages go to this run.
        this.session = new PinAuthSession(PinAuthSession.ROLE_CLIENT, this, this);
        if (channel == 1) {
            DeviceInfo deviceInfo = WifiCastManager.getInstance().deviceInfo;
            // Only a non-empty QR PIN is preset. Otherwise no PIN is set here.
            if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.pinCode)) {
                this.session.setPin(deviceInfo.pinCode);
            }
        }
    }

    /**
     * One authentication message from the PC
     */
    public static void receiveData(byte[] data) {
        // The session is read once, so a concurrent reset cannot swap it during the call.
        PinAuthSession authSession = getInstance().session;
        if (authSession == null) {
            AppLog.warn(TAG, "no auth channel, data ignored");
            return;
        }
        authSession.receive(data);
    }

    /**
     * The PIN typed by the user; null ends the PIN entry and the authentication.
     */
    public static void setPinCodeInput(String pinCode, AuthUiCallback callback) {
        // The callback is stored even when the PIN is null.
        uiCallback = callback;
        if (pinCode == null) {
            // Without a session, later PC messages and PINs are logged and ignored.
            getInstance().session = null;
            return;
        }
        retryInputPinCode(pinCode.getBytes(StandardCharsets.UTF_8));
    }

    public static void retryInputPinCode(byte[] pinCode) {
        PinAuthSession authSession = getInstance().session;
        if (authSession == null) {
            AppLog.warn(TAG, "no auth channel, pin ignored");
            return;
        }
        String pin = new String(pinCode, StandardCharsets.UTF_8);
        // the key derivation and the socket write stay off the main thread
        ThreadPoolManager.getInstance().getWorkerPool().execute(new Runnable() {
            @Override
            public void run() {
                // The captured session gets the PIN even if a new one replaced it before this task
                // runs.
                authSession.setPin(pin);
            }
        });
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void clearSessionKey() {
        sessionKey = null;
    }

    /**
     * Ends the authenticated state; the next control connection authenticates again.
     */
    public synchronized void release() {
        sessionKey = null;
        session = null;
        uiCallback = null;
        channel = 0;
        // Undoes the running = false that onFinished sets for channel 1.
        ControlSocket.getInstance().running = true;
    }

    @Override
    public void send(byte[] data) {
        if (channel == 1) {
            ControlSocket controlSocket = ControlSocket.getInstance();
            try {
                synchronized (controlSocket) {
                    // The counter wraps from Integer.MAX_VALUE to 1, so it is never 0 or negative.
                    // The lock keeps the increment and the write together.
                    controlSocket.sequence = controlSocket.sequence == Integer.MAX_VALUE ? 1 : controlSocket.sequence + 1;
                    JsonMessage.writeMessage(controlSocket.output, data, controlSocket.sequence);
                }
            } catch (IOException e) {
                AppLog.error(TAG, "send auth data failed: " + e.getLocalizedMessage());
            }
        } else if (channel == 2) {
            synchronized (usbHeader) {
                // The header holds int 0 at offset 0 and the payload length at offset 4. Example:
                // 52 bytes of data give 0, then 52.
                AppLog.writeInt(0, usbHeader, 0);
                AppLog.writeInt(data.length, usbHeader, 4);
                UsbConnectManager.getInstance().writeToAccessory(usbHeader, 8, data, data.length);
            }
        }
    }

    @Override
    public void onPinRequested() {
        AppLog.info(TAG, "pin code requested");
        if (uiCallback == null) {
            Intent intent = new Intent(KpApplication.instance, PinCodeActivity.class);
            // The application context is not an activity, so starting one from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            KpApplication.instance.startActivity(intent);
        }
    }

    @Override
    public void onFinished(byte[] key) {
        AppLog.info(TAG, "auth success on channel " + channel);
        // The key is stored before the channel loops are switched, so the encrypted traffic that
        // follows finds it.
        sessionKey = key;
        if (channel == 1) {
            // ends ControlSocket.receiveLoop, the encrypted control messages follow
            ControlSocket.getInstance().running = false;
        } else if (channel == 2) {
            // the USB read loop decodes the type 0 messages that follow
            UsbConnectManager.getInstance().awaitingVersion = false;
        }
        AuthUiCallback callback = uiCallback;
        // Cleared so that the next PIN request opens a new screen.
        uiCallback = null;
        // Only a PinCodeActivity is finished, and on its UI thread.
        if (callback instanceof PinCodeActivity) {
            PinCodeActivity activity = (PinCodeActivity) callback;
            activity.runOnUiThread(new FinishActivityRunnable(activity));
        }
    }

    @Override
    public void onFailed(int reason) {
        AppLog.error(TAG, "auth failed: " + reason);
        AuthUiCallback callback = uiCallback;
        // With a PIN screen shown, a failure counts as one attempt. On USB without a screen it is
        // only logged.
        if (callback != null) {
            callback.recordFailedAttempt();
        } else if (channel == 1) {
            // a wrong PIN from the QR code: the attempt ends as a user's stop does
            WifiCastManager.getInstance().stopConnect();
        }
    }
}
