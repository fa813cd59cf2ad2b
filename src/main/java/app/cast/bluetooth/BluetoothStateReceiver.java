/*
 * Handles the Bluetooth broadcasts registered by BluetoothProfileManager and turns them into
 * BluetoothCallback calls and bond retries. Adapter power changes are handled first, and only when
 * the cast device has a Bluetooth address. Every later step runs only while the cast heartbeat
 * status is 1 and the event's device matches the manager's address. It then dispatches on the
 * action to the bond, adapter connection, A2DP and headset handlers, reading and writing the
 * manager's flags.
 */
package app.cast.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.log.AppLog;
import app.cast.WifiCastManager;
import app.net.wifi.DeviceInfo;

import com.huawei.kassistant.R;

public class BluetoothStateReceiver extends BroadcastReceiver
{
    public final BluetoothProfileManager manager;
    
    public BluetoothStateReceiver(final BluetoothProfileManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A missing intent or action is logged and ignored.
        if (intent != null && intent.getAction() != null) {
            final boolean equals = TextUtils.equals(intent.getAction(), "android.bluetooth.adapter.action.STATE_CHANGED");
            if (equals) {
                // Power events matter only for a cast device that has a Bluetooth MAC.
                final DeviceInfo deviceInfo = WifiCastManager.getInstance().deviceInfo;
                if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.btMac)) {
                    final int intExtra = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothAdapter.STATE_OFF);
                    String s2;
                    switch (intExtra) {
                        case BluetoothAdapter.STATE_OFF: {
                            s2 = "STATE_OFF";
                            break;
                        }
                        case BluetoothAdapter.STATE_TURNING_ON: {
                            s2 = "STATE_TURNING_ON";
                            break;
                        }
                        case BluetoothAdapter.STATE_ON: {
                            s2 = "STATE_ON";
                            break;
                        }
                        case BluetoothAdapter.STATE_TURNING_OFF: {
                            s2 = "STATE_TURNING_OFF";
                            break;
                        }
                        default: {
                            s2 = "STATE_UNKNOWN";
                            break;
                        }
                    }
                    AppLog.info(BluetoothProfileManager.TAG, "bluetooth state: " + s2);
                    // On: the callback is told power is on. Turning off: the bond to the address
                    // is removed. Off: the callback is told power is off. Turning on is only
                    // logged.
                    if (intExtra == BluetoothAdapter.STATE_ON) {
                        if (this.manager.isReferenceAvailable()) {
                            this.manager.callbackRef.get().onPowerChanged(true);
                        }
                    }
                    else if (intExtra != BluetoothAdapter.STATE_OFF) {
                        if (intExtra == BluetoothAdapter.STATE_TURNING_OFF) {
                            this.manager.removeBond(this.manager.address);
                        }
                    }
                    else if (this.manager.isReferenceAvailable()) {
                        this.manager.callbackRef.get().onPowerChanged(false);
                    }
                }
            }
            // Reached for every action, the power event included, which then goes through the
            // device checks below as well.
            if (WifiCastManager.getInstance().getState() != 1) {
                return;
            }
            final BluetoothDevice bluetoothDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // Falls back to the cast device's btMac when connectDevice or setBluetoothAddress
            // never set an address.
            if (this.manager.address == null) {
                this.manager.address = WifiCastManager.getInstance().deviceInfo.btMac;
            }
            // Events for other devices, or with no device, are logged and dropped.
            if (bluetoothDevice == null || !TextUtils.equals(bluetoothDevice.getAddress(), this.manager.address)) {
                AppLog.warn(BluetoothProfileManager.TAG, "device  or mBtAddress is null");
            }
            else {
                final String action = intent.getAction();
                if (TextUtils.equals(action, "android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                    // A missing extra reads as -1, which matches neither branch and is ignored.
                    final int intExtra2 = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
                    // Bonded: ends any pending rebond and sets the retry count to 1, so a later
                    // bond loss is reported as a failure with no retry.
                    if (intExtra2 == BluetoothDevice.BOND_BONDED) {
                        this.manager.bondPending = false;
                        this.manager.bondRetryCount = 1;
                        if (this.manager.isReferenceAvailable()) {
                            this.manager.callbackRef.get().onBondResult(true);
                        }
                    }
                    else if (intExtra2 == BluetoothDevice.BOND_NONE) {
                        final int intExtra3 = intent.getIntExtra("android.bluetooth.device.extra.REASON", -1);
                        AppLog.info(BluetoothProfileManager.TAG, "bond state: BOND_NONE and reason = " + intExtra3);
                        // Worked example after connectDevice, with count 0 and reason 2: the count
                        // becomes 1 and createBond runs again; a second BOND_NONE then reports
                        // false.
                        if (!this.manager.bondPending) {
                            // give up after one retry, or at once for reason 1
                            if (intExtra3 == 1 || this.manager.bondRetryCount >= 1) {
                                // Reason 4 also shows the bluetooth_turn_on_pc toast before the
                                // failure is reported.
                                if (intExtra3 == 4) {
                                    AppLog.showToast(R.string.bluetooth_turn_on_pc);
                                }
                                if (this.manager.isReferenceAvailable()) {
                                    this.manager.callbackRef.get().onBondResult(false);
                                }
                                return;
                            }
                            this.manager.bondRetryCount = this.manager.bondRetryCount + 1;
                            AppLog.warn(BluetoothProfileManager.TAG, "create bond failed, retry ...");
                        }
                        else {
                            // This is the BOND_NONE expected after connectDevice removed the bond:
                            // the flag is cleared and the device bonds again without using a
                            // retry.
                            this.manager.bondPending = false;
                        }
                        // Shared by the retry path and the rebond path.
                        this.manager.device.createBond();
                    }
                }
                else if (TextUtils.equals(action, "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED")) {
                    // Only the connected and disconnected adapter states reach the callback;
                    // connecting and disconnecting are ignored.
                    final int intExtra4 = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", -1);
                    if (intExtra4 == BluetoothAdapter.STATE_CONNECTED) {
                        if (!this.manager.isReferenceAvailable()) {
                            return;
                        }
                        this.manager.callbackRef.get().onConnectionChanged(true);
                    }
                    else if (intExtra4 == BluetoothAdapter.STATE_DISCONNECTED) {
                        if (!this.manager.isReferenceAvailable()) {
                            return;
                        }
                        this.manager.callbackRef.get().onConnectionChanged(false);
                    }
                }
                else if (TextUtils.equals(action, "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {
                    // A missing extra reads as -1, is logged as STATE_UNKNOWN and is otherwise
                    // ignored.
                    final int intExtra5 = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                    final String stateName = this.manager.stateName(intExtra5);
                    AppLog.info(BluetoothProfileManager.TAG, "a2dp connection state changed:" + stateName);
                    if (intExtra5 == BluetoothProfile.STATE_CONNECTED) {
                        // When the caller asked to close audio, the new A2DP link and any headset
                        // link are dropped through reflection instead of being reported, and
                        // closeAudioTriggered marks the coming disconnect as self-caused.
                        if (this.manager.needCloseAudio) {
                            this.manager.needCloseAudio = false;
                            AppLog.info(BluetoothProfileManager.TAG, "handleA2dpConnectionStateChanged: connected, mNeedCloseAudio = true");
                            this.manager.closeAudioTriggered = true;
                            // Return values are ignored; a missing method or proxy only makes the
                            // call return false.
                            this.manager.invokeProfileMethod(this.manager.disconnectA2dpMethod, this.manager.a2dpProxy);
                            this.manager.invokeProfileMethod(this.manager.disconnectHeadsetMethod, this.manager.headsetProxy);
                        }
                        else if (this.manager.isReferenceAvailable()) {
                            this.manager.callbackRef.get().onA2dpStateChanged(true);
                        }
                    }
                    else if (intExtra5 == BluetoothProfile.STATE_DISCONNECTED) {
                        // While needCloseAudio is still set, the disconnect is only logged.
                        if (this.manager.needCloseAudio) {
                            AppLog.info(BluetoothProfileManager.TAG, "handleA2dpConnectionStateChanged: disconnected, mNeedCloseAudio = true");
                        }
                        else if (this.manager.closeAudioTriggered) {
                            AppLog.info(BluetoothProfileManager.TAG, "handleA2dpConnectionStateChanged: disconnected, mCloseAudioTriggered = true");
                            this.manager.closeAudioTriggered = false;
                        }
                        else if (this.manager.isReferenceAvailable()) {
                            this.manager.callbackRef.get().onA2dpStateChanged(false);
                        }
                        else {
                            AppLog.info(BluetoothProfileManager.TAG, "handleA2dpConnectionStateChanged: disconnected, isReferenceAvailable = false");
                        }
                    }
                }
                else if (TextUtils.equals(action, "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
                    final int intExtra6 = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                    final String stateName2 = this.manager.stateName(intExtra6);
                    AppLog.info(BluetoothProfileManager.TAG, "headset connection state changed:" + stateName2);
                    // A connected headset profile is always dropped again, whatever needCloseAudio
                    // says.
                    if (intExtra6 == BluetoothProfile.STATE_CONNECTED) {
                        this.manager.invokeProfileMethod(this.manager.disconnectHeadsetMethod, this.manager.headsetProxy);
                    }
                }
                else {
                    AppLog.info(BluetoothProfileManager.TAG, "handleBluetoothAction unknown action：" + action);
                }
            }
        }
        else {
            AppLog.warn(BluetoothProfileManager.TAG, "empty intent or action");
        }
    }
}
