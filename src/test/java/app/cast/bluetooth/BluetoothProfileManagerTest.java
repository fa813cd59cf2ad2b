package app.cast.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.widget.Switch;

import com.huawei.kassistant.R;
import com.huawei.kassistant.ui.activity.QrCodeScanActivity;

import host.BluetoothStack;
import host.Phone;
import host.PhoneWifi;
import host.StatusBar;
import host.WifiPcHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import app.cast.WifiCastManager;
import pc.WifiPc;
import ui.notification.NotificationHelperTest;

/**
 * Bluetooth audio to the PC during a Wi-Fi projection. Each test builds a fresh phone, and the PC
 * in pc is ended after every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneWifi.class)
public class BluetoothProfileManagerTest {
    private WifiPc pc;

    @After
    public void tearDown() {
        WifiPcHost.end(pc);
    }

    /** A Wi-Fi projection to the PC, started from the main screen and brought up by the phone's own projection. */
    private Phone projecting(Phone phone) throws Exception {
        pc = new WifiPc("MY-PC", "123456");
        WifiPcHost.beside(phone, pc);
        WifiPcHost.readyForProjection(phone);
        phone.launch().waitFor(3000).click("agree_agreement");
        phone.click("projection_start").click("dialog_positive").answerPermissions(true);
        WifiPcHost.scan(phone, pc.qrText());
        // The data warning must be confirmed before the phone goes on to the PC, so the test waits
        // up to 3 s for it.
        WifiPcHost.await(phone, () -> WifiPcHost.showing(phone, R.string.data_warning), 3000).click("dialog_positive");
        WifiPcHost.await(phone, () -> WifiCastManager.getInstance().getState() == 1, 5000);
        // Backs out of every settings screen still on top, so later finds hit the app's own views.
        while (phone.settings.showing()) {
            phone.back();
        }
        return phone;
    }

    /**
     * Reads the text from the app's resources, so the toast checks follow the strings the app
     * shows.
     */
    private static String toast(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void bondsWithThePcAndSwitchesItsAudio() throws Exception {
        Phone phone = projecting(new Phone());
        // The PC's device is looked up by the fixed address the Bluetooth stack gives it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BluetoothStack.PC_ADDRESS);
        WifiPcHost.await(phone, () -> device.getBondState() == BluetoothDevice.BOND_BONDED, 3000);
        // the audio that connects with the bond is cut: the PC's sound stays on the phone until the user asks
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, BluetoothStack.audio());
        Switch audio = (Switch) phone.find("pc_audio_switcher");
        // A clickable switch is how the screen signals the bond; compare the failed-bond test,
        // where it stays unclickable.
        assertTrue(audio.isClickable());

        phone.click("pc_audio_switcher");
        assertEquals(BluetoothProfile.STATE_CONNECTED, BluetoothStack.audio());
        assertEquals(toast(R.string.bt_a2dp_connect_success), ShadowToast.getTextOfLatestToast());
        assertTrue(audio.isChecked());

        // A second click on the same switch reverses the first: audio, toast and check mark all go
        // back.
        phone.click("pc_audio_switcher");
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, BluetoothStack.audio());
        assertEquals(toast(R.string.bt_a2dp_disconnect_success), ShadowToast.getTextOfLatestToast());
        assertFalse(audio.isChecked());
    }

    @Test
    public void connectFailedNotificationReconnects() throws Exception {
        Phone phone = new Phone();
        // The PC's Bluetooth is off before the projection starts, so every bond attempt fails.
        phone.bluetooth.pc(false);
        projecting(phone);
        // the bond is tried twice, then the user is asked to turn on the PC's Bluetooth
        WifiPcHost.await(phone, () -> StatusBar.notifications().length == 1, 3000);
        assertEquals("Bluetooth connection failed", NotificationHelperTest.shown(R.id.notification_tile));
        assertEquals("Tap to connect the PC audio again", NotificationHelperTest.shown(R.id.notification_content));
        assertEquals(toast(R.string.bluetooth_turn_on_pc), ShadowToast.getTextOfLatestToast());
        assertFalse(((Switch) phone.find("pc_audio_switcher")).isClickable());

        // With the PC's Bluetooth back on, tapping the notification is enough: the bond, the
        // cleared notification and the enabled switch are checked straight after it.
        phone.bluetooth.pc(true);
        StatusBar.tapLatest(phone);
        assertEquals(BluetoothDevice.BOND_BONDED,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BluetoothStack.PC_ADDRESS).getBondState());
        assertEquals(0, StatusBar.notifications().length);
        assertTrue(((Switch) phone.find("pc_audio_switcher")).isClickable());
    }

    @Test
    public void bluetoothOffOrMissing() {
        // off, and the user will not turn it on: the app says so and scans all the same
        Phone phone = new Phone();
        // Bluetooth is off on the phone itself, so starting a projection makes the app ask to turn
        // it on.
        phone.bluetooth.power(false);
        WifiPcHost.readyForProjection(phone);
        phone.launch().waitFor(3000).click("agree_agreement");
        phone.click("projection_start").click("dialog_positive").answerPermissions(true);
        assertTrue(phone.bluetooth.asking());
        phone.bluetooth.answer(false);
        // Lets the refusal's toast and the switch to the QR scanner reach the screen.
        phone.settle();
        assertEquals(toast(R.string.bt_not_open), ShadowToast.getTextOfLatestToast());
        assertEquals(QrCodeScanActivity.class, phone.current().getClass());

        // a phone without Bluetooth: the projection screen opens with the audio switch off
        Phone none = new Phone();
        // Set before the launch, so the screen opens on a phone that reports no Bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        none.launch().waitFor(3000);
        assertFalse(((Switch) none.find("pc_audio_switcher")).isClickable());
        none.click("projection_start");
        assertTrue(WifiPcHost.showing(none, R.string.maybe_unsupported_phone_notice));
    }
}
