// Stand-in for the phone: its Wi-Fi radio on top of Robolectric's WifiManager.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;
import java.util.Set;

/**
 * The phone's Wi-Fi radio on top of Robolectric's WifiManager: enabling a saved network joins it (the
 * connection info names its SSID on 5 GHz, ConnectivityManager gets a Wi-Fi network and its callbacks
 * hear onAvailable on the main thread), removing the joined network leaves it (onLost) and closes the sockets
 * bound to it. Register it with {@code @Config(shadows = PhoneWifi.class)}.
 */
@Implements(WifiManager.class)
public class PhoneWifi extends ShadowWifiManager {
    /**
     * -1 while on no network.
     */
    private int joinedId = -1;
    private Network joined;

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        // The saved state changes first, and a join happens only if that succeeded. A refused join
        // still returns the super's answer.
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        // null for an unknown id, which never joins.
        WifiConfiguration config = getWifiConfiguration(netId);
        // only the PC's network is in reach, and it takes only its own password
        if (enabled && attemptConnect && config != null && config.SSID.replace("\"", "").equals(pc.WifiPc.SSID)
                && ("\"" + pc.WifiPc.PASSWORD + "\"").equals(config.preSharedKey)) {
            // The SSID is stored with its quotes, but the connection info gets it bare.
            join(netId, config.SSID.replace("\"", ""));
        }
        return enabled;
    }

    @Implementation
    @Override
    protected boolean removeNetwork(int netId) {
        // Removing any other saved network leaves the connection as it is.
        if (netId == joinedId) {
            leave();
        }
        return super.removeNetwork(netId);
    }

    /**
     * Synchronized so that a join and a leave from different threads do not interleave.
     */
    private synchronized void join(int netId, String ssid) {
        // Rejoining leaves first, so callbacks hear onLost before the new onAvailable.
        if (joined != null) {
            leave();
        }
        // the phone is on one Wi-Fi network at a time
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network other : manager.getAllNetworks()) {
            NetworkCapabilities caps = manager.getNetworkCapabilities(other);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                connectivity().removeNetwork(other);
            }
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setFrequency(5180);
        shadowOf(info).setNetworkId(netId);
        setConnectionInfo(info);
        // The network's id is 1000 plus the saved id, so saved network 3 becomes network 1003.
        Network network = ShadowNetwork.newInstance(1000 + netId);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivity().addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        connectivity().setNetworkCapabilities(network, capabilities);
        joined = network;
        joinedId = netId;
        // Posted, not called: the callbacks run only when the main looper is next run, after
        // enableNetwork has returned.
        for (ConnectivityManager.NetworkCallback callback : connectivity().getNetworkCallbacks()) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onAvailable(network));
        }
    }

    private synchronized void leave() {
        // Only called while joined, so joined is not null here. Robolectric keeps the sockets
        // bound to a Network in the private field read below.
        Network network = joined;
        // the sockets that the app bound to the network go down with it
        for (Socket socket : ReflectionHelpers.<Set<Socket>>getField(shadowOf(network), "boundSockets")) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        setConnectionInfo(ShadowWifiInfo.newInstance());
        connectivity().removeNetwork(network);
        // Cleared before onLost is posted, so a callback already sees no connection.
        joined = null;
        joinedId = -1;
        for (ConnectivityManager.NetworkCallback callback : connectivity().getNetworkCallbacks()) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onLost(network));
        }
    }

    private static ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
    }
}
