package com.huawei.kassistant.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.TextView;

import app.usb.aoa.UsbConnectManager;
import com.huawei.kassistant.service.AppExitService;
import host.Phone;
import host.PhoneWifi;
import host.WifiPcHost;
import pc.WifiPc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests of the main screen: tabs, the bubble hint, the menu and leaving the app. The helpers here
 * are shared with the other screen tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static Phone mainScreen() {
        return new Phone().launch().waitFor(3000).click("agree_agreement");
    }

    static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void footerSwitchesPagesAndTheTabSurvivesRestore() {
        Phone phone = mainScreen();
        MainActivity main = (MainActivity) phone.current();
        assertEquals(0, main.pager.getCurrentItem());
        assertEquals("Projection", text(phone, "main_title"));
        assertTrue(phone.find("footer_tab_projection").isSelected());

        // The Files tab asks for a permission first, and the grant lets it open.
        phone.click("footer_tab_files").answerPermissions(true);
        assertEquals(1, main.pager.getCurrentItem());
        assertEquals("Files", text(phone, "main_title"));
        assertTrue(phone.find("footer_tab_files").isSelected());
        assertFalse(phone.find("footer_tab_projection").isSelected());

        // the system re-creates the screen: same tab, and the pages shown are the ones the screen drives
        phone.recreate();
        MainActivity again = (MainActivity) phone.current();
        assertEquals(1, again.pager.getCurrentItem());
        assertEquals("Files", text(phone, "main_title"));
        assertTrue(phone.find("footer_tab_files").isSelected());
        assertTrue(again.fileFragment.isAdded());
        assertSame(again.projectionFragment.wifiFragment.getActivity(), again);
        phone.click("footer_tab_projection");
        assertEquals("Projection", text(phone, "main_title"));
    }

    @Test
    public void bubbleHintShowsOnlyOnce() {
        mainScreen();
        // The bubble is the application's latest popup window.
        PopupWindow bubble = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(bubble);
        assertTrue(bubble.isShowing());
        // Tapping the bubble's content dismisses it.
        bubble.getContentView().performClick();
        assertFalse(bubble.isShowing());

        // The second launch opens no new popup: the latest one is still the old object.
        new Phone().launch().waitFor(3000);
        assertSame(bubble, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void menuOpensHelpOrAbout() {
        Phone phone = mainScreen().click("main_menu").tap("Help");
        assertEquals(UsingHelpActivity.class, phone.current().getClass());
        phone.click("more_using_help_back").click("main_menu").tap("About");
        assertEquals(AboutActivity.class, phone.current().getClass());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        Phone phone = mainScreen();
        // AppExitService runs while the main screen is up and must be gone after the exit.
        assertNotNull(phone.service(AppExitService.class));
        phone.back();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, phone.current().getClass());
        phone.back();
        assertNull(phone.current());
        assertNull(phone.service(AppExitService.class));
    }

    @Test
    public void slowSecondBackOrProjectionKeepsTheApp() {
        Phone phone = mainScreen();
        MainActivity main = (MainActivity) phone.current();
        phone.back();
        // 2 s pass before the second press: it only warns again
        main.lastBackPressTime -= 2001;
        // Clears the first toast so the one read next comes from the second press.
        ShadowToast.reset();
        phone.back();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertSame(main, phone.current());

        // while projecting over USB a quick second press sends the app to the background
        UsbConnectManager.getInstance().projecting = true;
        try {
            phone.back();
            assertSame(main, phone.current());
            assertFalse(main.isFinishing());
            // The task is moved to the back; the activity is not finished.
            assertTrue(shadowOf(main).isTaskMovedToBack());
        } finally {
            UsbConnectManager.getInstance().projecting = false;
        }
    }

    @Test
    @Config(shadows = PhoneWifi.class)
    public void removingTheTaskWhileCastingStopsTheCast() throws Exception {
        WifiPc pc = new WifiPc("MY-PC", "123456");
        try {
            // Removing the task while casting must send ShutDownCastReq to the PC within 5000 ms.
            WifiPcHost.connect(pc).removeTask();
            assertNotNull(pc.await("ShutDownCastReq", 5000));
        } finally {
            // The PC is ended even when the assert fails.
            WifiPcHost.end(pc);
        }
    }
}
