/*
 * Manages the phone's Bluetooth link to the cast device's address. The constructor looks up hidden
 * connect, disconnect and removeBond methods by reflection and asks the adapter for A2DP, headset
 * and HID host proxies, which arrive through onServiceConnected. It also builds the receiver that
 * registerReceiver attaches later. connectDevice starts or checks the bond. BluetoothStateReceiver
 * handles the bond, power and profile events that follow, updating this object's fields and
 * reporting through the weakly held BluetoothCallback.
 */
package app.cast.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.text.TextUtils;

import app.log.AppLog;
import app.log.LogUtil;

import com.huawei.kassistant.KpApplication;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

public class BluetoothProfileManager implements BluetoothProfile.ServiceListener
{
    public static final String TAG;
    /**
     * Created lazily by getInstance under the class lock, so the reflection and proxy requests run
     * on first use.
     */
    public static BluetoothProfileManager INSTANCE;
    /**
     * Target device address, set by connectDevice or setBluetoothAddress; the receiver fills it
     * from the cast device's btMac when it is null.
     */
    public String address;
    public WeakReference<BluetoothCallback> callbackRef;
    public BluetoothA2dp a2dpProxy;
    public BluetoothAdapter adapter;
    /**
     * Bond retries already used. connectDevice resets it to 0, one failed bond raises it to 1, and
     * a bonded event also sets 1, which makes any later bond loss final.
     */
    public int bondRetryCount;
    /**
     * True after connectDevice removed an existing bond to recreate it, so the next BOND_NONE
     * event is expected and leads straight to createBond.
     */
    public boolean bondPending;
    /**
     * Marks an A2DP disconnect the receiver started itself, so the disconnected event that follows
     * is not reported to the callback.
     */
    public boolean closeAudioTriggered;
    /**
     * Reflected hidden methods; each is null when its lookup failed, and invokeProfileMethod then
     * returns false.
     */
    public Method connectA2dpMethod;
    public Method disconnectA2dpMethod;
    public Method disconnectHeadsetMethod;
    public BluetoothDevice device;
    public BluetoothHeadset headsetProxy;
    /**
     * When set by connectDevice, the next A2DP connection is dropped again instead of being
     * reported; notNeedCloseAudio clears it.
     */
    public boolean needCloseAudio;
    /**
     * HID host proxy for profile 4, kept as a plain BluetoothProfile because no typed proxy class
     * is used for it.
     */
    public BluetoothProfile profileProxy;
    public IntentFilter intentFilter;
    public BroadcastReceiver receiver;
    public Method removeBondMethod;
    /**
     * Keeps registerReceiver from registering twice and unregisterReceiver from unregistering a
     * receiver that is not registered.
     */
    public boolean receiverRegistered;
    
    static {
        TAG = BluetoothProfileManager.class.getSimpleName();
    }
    
    public BluetoothProfileManager() {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.connectA2dpMethod = this.reflectMethod("connect", BluetoothA2dp.class).orElse(null);
        this.disconnectA2dpMethod = this.reflectMethod("disconnect", BluetoothA2dp.class).orElse(null);
        this.disconnectHeadsetMethod = this.reflectMethod("disconnect", BluetoothHeadset.class).orElse(null);
        this.removeBondMethod = this.reflectMethod("removeBond", BluetoothDevice.class).orElse(null);
        // 2 = A2DP, 1 = HEADSET, 4 = HID host; a phone without Bluetooth has no adapter
        if (this.adapter != null) {
            this.adapter.getProfileProxy(KpApplication.instance, this, 2);
            this.adapter.getProfileProxy(KpApplication.instance, this, 1);
            this.adapter.getProfileProxy(KpApplication.instance, this, 4);
        }
        this.intentFilter = new IntentFilter();
        this.intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        this.intentFilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        this.intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        this.intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        this.intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        // Registered with intentFilter by registerReceiver.
        this.receiver = new BluetoothStateReceiver(this);
    }
    
    public int getBluetoothState() {
        // Without an adapter the state reads as STATE_OFF instead of failing.
        return this.adapter == null ? BluetoothAdapter.STATE_OFF : this.adapter.getState();
    }

    public void setBluetoothAddress(final String address) {
        this.address = address;
    }

    public void registerCallback(final BluetoothCallback callback) {
        this.callbackRef = new WeakReference<BluetoothCallback>(callback);
    }

    public void notNeedCloseAudio() {
        this.needCloseAudio = false;
    }

    /**
     * Both may be called repeatedly, as the fragment's view is rebuilt.
     */
    public void registerReceiver() {
        if (!this.receiverRegistered) {
            KpApplication.instance.registerReceiver(this.receiver, this.intentFilter);
            this.receiverRegistered = true;
        }
    }

    public void unregisterReceiver() {
        if (this.receiverRegistered) {
            KpApplication.instance.unregisterReceiver(this.receiver);
            this.receiverRegistered = false;
        }
    }

    public static BluetoothProfileManager getInstance() {
        synchronized (BluetoothProfileManager.class) {
            if (BluetoothProfileManager.INSTANCE == null) {
                BluetoothProfileManager.INSTANCE = new BluetoothProfileManager();
            }
            return BluetoothProfileManager.INSTANCE;
        }
    }
    
    @SuppressLint("PrivateApi")
    public final Optional<Method> reflectMethod(final String obj, final Class<?> clazz) {
        try {
            Method method;
            if (TextUtils.equals(obj, "removeBond")) {
                method = clazz.getDeclaredMethod(obj);
            }
            else {
                method = clazz.getDeclaredMethod(obj, BluetoothDevice.class);
            }
            method.setAccessible(true);
            return Optional.of(method);
        }
        catch (NoSuchMethodException ex) {
            AppLog.warn(BluetoothProfileManager.TAG, "reflect method: " + obj + "failed.");
            return Optional.empty();
        }
    }
    
    /**
     * Log label for a profile connection state: 0 disconnected, 1 connecting, 2 connected, 3
     * disconnecting; any other value is unknown.
     */
    public final String stateName(final int n) {
        switch (n) {
            default: {
                return "STATE_UNKNOWN";
            }
            case 3: {
                return "STATE_DISCONNECTING";
            }
            case 2: {
                return "STATE_CONNECTED";
            }
            case 1: {
                return "STATE_CONNECTING";
            }
            case 0: {
                return "STATE_DISCONNECTED";
            }
        }
    }
    
    /**
     * An empty address fails the bond at once. Otherwise the bond and retry state is reset and the
     * device is looked up. An unbonded device gets createBond, and its outcome arrives as a
     * broadcast. A bonded device without a HID host connection has its bond removed so the
     * receiver rebonds it. With HID host connected, the result is reported here directly.
     */
    public void connectDevice(final String address, final BluetoothCallback referent, final boolean needCloseAudio) {
        if (TextUtils.isEmpty(address)) {
            referent.onBondResult(false);
            return;
        }
        this.needCloseAudio = needCloseAudio;
        this.address = address;
        this.callbackRef = new WeakReference<BluetoothCallback>(referent);
        this.bondPending = false;
        this.bondRetryCount = 0;
        this.device = this.adapter.getRemoteDevice(address);
        // 10 = BOND_NONE
        if (this.device.getBondState() == 10) {
            // True only means the bond request started; the receiver reports the outcome later.
            if (this.device.createBond()) {
                return;
            }
            AppLog.warn(BluetoothProfileManager.TAG, "create bond failed");
            referent.onBondResult(false);
        }
        else {
            final int profileConnectionState = this.adapter.getProfileConnectionState(2);
            this.adapter.getProfileConnectionState(1);
            // 4 = HID host; without it the existing bond is dropped and recreated
            if (this.adapter.getProfileConnectionState(4) != 2) {
                this.bondPending = true;
                this.removeBond(this.address);
            }
            else {
                // Example: a bonded device with HID host state 2 and A2DP state 0 gives
                // onBondResult(true), then onA2dpStateChanged(false).
                referent.onBondResult(true);
                if (profileConnectionState == 2) {
                    referent.onA2dpStateChanged(true);
                }
                else {
                    referent.onA2dpStateChanged(false);
                }
            }
        }
    }
    
    /**
     * Calls the reflected method on the given proxy with the current device. Returns false when
     * either is missing, the call throws, or the result is not a Boolean.
     */
    public final boolean invokeProfileMethod(final Method obj, final BluetoothProfile bluetoothProfile) {
        if (obj == null || bluetoothProfile == null) {
            AppLog.warn(BluetoothProfileManager.TAG, "invokeDeviceMethod method=" + obj + " ,profile= " + bluetoothProfile);
            return false;
        }
        try {
            final Object invoke = obj.invoke(bluetoothProfile, this.device);
            if (invoke instanceof Boolean) {
                return (Boolean)invoke;
            }
            return false;
        }
        catch (IllegalAccessException | InvocationTargetException ex) {
            AppLog.warn(BluetoothProfileManager.TAG, "controlProfile  fail, reason reflect invoke failed");
            return false;
        }
    }
    
    public boolean isAdapterEnabled() {
        return this.adapter != null && this.adapter.isEnabled();
    }
    
    /**
     * True only for a non-empty, well-formed address whose device reports bond state 12,
     * BOND_BONDED.
     */
    public boolean isDeviceBonded(final String s) {
        final boolean b = false;
        boolean b2 = false;
        if (!TextUtils.isEmpty(s) && BluetoothAdapter.checkBluetoothAddress(s)) {
            final BluetoothDevice remoteDevice = this.adapter.getRemoteDevice(s);
            b2 = b;
            if (remoteDevice != null) {
                b2 = b;
                if (remoteDevice.getBondState() == 12) {
                    b2 = true;
                }
            }
        }
        return b2;
    }
    
    /**
     * False when no callback was registered or it has been collected; the receiver checks this
     * before each callback call.
     */
    public final boolean isReferenceAvailable() {
        final WeakReference<BluetoothCallback> callbackRef = this.callbackRef;
        return callbackRef != null && callbackRef.get() != null;
    }
    
    @Override
    public void onServiceConnected(final int n, final BluetoothProfile bluetoothProfile) {
        this.profileName(n);
        if (bluetoothProfile instanceof BluetoothA2dp) {
            this.a2dpProxy = (BluetoothA2dp)bluetoothProfile;
        }
        else if (bluetoothProfile instanceof BluetoothHeadset) {
            this.headsetProxy = (BluetoothHeadset)bluetoothProfile;
        }
        else if (n == 4) {
            this.profileProxy = bluetoothProfile;
        }
    }
    
    @Override
    public void onServiceDisconnected(final int n) {
        this.profileName(n);
        if (n == 2) {
            this.a2dpProxy = null;
        }
        else if (n == 1) {
            this.headsetProxy = null;
        }
        else if (n == 4) {
            this.profileProxy = null;
        }
    }
    
    /**
     * Does nothing without the reflected method or with an empty or malformed address; a failing
     * call is only logged.
     */
    public void removeBond(final String s) {
        if (this.removeBondMethod != null && !TextUtils.isEmpty(s) && BluetoothAdapter.checkBluetoothAddress(s)) {
            final BluetoothDevice remoteDevice = this.adapter.getRemoteDevice(s);
            try {
                this.removeBondMethod.invoke(remoteDevice);
            }
            catch (ReflectiveOperationException ex) {
                AppLog.warn(BluetoothProfileManager.TAG, "remove bond failed: ReflectiveOperationException");
            }
        }
    }
    
    /**
     * Log label for a profile id, covering the ids requested in the constructor.
     */
    public final String profileName(final int n) {
        switch (n) {
            default: {
                return LogUtil.concatValue("other profile ", n);
            }
            case 4: {
                return "BluetoothHidHost";
            }
            case 2: {
                return "BluetoothA2dp";
            }
            case 1: {
                return "BluetoothHeadset";
            }
        }
    }
}
