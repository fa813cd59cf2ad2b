/*
 * Holds the state of one Wi-Fi connection attempt, shared by a worker-thread task, a main-thread
 * timeout handler and a connectivity callback. WifiConnectTask sets netId and connecting and posts
 * a timeout. Then either WifiNetworkCallback reports the target SSID and onConnectionSuccess
 * finishes, or handleTimeout re-enables the network up to the retry limit and then cancels. Both
 * finishing paths run under lock, and each ends by re-adding the networks removed before
 * connecting. disconnect later removes the joined network, falling back to the id stored in
 * preferences.
 */
package app.net.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.log.AppLog;
import app.cast.DataWarningClickListener;
import app.cast.WifiCastManager;
import b.d.b.executor.ThreadPoolManager;
import ui.dialog.CustomAlertDialog;

import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.R;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

public class WifiConnector {
    public static final String TAG = "e";

    public static WifiConnector instance;

    public WifiCallback callback;

    /**
     * Set only by onConnectionSuccess, so a timeout that fires afterwards is ignored.
     */
    public volatile boolean connected;

    /**
     * True while an attempt is waiting for the network; onConnectionSuccess acts only when it is
     * set.
     */
    public volatile boolean connecting;

    /**
     * Read by WifiConnectTask before addNetwork, so an attempt cancelled mid-setup is abandoned.
     */
    public volatile boolean cancelled;

    /**
     * Holds -1 after a failed addNetwork. In disconnect, 0 means unset and triggers a lookup of
     * the stored id.
     */
    public int netId;

    public int retryCount;

    public long startTime;

    public DeviceInfo info;

    /**
     * Serialises the timeout handler and the network callback's success path, so they never
     * interleave over the same flags.
     */
    public ReentrantLock lock = new ReentrantLock();

    /**
     * Runs on the main looper, and every message is treated as a connection timeout whatever its
     * what value.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                lock.lock();
                handleTimeout(WifiConnector.this);
            } finally {
                lock.unlock();
            }
        }
    };

    /**
     * 连接前保存的wifi配置
     */
    public List<WifiConfiguration> savedConfigs;

    /**
     * Frequency of the joined network from WifiInfo, in MHz; it decides which warning is shown on
     * success.
     */
    public int frequency;

    public WifiManager wifiManager = (WifiManager) KpApplication.instance.getSystemService(
            Context.WIFI_SERVICE);

    public ThreadPoolExecutor executor = ThreadPoolManager.getInstance().getWorkerPool();

    public ConnectivityManager connectivityManager;

    public WifiConnector() {
        connectivityManager = (ConnectivityManager) KpApplication.instance.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder().addTransportType(
                NetworkCapabilities.TRANSPORT_WIFI).build();
        // Registered once per instance and never unregistered; getInstance keeps it to one. The
        // callbacks run on the main thread, since onConnectionSuccess shows dialogs.
        connectivityManager.registerNetworkCallback(request, new WifiNetworkCallback(this),
                new Handler(Looper.getMainLooper()));
    }

    /**
     * Created lazily, and synchronized so that two first callers cannot build two instances.
     */
    public static synchronized WifiConnector getInstance() {
        if (instance == null) {
            instance = new WifiConnector();
        }
        return instance;
    }

    /**
     * get getCurrentSsid
     *
     * @return getCurrentSsid
     */
    public String getCurrentSsid() {
        // WifiInfo reports the SSID in quotes, so they are stripped for comparison with the
        // unquoted info.ssid. Missing connection info yields "".
        return Optional.ofNullable(wifiManager.getConnectionInfo()).map(WifiInfo::getSSID)
                .orElse("").replaceAll("\"", "");
    }

    public void cancelConnect() {
        AppLog.info(TAG, "cancel connect");
        // Pending timeouts are dropped first, so handleTimeout cannot re-enable the network being
        // removed.
        handler.removeCallbacksAndMessages(null);
        cancelled = true;
        connecting = false;
        wifiManager.disableNetwork(netId);
        wifiManager.removeNetwork(netId);
        restoreSavedNetworks();
    }

    /**
     * Find Wifi Network
     *
     * @return Network object
     */
    public Optional<Network> findWifiNetwork() {
        Network[] networks = connectivityManager.getAllNetworks();
        if (networks == null) {
            return Optional.empty();
        }
        // Returns the first network with Wi-Fi transport, skipping networks whose capabilities are
        // null.
        for (Network network : networks) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) {
                continue;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return Optional.of(network);
            }
        }
        return Optional.empty();
    }

    /**
     * has wifi network
     *
     * @return true is has wifi network
     */
    public boolean hasWifiNetwork() {
        Network[] networks = connectivityManager.getAllNetworks();
        if (networks == null) {
            return false;
        }
        // Uses the same scan as findWifiNetwork but reports only whether a match exists.
        for (Network network : networks) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) {
                continue;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true;
            }
        }
        return false;
    }

    /**
     * wifi is enable
     *
     * @return true is enable
     */
    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * restoreSavedNetworks
     */
    public final void restoreSavedNetworks() {
        if (savedConfigs != null) {
            for (WifiConfiguration foreachConfig : savedConfigs) {
                // Saved SSIDs are quoted while info.ssid is not; the target network was kept, so
                // it is not added again.
                if (info.ssid == null || !("\"" + info.ssid + "\"").equals(foreachConfig.SSID)) {
                    wifiManager.addNetwork(foreachConfig);
                } else {
                    AppLog.info(TAG, "don't restore  KCast SSID");
                }
            }
        }
    }

    /**
     * disconnect the net
     */
    public void disconnect() {
        if (netId == 0) {
            // An id of 0 means this instance never connected, so the id saved by
            // onConnectionSuccess is used instead, with 0 as the default.
            netId = AppLog.getPreferences().getInt("netId", 0);
        }
        AppLog.info(TAG, "disconnect wifi: " + netId);
        wifiManager.disableNetwork(netId);
        wifiManager.removeNetwork(netId);
        restoreSavedNetworks();
    }

    /**
     * wifi可用时，若连接上的是目标ssid则完成连接
     */
    public static void onConnectionSuccess(WifiConnector connector) {
        // onAvailable fires for any Wi-Fi network, so both the pending-attempt flag and the
        // current SSID must match before success is recorded.
        if (!connector.connecting) {
            return;
        }
        if (connector.info == null || !TextUtils.equals(connector.getCurrentSsid(),
                connector.info.ssid)) {
            return;
        }
        connector.connected = true;
        int netId = connector.netId;
        SharedPreferences.Editor editor = AppLog.getPreferences().edit();
        // Saved so that a later disconnect with netId 0 can still remove this network.
        editor.putInt("netId", netId);
        editor.apply();
        connector.frequency = connector.wifiManager.getConnectionInfo().getFrequency();
        AppLog.error(TAG,
                    "wifi connect success and wifi frequency is  " + connector.frequency
                + "  ,cost time = " + (System.currentTimeMillis() - connector.startTime));
        // The password is no longer needed once the network is joined, so its chars are
        // overwritten.
        if (connector.info.password != null) {
            Arrays.fill(connector.info.password, '\0');
        }
        connector.connecting = false;
        // Removing the queued messages cancels the pending timeout for this attempt.
        connector.handler.removeCallbacksAndMessages(null);
        WifiCastManager callback = (WifiCastManager) connector.callback;
        AppLog.info(WifiCastManager.TAG, "KPCast wifi connect successfully");
        callback.dismissDialog();
        int mFrequency = getInstance().frequency;
        // Example: 2437 MHz falls in [2400, 2500) and shows the wifi24g_warning dialog if the
        // activity is alive. 5180 MHz calls showDataWarning directly.
        boolean is24g = mFrequency >= 2400 && mFrequency < 2500;
        if (is24g) {
            if (callback.isActivityAlive()) {
                CustomAlertDialog alertDialog = new CustomAlertDialog(
                        callback.activityRef.get());
                alertDialog.setCancelable(false);
                alertDialog.setMessage(R.string.wifi24g_warning);
                alertDialog.setPositiveButton(R.string.known, new DataWarningClickListener(callback));
                alertDialog.show();
            }
        } else {
            callback.showDataWarning();
        }

        // Restoring comes last and puts back the networks removed by WifiConnectTask, except the
        // target SSID.
        connector.restoreSavedNetworks();
    }

    /**
     * timeout
     */
    public static void handleTimeout(WifiConnector connector) {
        // If a success already ran, or there is no device info, a late timeout does nothing.
        if (connector.info == null || connector.connected) {
            AppLog.info(TAG, "wifi available called, ignored timeout");
        } else {
            connector.connecting = false;
            connector.retryCount++;
            AppLog.error(TAG, "connect wifi timeout：" + connector.retryCount);
            // With retryCount starting at 0, the first and second timeouts re-enable the network
            // for another 8000 ms. The third cancels the attempt, zeroes the password and reports
            // code 2.
            if (connector.retryCount < 3) {
                connector.connecting = true;
                if (connector.wifiManager.enableNetwork(connector.netId, true)) {
                    connector.handler.sendEmptyMessageDelayed(0, 8000L);
                } else {
                    connector.connecting = false;
                    AppLog.error(TAG, "wifi reconnect, enableNetwork failed");
                    ((WifiCastManager) connector.callback).onWifiConnectFailed(3);
                }
            } else {
                AppLog.error(TAG, "wifi connect failed：timeout, cost time =" + (System.currentTimeMillis() - connector.startTime));
                connector.cancelConnect();
                if (connector.info.password != null) {
                    Arrays.fill(connector.info.password, '\0');
                }
                ((WifiCastManager) connector.callback).onWifiConnectFailed(2);
            }
        }
    }
}
