package com.huawei.kassistant.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.huawei.kassistant.customize.dialog.ActivityDialog;
import com.huawei.kassistant.ui.activity.MainActivity;

import host.Phone;

import host.PhoneWifi;
import host.WifiPcHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.view.View;
import android.widget.TextView;

import app.cast.WifiCastManager;
import pc.WifiPc;

import java.util.Arrays;

/**
 * Tests of the app's accessibility service as it drives the system Settings screens; Wi-Fi runs
 * through the PhoneWifi shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneWifi.class)
public class TouchServiceTest {
    /**
     * Set only by the test that uses a PC; tearDown passes it whether or not it was set.
     */
    private WifiPc pc;

    @After
    public void tearDown() {
        WifiPcHost.end(pc);
    }

    private static Phone mainScreen() {
        return new Phone().launch().waitFor(3000).click("agree_agreement");
    }

    @Test
    public void backgroundRunningFlowReturnsToTheAppWithOpenSuccess() {
        Phone phone = mainScreen();
        // Turning the service on for the first time raises the ActivityDialog about background
        // running.
        phone.settings.enableService();
        phone.settle();
        assertEquals(ActivityDialog.class, phone.current().getClass());

        phone.click("dialog_positive");
        // After the confirmation the service does the walk on its own and leaves Settings when it
        // is done.
        assertFalse(phone.settings.showing());
        // Settings -> 应用 -> 应用启动管理, down the list to the app, its switch off, all three allowed, confirmed
        assertEquals(Arrays.asList("click 应用", "click 应用启动管理", "滚动 启动管理 ↓"),
                phone.settings.actions.subList(0, 3));
        assertEquals("click 确定", phone.settings.actions.get(phone.settings.actions.size() - 1));
        assertFalse(phone.settings.autoManaged);
        assertArrayEquals(new boolean[] {true, true, true}, phone.settings.allowed);
        // back in the app, the projection goes on: it asks for the camera and location
        assertEquals(MainActivity.class, phone.current().getClass());
        assertTrue(Arrays.asList(shadowOf(phone.current()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
    }

    @Test
    public void projectionSettingsFlowTapsThePcsRow() throws Exception {
        // "MY-PC" is both the row the service must tap in Settings and the name in "Connected to
        // MY-PC".
        pc = new WifiPc("MY-PC", "123456");
        Phone phone = new Phone();
        // The PC is placed beside the phone and the phone readied before the app is launched.
        WifiPcHost.beside(phone, pc);
        WifiPcHost.readyForProjection(phone);
        // a small screen: the connections entry is below the dashboard's visible rows
        phone.settings.dashboardRows = 3;
        phone.launch().waitFor(3000).click("agree_agreement");
        // Start, confirm, grant the permissions, then scan the PC's QR text.
        phone.click("projection_start").click("dialog_positive").answerPermissions(true);
        WifiPcHost.scan(phone, pc.qrText());
        WifiPcHost.await(phone, () -> WifiPcHost.showing(phone, com.huawei.kassistant.R.string.data_warning), 3000)
                .click("dialog_positive");
        // heartbeat up: the service walks Settings to the wireless projection, turns it on and taps the PC
        WifiPcHost.await(phone, () -> WifiCastManager.getInstance().getState() == 1, 5000);
        assertEquals(Arrays.asList("滚动 设置 ↓", "click 更多连接", "click 无线投屏", "switch 无线投屏", "click MY-PC"),
                phone.settings.actions);
        assertTrue(pc.projecting());
        // Backs out of every Settings screen the service opened, so find reads the app's own
        // views.
        while (phone.settings.showing()) {
            phone.back();
        }
        TextView device = (TextView) phone.find("projection_device");
        assertEquals(View.VISIBLE, device.getVisibility());
        assertEquals("Connected to MY-PC", device.getText().toString());
    }

    @Test
    public void serviceOffOffersItsSettings() {
        Phone phone = mainScreen();
        phone.click("projection_start").click("dialog_positive");
        // With the service off, starting a projection shows this warning instead.
        assertTrue(WifiPcHost.showing(phone, com.huawei.kassistant.R.string.projection_service_warning));
        phone.click("dialog_positive");
        assertTrue(phone.settings.showing());
        // turned on there, the first-run question about background running follows
        phone.settings.enableService();
        phone.back();
        assertEquals(ActivityDialog.class, phone.current().getClass());
    }
}
