/*
 * Drives a WLAN cast connection from a screen. connectWifi stores the activity, device and
 * callback weakly, then does one of three things: hooks the callback to the heartbeat socket right
 * away, shows the mobile-data warning, or starts the WLAN connector with a loading dialog. The
 * connector reports back into this object; a failure dismisses that dialog on the main thread and
 * tells the callback. stopConnect hands teardown to StopCastTask on the shared worker pool.
 */
package app.cast;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.huawei.kassistant.R;

import java.lang.ref.WeakReference;
import java.util.Optional;
import java.util.concurrent.ThreadPoolExecutor;

import app.log.AppLog;
import app.net.connection.HeartbeatSocket;
import app.net.wifi.DeviceInfo;
import app.net.wifi.WifiCallback;
import app.net.wifi.WifiConnectTask;
import app.net.wifi.WifiConnector;
import b.d.b.executor.ThreadPoolManager;
import ui.dialog.CustomAlertDialog;
import ui.dialog.LoadingDialog;

/**
 * Process-wide coordinator for WLAN casting. It holds the activity, its dialog and callback only
 * weakly, so a finished screen can still be collected.
 */
public class WifiCastManager implements WifiCallback
{
    public static final String TAG;
    /**
     * Created lazily by getInstance under the class lock.
     */
    public static WifiCastManager sInstance;
    public WeakReference<Activity> activityRef;
    /**
     * Set by connectWifi; the agree listener stores its ssid and rawInfo, and the Bluetooth
     * receiver reads its btMac.
     */
    public DeviceInfo deviceInfo;
    public WeakReference<CastCallback> callbackRef;
    public WeakReference<LoadingDialog> dialog;
    /**
     * Shared worker pool that runs the heartbeat hookups and StopCastTask off the caller's thread.
     */
    public ThreadPoolExecutor executor = ThreadPoolManager.getInstance().getWorkerPool();
    
    static {
        TAG = "i";
    }
    
    /**
     * Does nothing once the activity is finishing or collected, or when the dialog was never
     * created or is already hidden.
     */
    public final void dismissDialog() {
        final LoadingDialog loadingDialog = this.dialog == null ? null : this.dialog.get();
        if (this.isActivityAlive() && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    
    public static WifiCastManager getInstance() {
        synchronized (WifiCastManager.class) {
            if (WifiCastManager.sInstance == null) {
                WifiCastManager.sInstance = new WifiCastManager();
            }
            return WifiCastManager.sInstance;
        }
    }
    
    public final boolean isActivityAlive() {
        if (this.activityRef == null) {
            return false;
        }
        final Activity activity = this.activityRef.get();
        return activity != null && !activity.isFinishing();
    }
    
    public void connectWifi(final Activity activity, final DeviceInfo deviceInfo, final CastCallback castCallback) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.deviceInfo = deviceInfo;
        this.callbackRef = new WeakReference<CastCallback>(castCallback);
        // Compared with the target ssid to decide whether the WLAN connector is needed at all.
        final String currentSsid = WifiConnector.getInstance().getCurrentSsid();
        if (TextUtils.equals(currentSsid, this.deviceInfo.ssid)) {
            // already on the device's network: ask about mobile data only once per ssid
            if (TextUtils.equals(currentSsid, AppLog.getString("lastAgreedSsid", ""))) {
                this.executor.execute(new ConnectRetryRunnable(this));
            }
            else {
                this.showDataWarning();
            }
        }
        else {
            // The loading dialog is optional: with a collected or finishing activity the connect
            // still starts, only without it.
            if (this.activityRef != null) {
                final Activity activity2 = this.activityRef.get();
                if (activity2 != null && !activity2.isFinishing()) {
                    final LoadingDialog loadingDialog = new LoadingDialog(activity2, R.string.wlan_connecting);
                    this.dialog = new WeakReference<LoadingDialog>(loadingDialog);
                    loadingDialog.setOnKeyListener(BackKeyListener.INSTANCE);
                    loadingDialog.show();
                }
            }
            final WifiConnector connector = WifiConnector.getInstance();
            // Resets the connector's per-attempt state and makes this manager its callback before
            // any task is queued.
            connector.retryCount = 0;
            connector.connected = false;
            connector.info = deviceInfo;
            connector.callback = this;
            connector.cancelled = false;
            if (connector.isWifiEnabled()) {
                connector.startTime = System.currentTimeMillis();
                AppLog.info(WifiConnector.TAG, "begin to connect wifi");
                connector.executor.execute(new WifiConnectTask(connector));
            }
            else {
                AppLog.warn(WifiConnector.TAG, "wifi connect failed: disabled");
                // With WLAN off the attempt fails at once with reason 1, on the caller's thread,
                // and no task is queued.
                this.onWifiConnectFailed(1);
            }
        }
    }
    
    /**
     * Reports the heartbeat socket's connectionStatus; the Bluetooth receiver handles device
     * events only while this equals 1.
     */
    public int getState() {
        return HeartbeatSocket.getInstance().connectionStatus;
    }
    
    public void onWifiConnectFailed(final int i) {
        AppLog.warn(WifiCastManager.TAG, "KPCast wifi connect fail, and onConnectFailed: " + i);
        // may come from the connect worker: the dialog is dismissed on the main thread
        new Handler(Looper.getMainLooper()).post(this::dismissDialog);
        // A collected callback is skipped quietly; a live one gets onConnectFailed(0) through
        // ConnectFailConsumer.
        Optional.ofNullable(this.callbackRef.get()).ifPresent(ConnectFailConsumer.INSTANCE);
    }
    
    /**
     * The dialog is not cancelable, so the user must pick one of its two buttons; nothing is shown
     * when the activity is gone.
     */
    public final void showDataWarning() {
        if (this.isActivityAlive()) {
            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(this.activityRef.get());
            customAlertDialog.setCancelable(false);
            customAlertDialog.setMessage(R.string.data_warning);
            customAlertDialog.setPositiveButton(R.string.ensure, new DataAgreeClickListener(this));
            customAlertDialog.setNegativeButton(R.string.cancel, DataRejectListener.INSTANCE);
            customAlertDialog.show();
        }
    }
    
    /**
     * Returns at once; StopCastTask sleeps and does socket I/O, so it runs on the worker pool.
     */
    public void stopConnect() {
        this.executor.execute(StopCastTask.INSTANCE);
    }
}
