package torrinia.session;

import android.util.Log;

import app.log2.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The devices the sessions are connected to, by device id. Callers lock the manager itself while
 * they read or change the map.
 */
public class DeviceManager {
    public static final Logger LOG = Logger.getInstance();
    public final Map<String, DeviceInfo> devices = new HashMap<>();

    /**
     * Locks the manager, as callers do. A null device or id is logged and ignored, and an unknown
     * id changes nothing.
     */
    public synchronized void removeDevice(DeviceInfo device) {
        if (device == null || device.deviceId == null) {
            Log.e("TorriNia-DeviceManager", LOG.format("device is null!!"));
            return;
        }
        this.devices.remove(device.deviceId);
    }
}
