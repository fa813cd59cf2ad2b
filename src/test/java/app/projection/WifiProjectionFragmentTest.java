package app.projection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.huawei.kassistant.R;

import host.Phone;
import host.PhoneWifi;
import host.WifiPcHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.cast.WifiCastManager;
import app.net.connection.HeartbeatSocket;
import app.net.wifi.WifiConnector;
import pc.WifiPc;

/**
 * Wi-Fi projection to a PC joined by scanning its QR code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneWifi.class)
public class WifiProjectionFragmentTest {
    private WifiPc pc;

    @After
    public void tearDown() {
        WifiPcHost.end(pc);
    }

    @Test
    public void scanJoinsThePcAndShowsItsName() throws Exception {
        pc = new WifiPc("MY-PC", "123456");
        Phone phone = WifiPcHost.connect(pc);
        TextView device = (TextView) phone.find("projection_device");
        assertEquals(View.VISIBLE, device.getVisibility());
        assertEquals("Connected to MY-PC", device.getText().toString());
        // The phone is on the PC's own network, not only showing its name.
        assertEquals("PC-Projection", WifiConnector.getInstance().getCurrentSsid());
    }

    @Test
    public void finishTellsThePcAndReturnsToIdle() throws Exception {
        pc = new WifiPc("MY-PC", "123456");
        Phone phone = WifiPcHost.connect(pc);
        // While connected, the start button ends the projection, and asks first.
        phone.click("projection_start");
        assertTrue(WifiPcHost.showing(phone, R.string.ensure_finish_projection));
        phone.click("dialog_positive");
        assertNotNull(pc.await("ShutDownCastReq", 3000));
        WifiPcHost.await(phone, () -> phone.find("projection_device").getVisibility() == View.GONE, 5000);
        assertEquals(View.VISIBLE, phone.find("scan_code").getVisibility());
        assertFalse(pc.projecting());
        // the PC's network is left and forgotten
        assertEquals("", WifiConnector.getInstance().getCurrentSsid().replace("<unknown ssid>", ""));
        // No saved network keeps the PC's SSID, so the phone will not rejoin it by itself.
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            assertFalse(config.SSID.contains(WifiPc.SSID));
        }
    }

    @Test
    public void pcStopEndsTheCast() throws Exception {
        pc = new WifiPc("MY-PC", "123456");
        Phone phone = WifiPcHost.connect(pc);
        pc.shutDown();
        WifiPcHost.await(phone, () -> phone.find("projection_device").getVisibility() == View.GONE, 5000);
        // -1 is the state the cast manager is left in once the cast is over, as in the heartbeat
        // test below.
        assertEquals(-1, WifiCastManager.getInstance().getState());
    }

    @Test
    public void lostPcIsRetriedWithoutNestingAndAForgottenOneEndsTheCast() throws Exception {
        pc = new WifiPc("MY-PC", "123456");
        Phone phone = WifiPcHost.connect(pc);
        // the PC program goes away while the phone stays on its network: the heartbeat retries each second
        pc.close();
        // 1.5 s covers at least one retry at the one-second spacing.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            phone.settle();
            // At most one HeartbeatSocket.connect frame per stack: a retry started from inside a
            // connect would show two.
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                assertTrue(Arrays.stream(stack).filter(frame -> frame.getMethodName().equals("connect")
                        && frame.getClassName().equals(HeartbeatSocket.class.getName())).count() <= 1);
            }
            Thread.sleep(100);
        }
        // with no PC known any more the next retry ends them, and the cast is over
        WifiCastManager.getInstance().deviceInfo = null;
        WifiPcHost.await(phone, () -> WifiCastManager.getInstance().getState() == -1, 3000);
    }

    @Test
    public void badQrTextIsRefused() throws Exception {
        pc = new WifiPc("MY-PC", "123456");
        Phone phone = WifiPcHost.openScanner(pc);
        // a QR code of something else, and the PC's code with a 6-letter password
        WifiPcHost.scan(phone, "https://example.org/");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.parse_qrcode_failed),
                ShadowToast.getTextOfLatestToast());
        // Cleared so the second check cannot pass on the first toast.
        ShadowToast.reset();
        phone.click("projection_start").click("dialog_positive");
        WifiPcHost.scan(phone, pc.qrText().replace(WifiPc.PASSWORD, "pc2pho"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.parse_qrcode_failed),
                ShadowToast.getTextOfLatestToast());
        // No heartbeat: neither refused code ever got the phone to the PC.
        assertEquals(0, pc.heartbeats());
    }

    @Test
    public void oldPcGetsTheUpdateWarning() throws Exception {
        pc = new WifiPc("MY-PC", "123456");
        // The PC reports version 12, which the app answers with the update warning.
        pc.version(12);
        Phone phone = WifiPcHost.openScanner(pc);
        WifiPcHost.scan(phone, pc.qrText());
        WifiPcHost.await(phone, () -> WifiPcHost.showing(phone, R.string.data_warning), 3000);
        phone.click("dialog_positive");
        WifiPcHost.await(phone, () -> WifiPcHost.showing(phone, R.string.update_warning), 5000);
        // After the warning the phone leaves the PC's network, and no settings screen is left
        // open.
        WifiPcHost.await(phone, () -> !WifiConnector.getInstance().hasWifiNetwork(), 3000);
        assertFalse(phone.settings.showing());
    }

    @Test
    public void wrongPinFailsAuthentication() throws Exception {
        pc = new WifiPc("MY-PC", "123456");
        Phone phone = WifiPcHost.openScanner(pc);
        // a QR code the PC showed before it changed its PIN
        WifiPcHost.scan(phone, pc.qrText().replace("PinCode:123456", "PinCode:654321"));
        WifiPcHost.await(phone, () -> WifiPcHost.showing(phone, R.string.data_warning), 3000);
        phone.click("dialog_positive");
        // 8 s allows for joining the network and the failed authentication exchange.
        WifiPcHost.await(phone, () -> pc.authFailures() > 0, 8000);
        // the attempt ends: the PC's network is left and the screen is idle again
        WifiPcHost.await(phone, () -> phone.find("projection_device").getVisibility() == View.GONE, 5000);
        assertEquals(View.VISIBLE, phone.find("scan_code").getVisibility());
        assertFalse(WifiConnector.getInstance().hasWifiNetwork());
        assertFalse(pc.authenticated());
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }
}
