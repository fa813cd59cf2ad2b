package app.usb.aoa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.huawei.android.airsharing.torrinia.MediaRecordService;
import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.R;
import com.huawei.kassistant.customize.view.PinCodeView;
import com.huawei.kassistant.security.HiChainAuthControl;
import com.huawei.kassistant.ui.activity.MainActivity;
import com.huawei.kassistant.ui.activity.PinCodeActivity;

import app.log.AppLog;

import host.Phone;
import host.UsbCable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pc.UsbPc;

/**
 * Each test starts from the main screen and plugs a UsbPc through UsbCable, so the phone walks the
 * notice dialog, the PIN screen and the link as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbConnectManagerTest {
    @Test
    public void plugInAndRightPinAuthenticates() throws Exception {
        // The agreement is clicked only after 3000 ms of waiting; every test in this class reaches
        // the main screen this way.
        Phone phone = new Phone().launch().waitFor(3000).click("agree_agreement");
        // UsbPc.VERSION is the version the phone goes on with; oldPcGetsTheUpdateWarning plugs 12
        // instead to reach the update warning.
        UsbPc pc = UsbCable.plug(phone, UsbPc.VERSION);
        // The notice dialog comes first on a plug, and the PIN screen opens only after
        // dialog_positive confirms it.
        assertEquals(string(R.string.maybe_unsupported_phone_notice), text(phone, "dialog_message"));
        phone.click("dialog_positive");
        UsbCable.waitFor(phone, () -> phone.current() instanceof PinCodeActivity);
        // laid out wrap_content, the PIN row is as tall as its cells and the underline, not all the room given
        PinCodeView pinRow = ((PinCodeActivity) phone.current()).pinCodeView;
        // The AT_MOST bounds of 1000 by 2000 are larger than the row needs, so an exact match
        // below shows the row does not grow to fill them.
        pinRow.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        assertEquals(pinRow.hiddenInput.getMeasuredHeight() + pinRow.underlineHeight, pinRow.getMeasuredHeight());
        MainActivity main = KpApplication.instance.getMainActivity();
        // The main screen behind the PIN screen has already switched its projection tab to
        // position 1 and shows the second USB notice.
        assertEquals(1, main.projectionFragment.tabView.getSelectedPosition());
        assertEquals(string(R.string.usb_projection_notice2), main.projectionFragment.usbFragment.noticeText.getText()
                .toString());

        // pc.pin is the PIN the PC holds, typed digit by digit.
        phone.keys("pin_code_input", pc.pin);
        // Both conditions are awaited together because either side may finish first.
        UsbCable.waitFor(phone, () -> pc.isAuthenticated() && phone.current() instanceof MainActivity);
        assertTrue(phone.current() instanceof MainActivity);
        assertTrue(pc.isAuthenticated());
        // Both ends must hold the same session key once authentication succeeds.
        assertArrayEquals(pc.sessionKey(), HiChainAuthControl.getInstance().getSessionKey());
        // the PC's encrypted StartCastReq was read: the phone asks for the screen-capture consent
        UsbCable.waitFor(phone, () -> UsbCable.captureAsked(phone));
        assertTrue(UsbCable.captureAsked(phone));
        // file bytes before the file relay is up are dropped: the link still reads the PC's stop
        pc.write(7, new byte[16]);
        pc.send("ShutDownCastReq");
        // The PC must see the link closed within 5000 ms, or the test fails.
        assertTrue(pc.awaitClosed(5000));
    }

    @Test
    public void wrongPinShowsErrorEveryThirdTheAlertTimeoutResetsCancelEnds() throws Exception {
        Phone phone = new Phone().launch().waitFor(3000).click("agree_agreement");
        UsbPc pc = UsbCable.plug(phone, UsbPc.VERSION);
        phone.click("dialog_positive");
        UsbCable.waitFor(phone, () -> phone.current() instanceof PinCodeActivity);
        PinCodeActivity pinScreen = (PinCodeActivity) phone.current();
        // The wrong PIN only has to differ from the PC's, so 111111 is used when the PC's is
        // 000000.
        String wrong = pc.pin.equals("000000") ? "111111" : "000000";
        for (int attempt = 1; attempt <= 3; attempt++) {
            phone.keys("pin_code_input", wrong);
            // The loop variable is copied into an effectively final local so the lambda can read
            // it.
            int failed = attempt;
            // Waiting on the count as well as the alert makes the asserts read this attempt's
            // state, not the previous one's.
            UsbCable.waitFor(phone, () -> pinScreen.failedTimes == failed
                    && pinScreen.alertText.getVisibility() == View.VISIBLE);
            assertEquals(attempt, pinScreen.failedTimes);
            assertEquals(View.VISIBLE, pinScreen.alertText.getVisibility());
            // The input is cleared after every wrong PIN.
            assertEquals(0, pinScreen.pinCodeView.pinBuilder.length());
            // Attempts 1 and 2 show the retry text in a color other than red; attempt 3 shows the
            // error alert in red.
            assertEquals(string(attempt == 3 ? R.string.pin_code_error_alert : R.string.error_pin_code_and_retry),
                    pinScreen.alertText.getText().toString());
            assertEquals(attempt == 3, pinScreen.alertText.getCurrentTextColor() == Color.RED);
        }
        assertFalse(pc.isAuthenticated());

        // 60 s with no PIN: the input clears and the count starts again
        phone.keys("pin_code_input", "12");
        phone.waitFor(60000);
        assertEquals(0, pinScreen.failedTimes);
        assertEquals(0, pinScreen.pinCodeView.pinBuilder.length());

        // tapping the title cancels the PIN entry: the authentication ends
        phone.click("pin_code_title");
        assertTrue(phone.current() instanceof MainActivity);
        assertNull(HiChainAuthControl.getInstance().session);
        // with no session key nothing is encrypted: the result is empty, not a bare IV
        assertEquals(0, AppLog.encode(new byte[8]).length);
    }

    @Test
    public void oldPcGetsTheUpdateWarning() throws Exception {
        Phone phone = new Phone().launch().waitFor(3000).click("agree_agreement");
        // A PC reporting version 12 is dropped once the notice is confirmed, before any PIN is
        // asked.
        UsbPc pc = UsbCable.plug(phone, 12);
        phone.click("dialog_positive");
        // The link closes first; the warning dialog may appear later, so it is awaited after.
        assertTrue(pc.awaitClosed(5000));
        UsbCable.waitFor(phone, () -> updateWarningShown(phone));
        assertTrue(updateWarningShown(phone));
        assertFalse(UsbConnectManager.getInstance().accessoryConnected);
        assertTrue(phone.current() instanceof MainActivity);
        // the ended session reports no handshake: the USB tab still asks for the cable
        assertFalse(UsbConnectManager.getInstance().versionVerified);
        assertEquals(string(R.string.usb_projection_notice1), text(phone, "usb_projection_notice"));
    }

    @Test
    public void thePcsStopOrPullingTheCableEndsTheLink() throws Exception {
        Phone phone = new Phone().launch().waitFor(3000).click("agree_agreement");
        // project brings the link up to a running projection, so the stop arrives mid-cast.
        UsbPc pc = UsbCable.project(phone);
        pc.send("ShutDownCastReq");
        assertTrue(pc.awaitClosed(5000));
        UsbCable.waitFor(phone, () -> phone.find("usb_projection_stop").getVisibility() == View.GONE);
        assertFalse(UsbConnectManager.getInstance().projecting);
        assertFalse(UsbConnectManager.getInstance().accessoryConnected);
        // The screen-capture service must not outlive the projection.
        assertNull(phone.service(MediaRecordService.class));
        assertEquals(string(R.string.usb_projection_notice1), text(phone, "usb_projection_notice"));

        // the cable is pulled while the PIN is asked: the PIN screen closes and the link ends
        UsbCable.unplug(phone);
        UsbCable.plug(phone, UsbPc.VERSION);
        phone.click("dialog_positive");
        UsbCable.waitFor(phone, () -> phone.current() instanceof PinCodeActivity);
        UsbCable.unplug(phone);
        // No wait here: the PIN screen must already be gone right after the unplug.
        assertTrue(phone.current() instanceof MainActivity);
        assertFalse(UsbConnectManager.getInstance().accessoryConnected);
        assertNull(HiChainAuthControl.getInstance().session);
    }

    /**
     * The dialog may not be up yet; a missing dialog_message surfaces from text as
     * IllegalArgumentException and counts as not shown.
     */
    private static boolean updateWarningShown(Phone phone) {
        try {
            return string(R.string.update_warning).equals(text(phone, "dialog_message"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    private static String string(int id) {
        return KpApplication.instance.getString(id);
    }
}
