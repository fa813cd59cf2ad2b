/*
 * Reacts to USB connection-state broadcasts. A change to connected stores the session listener and
 * UsbManager in the connection manager singleton and starts its connect thread; a change to
 * disconnected tears the session down. Repeated reports of the same state are ignored.
 */
package app.usb.aoa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import app.log.AppLog;
import app.log.LogUtil;

public class UsbStateReceiver extends BroadcastReceiver {
    public static final String TAG = UsbStateReceiver.class.getSimpleName();
    /**
     * Starts false, so an initial disconnected broadcast does nothing; only a change of value
     * acts.
     */
    public boolean connected;
    public CastSession listener;

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        AppLog.info(TAG, LogUtil.newBuilder("UsbStatusBroadcastReceiver  receiver action=").append(intent.getAction()).toString());
        if (TextUtils.equals("android.hardware.usb.action.USB_STATE", intent.getAction())) {
            boolean booleanExtra = intent.getBooleanExtra("connected", false);
            if (booleanExtra == this.connected) {
                return;
            }
            this.connected = booleanExtra;
            if (booleanExtra) {
                // Each connect refreshes the listener and UsbManager, but a connect thread starts
                // only if none is already set.
                UsbConnectManager connectManager = UsbConnectManager.getInstance();
                CastSession castSession = this.listener;
                AppLog.info("UsbConnectManager", "usb connect manager init");
                connectManager.connectListener = castSession;
                connectManager.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (connectManager.connectThread == null) {
                    UsbConnectManager.AoaConnectThread aoaConnectThread = connectManager.new AoaConnectThread();
                    connectManager.connectThread = aoaConnectThread;
                    aoaConnectThread.start();
                    return;
                }
                return;
            }
            // A detach stops any polling connect thread and tears down an open session.
            UsbConnectManager.getInstance().disconnect();
            return;
        }
        AppLog.info(TAG, "unhandled action");
    }

    public UsbStateReceiver(CastSession castSession) {
        this.listener = castSession;
    }
}
