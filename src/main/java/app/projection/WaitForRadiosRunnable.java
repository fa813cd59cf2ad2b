/*
 * Waits for Wi-Fi and Bluetooth to finish turning on before the Wi-Fi projection fragment opens
 * its scanner. Each run reads both radio states; while either is still turning on, it posts a
 * fresh copy of itself on the projection text view 50 ms later. Any other state ends the wait: the
 * WLAN dialog is dismissed and openScanner runs.
 */
package app.projection;

import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiManager;

import app.cast.bluetooth.BluetoothProfileManager;
import app.net.wifi.WifiConnector;

/**
 * WaitForRadiosRunnable
 */
public final class WaitForRadiosRunnable implements Runnable {
    public final WifiProjectionFragment fragment;

    @Override
    public final void run() {
        int wifiEnabling = WifiConnector.getInstance().wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING ? 1 : 0;

        final BluetoothAdapter adapter = BluetoothProfileManager.getInstance().adapter;
        // A missing Bluetooth adapter counts as off, so it never keeps the poll going.
        int bluetoothTurningOn = (adapter == null ? BluetoothAdapter.STATE_OFF : adapter.getState()) != BluetoothAdapter.STATE_TURNING_ON ? 0 : 1;

        // Poll again until Wi-Fi and Bluetooth have finished turning on
        if (wifiEnabling != 0 || bluetoothTurningOn != 0) {
            fragment.projectionText.postDelayed(new WaitForRadiosRunnable(fragment), 50L);
            return;
        }
        fragment.wlanDialog.dismiss();
        fragment.openScanner();
    }

    public WaitForRadiosRunnable(final WifiProjectionFragment fragment) {
        this.fragment = fragment;
    }
}
