// Stand-in for the phone: its Bluetooth, with the PC's side of a bond and a profile connection.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import app.cast.bluetooth.BluetoothProfileManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's Bluetooth under Robolectric (ShadowBluetoothAdapter and the profile proxies' shadows), with the PC's
 * Bluetooth side as far as a bond and a profile connection need an answer: a bond with the PC's address (the BtMac
 * of its QR text) succeeds, after which the phone connects the PC's HID device and A2DP sink, as a phone does with a
 * newly bonded device; the hidden A2DP connect/disconnect the app calls are answered with the broadcasts the phone
 * sends. The system's "turn Bluetooth on?" dialog that the app may open is answered with {@link #answer}.
 * The shadows are registered with @Config(shadows = {BluetoothStack.Device.class, ...}) (see {@link #SHADOWS}).
 */
public class BluetoothStack {
    public static final Class<?>[] SHADOWS = {Device.class, A2dp.class, HidHost.class};
    /**
     * Dashes become colons, the form getAddress() returns, for example 00-11-22-33-44-55 becomes
     * 00:11:22:33:44:55.
     */
    public static final String PC_ADDRESS = pc.WifiPc.BT_MAC.replace('-', ':');
    private static final int HID_HOST = 4;
    /** Connection state of the PC's HID device (phone side: HID host) and A2DP sink. */
    private static final Map<Integer, Integer> pcProfiles = new HashMap<>();
    /** Whether the PC's Bluetooth is on: off, a bond fails with reason 4 (remote device down). */
    private static boolean pcOn;
    private Activity asking;
    private Intent request;

    /** A phone with Bluetooth on (or off), the PC in reach and not bonded; the app not yet started. */
    public BluetoothStack(boolean on) {
        // The state is static because Robolectric builds the shadows, which have no link to this
        // object. Clearing it here keeps an earlier phone's connections from showing.
        pcProfiles.clear();
        pcOn = true;
        // a new phone starts the app in a new process: no manager of an earlier run is left over
        BluetoothProfileManager.INSTANCE = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(on);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        try {
            // BluetoothHidHost is not in the public SDK, so it is loaded by name. If it is
            // missing, the test setup is broken.
            shadowOf(adapter).setProfileProxy(HID_HOST,
                    (BluetoothProfile) Shadow.newInstanceOf(Class.forName("android.bluetooth.BluetoothHidHost")));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app asks the system to turn Bluetooth on: the system's dialog waits for the user. */
    public boolean opens(Intent intent, Activity from) {
        // Other outside intents return false, so the phone can record them.
        if (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            return false;
        }
        asking = from;
        request = intent;
        return true;
    }

    public boolean asking() {
        return request != null;
    }

    /** The user answers the dialog: allow turns Bluetooth on; the app gets RESULT_OK or RESULT_CANCELED. */
    public void answer(boolean allow) {
        // The adapter is on before STATE_ON is sent. On deny, nothing changes and nothing is sent.
        if (allow) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            power(BluetoothAdapter.STATE_ON);
        }
        // This needs an open dialog from opens(), since receiveResult needs the asking activity
        // and its intent.
        shadowOf(asking).receiveResult(request, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // Clearing these makes asking() false again until the app asks anew.
        asking = null;
        request = null;
    }

    /** The user turns the PC's Bluetooth off or on. */
    public void pc(boolean on) {
        // This affects only later bonds. Existing connections stay.
        pcOn = on;
    }

    /** The user turns Bluetooth off (or on) in the quick settings. */
    public void power(boolean on) {
        // The TURNING_ state is sent while isEnabled still gives the old value, and the final one
        // is sent after.
        power(on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // On turning off, profile states are dropped with no A2DP broadcast. The app learns of it
        // from STATE_OFF.
        if (!on) {
            pcProfiles.clear();
        }
        power(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    /**
     * This only broadcasts and leaves the adapter's enabled flag as it is.
     */
    private static void power(int state) {
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    /** The PC's A2DP sink: connected, connecting ... */
    public static int audio() {
        // With no entry, such as before a bond or after power off, the sink counts as
        // disconnected.
        return pcProfiles.getOrDefault(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /**
     * Only A2DP is announced by broadcast. The HID state is seen only by asking
     * HidHost.getConnectionState. The state is kept per profile, not per device.
     */
    private static void profile(BluetoothDevice device, int profile, int state) {
        pcProfiles.put(profile, state);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(profile, state);
        if (profile == BluetoothProfile.A2DP) {
            broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothProfile.EXTRA_STATE, state));
        }
    }

    /** A device in reach: only the PC answers a bond. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice device;

        @Implementation
        @Override
        protected boolean createBond() {
            // With Bluetooth off or another address, the bond never starts: false, with no
            // broadcast.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled() || !PC_ADDRESS.equals(device.getAddress())) {
                return false;
            }
            // A bond that fails still reports true, as a started bond does, and fails by broadcast
            // alone, with no BOND_BONDING step.
            if (!pcOn) {
                broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE,
                        device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                        .putExtra("android.bluetooth.device.extra.REASON", 4));
                return true;
            }
            // This makes the inherited createBond succeed, and its result is not used. The bond
            // goes straight from none to bonded.
            setCreatedBond(true);
            super.createBond();
            broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE,
                    device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
            // the phone connects the profiles the new device offers
            profile(device, HID_HOST, BluetoothProfile.STATE_CONNECTED);
            profile(device, BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
            return true;
        }

        @Implementation
        @Override
        protected boolean removeBond() {
            // This only acts when the inherited removeBond succeeds. Both profiles drop before
            // BOND_NONE is sent, so its receivers already see A2DP disconnected.
            if (!super.removeBond()) {
                return false;
            }
            profile(device, HID_HOST, BluetoothProfile.STATE_DISCONNECTED);
            profile(device, BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
            broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE,
                    device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
            return true;
        }
    }

    /** The A2DP proxy: connect/disconnect (hidden, called by reflection) reach the PC's sink when bonded. */
    @Implements(BluetoothA2dp.class)
    public static class A2dp extends ShadowBluetoothA2dp {
        @Implementation
        protected boolean connect(BluetoothDevice device) {
            // Any bonded device passes, and since the state is per profile, that marks the PC's
            // sink connected.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                return false;
            }
            profile(device, BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
            return true;
        }

        @Implementation
        protected boolean disconnect(BluetoothDevice device) {
            // This checks the shared sink state, not the given device.
            if (audio() != BluetoothProfile.STATE_CONNECTED) {
                return false;
            }
            profile(device, BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
            return true;
        }

        @Implementation
        @Override
        protected int getConnectionState(BluetoothDevice device) {
            return PC_ADDRESS.equals(device.getAddress()) ? audio() : BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    /** The HID host proxy: the PC's HID device is connected once bonded. */
    @Implements(className = "android.bluetooth.BluetoothHidHost", isInAndroidSdk = false)
    public static class HidHost {
        @Implementation
        protected int getConnectionState(BluetoothDevice device) {
            return PC_ADDRESS.equals(device.getAddress())
                    ? pcProfiles.getOrDefault(HID_HOST, BluetoothProfile.STATE_DISCONNECTED)
                    : BluetoothProfile.STATE_DISCONNECTED;
        }
    }
}
