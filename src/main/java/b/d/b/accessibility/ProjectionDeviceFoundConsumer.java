/*
 * Completes the wireless projection step once the target device appears: it logs the device name,
 * clicks the given node, and then clears wirelessProjectionPending so the application no longer
 * reports a projection as pending.
 */
package b.d.b.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import app.net.wifi.DeviceInfo;

import app.log.AppLog;

import com.huawei.kassistant.KpApplication;

import java.util.function.Consumer;

/**
 * Clicks the node that matches the given projection device, then clears the application's
 * wirelessProjectionPending flag.
 */
public final class ProjectionDeviceFoundConsumer implements Consumer {
    /**
     * Only its deviceName is read here, for the log line.
     */
    public final DeviceInfo device;

    public ProjectionDeviceFoundConsumer(DeviceInfo device) {
        this.device = device;
    }

    @Override
    public final void accept(Object node) {
        AppLog.log(SettingsNavigator.TAG,
            "nearby has found target projection device and device Name: " + device.deviceName);
        ((AccessibilityNodeInfo) node).performAction(AccessibilityNodeInfo.ACTION_CLICK);
        KpApplication.instance.wirelessProjectionPending = false;
    }
}
