/*
 * Stops the current cast on a worker thread. A connected USB accessory takes priority, and then
 * only the USB link is closed. Otherwise, when a WLAN network exists, a ShutDownCastReq is sent on
 * the control socket before the connector disconnects. Every path ends by calling release on the
 * auth control.
 */
package app.cast;

import com.huawei.kassistant.security.HiChainAuthControl;

import app.log.AppLog;
import app.net.connection.ControlSocket;
import app.net.protocol.JsonMessage;
import app.usb.aoa.UsbConnectManager;
import app.net.wifi.WifiConnector;
import app.util.IoUtils;

import org.json.JSONObject;

public final class StopCastTask implements Runnable
{
    public static final StopCastTask INSTANCE;
    
    static {
        INSTANCE = new StopCastTask();
    }
    
    @Override
    public final void run() {
        if (UsbConnectManager.getInstance().accessoryConnected) {
            UsbConnectManager.getInstance().disconnect();
            HiChainAuthControl.getInstance().release();
            AppLog.warn(WifiCastManager.TAG, "usb cast stops connect");
            // The early return leaves any WLAN link untouched while a USB cast is active.
            return;
        }
        if (WifiConnector.getInstance().hasWifiNetwork()) {
            final JSONObject message = JsonMessage.createBody("ShutDownCastReq", null);
            AppLog.warn(WifiCastManager.TAG, "wifi cast stops connect");
            ControlSocket.getInstance().send(message);
            // give the peer time to receive the request before the link goes down
            IoUtils.sleepQuietly(200L);
            WifiConnector.getInstance().disconnect();
        }
        HiChainAuthControl.getInstance().release();
    }
}
