/*
 * Runs one connection attempt for the connector's parsed device info. It snapshots the saved
 * networks and removes each one except the target SSID, then builds a WPA-PSK configuration for
 * the target and applies static IP settings through reflection. Finally it adds and enables the
 * network. Success schedules the connector's 8-second timeout message; if adding or enabling
 * fails, connecting is cleared and code 3 goes to the cast manager. All state it writes lives on
 * the connector, where cancelConnect and the network callback read it.
 */
package app.net.wifi;

import android.net.LinkAddress;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import app.log.AppLog;
import app.cast.WifiCastManager;
import app.util.RandomSource;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Random;

public final class WifiConnectTask implements Runnable {
    public final WifiConnector connector;

    public WifiConnectTask(WifiConnector connector) {
        this.connector = connector;
    }

    @Override
    public final void run() {
        WifiConnector connector = this.connector;
        // The snapshot is what restoreSavedNetworks re-adds later, so it must be taken before
        // anything is removed.
        connector.savedConfigs = connector.wifiManager.getConfiguredNetworks();
        for (WifiConfiguration foreachConfig : connector.savedConfigs) {
            // Saved SSIDs carry surrounding quotes, so the target is compared in quoted form. A
            // null ssid removes every saved network.
            if (connector.info.ssid == null || !("\"" + connector.info.ssid + "\"").equals(foreachConfig.SSID)) {
                connector.wifiManager.disableNetwork(foreachConfig.networkId);
                connector.wifiManager.removeNetwork(foreachConfig.networkId);
            } else {
                AppLog.info(WifiConnector.TAG, "don't disable KCast ssid");
            }
        }

        WifiManager wifiManager = connector.wifiManager;
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = "\"" + this.connector.info.ssid + "\"";
        // The password is copied into a quoted string for the PSK, which leaves the char array
        // free to be zeroed later by the connector.
        config.preSharedKey = new StringBuilder().append("\"").append(String.valueOf(this.connector.info.password.clone())).append("\"").toString();
        config.hiddenSSID = true;

        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.status = WifiConfiguration.Status.ENABLED;

        String ip = this.connector.info.ip;
        // Example: device ip "a.b.c.d" gives the prefix "a.b.c.", and nextInt(252)+2 picks a last
        // octet from 2 to 253, so it never equals the .1 gateway set below.
        StringBuilder builder = new StringBuilder().append(ip.substring(0, ip.lastIndexOf(".") + 1));
        SecureRandom random = RandomSource.INSTANCE.getSecureRandom();
        String staticIp = builder.append((random == null ? new Random().nextInt(252) : random.nextInt(252)) + 2).toString();
        // Switch the configuration to a static ip in the device's subnet through hidden WifiConfiguration APIs
        try {
            Method method = config.getClass().getMethod("getIpAssignment");
            // The IpAssignment enum type is taken from the class of the current value, so STATIC
            // can be looked up by name without a compile-time reference.
            Class<?> getIpAssignmentReturnType = method.invoke(config).getClass();

            Method method2 = config.getClass().getMethod("getStaticIpConfiguration");
            Object staticIpConfig = method2.invoke(config);

            method = config.getClass().getMethod("setIpAssignment", getIpAssignmentReturnType);
            method.invoke(config, Enum.valueOf((Class<Enum>) getIpAssignmentReturnType, "STATIC"));
            if (staticIpConfig == null) {
                staticIpConfig = Class.forName("android.net.StaticIpConfiguration").newInstance();
            }
            Constructor<?> constructor = LinkAddress.class.getConstructor(InetAddress.class, int.class);
            // Prefix length 24 treats the first three octets as the subnet, matching the prefix
            // copied from the device ip.
            Object linkAddress = constructor.newInstance(InetAddress.getByName(staticIp), 24);
            if (linkAddress instanceof LinkAddress) {
                Field field = staticIpConfig.getClass().getField("ipAddress");
                field.set(staticIpConfig, linkAddress);
            }
            String deviceIp = connector.info.ip;
            String gatewayIp =  deviceIp.substring(0, deviceIp.lastIndexOf(".") + 1) + "1";
            Field mField = staticIpConfig.getClass().getField("gateway");
            mField.set(staticIpConfig, InetAddress.getByName(gatewayIp));

            method = config.getClass().getMethod("setStaticIpConfiguration", staticIpConfig.getClass());
            method.invoke(config, staticIpConfig);

            if (wifiManager.updateNetwork(config) != -1) {
                wifiManager.reassociate();
            }
        } catch (IOException | ReflectiveOperationException e) {
            // Failures here are only logged, and the configuration is still added below with
            // whatever IP settings were applied.
            AppLog.error(WifiConnector.TAG, "setStaticIPConfig exception " + e.getLocalizedMessage());
        }

        // Checked after the slow setup, so a cancelConnect during it stops the attempt before
        // addNetwork.
        if (connector.cancelled) {
            AppLog.info(WifiConnector.TAG, "wifi connect cancelled");
            return;
        }
        // addNetwork returns -1 on failure. Otherwise the id is kept so that cancel, disconnect
        // and retries can target it.
        connector.netId = wifiManager.addNetwork(config);
        if (connector.netId == -1) {
            connector.connecting = false;
            AppLog.error(WifiConnector.TAG, "wifi connect failed: addNetwork");
            ((WifiCastManager) connector.callback).onWifiConnectFailed(3);
        } else {
            connector.connecting = true;
            if (connector.wifiManager.enableNetwork(connector.netId, true)) {
                // Message 0 fires after 8000 ms and becomes handleTimeout unless
                // onConnectionSuccess removes it first.
                connector.handler.sendEmptyMessageDelayed(0, 8000L);
            } else {
                connector.connecting = false;
                AppLog.error(WifiConnector.TAG, "wifi connect failed: enableNetwork");
                ((WifiCastManager) connector.callback).onWifiConnectFailed(3);
            }
        }
    }
}
