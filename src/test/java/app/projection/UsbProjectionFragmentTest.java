package app.projection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.usb.aoa.UsbConnectManager;

import com.huawei.android.airsharing.torrinia.MediaRecordService;
import com.huawei.kassistant.R;

import host.Phone;
import host.UsbCable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pc.UsbPc;

/**
 * Ending a USB projection from the phone's own stop button.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbProjectionFragmentTest {
    @Test
    public void stopFromThePhoneTellsThePc() throws Exception {
        Phone phone = new Phone().launch().waitFor(3000).click("agree_agreement");
        UsbPc pc = UsbCable.project(phone);
        // The recording service runs for as long as the projection does.
        assertNotNull(phone.service(MediaRecordService.class));
        // the stream's start reaches the screen from the link's thread
        UsbCable.waitFor(phone, () -> phone.find("usb_projection_stop").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, phone.find("usb_projection_notice").getVisibility());

        phone.click("usb_projection_stop");
        assertEquals(phone.current().getString(R.string.ensure_finish_projection),
                ((TextView) phone.find("dialog_message")).getText().toString());
        phone.click("dialog_positive");
        // The phone tells the PC before it closes the link, so the PC sees the request and then
        // the close.
        assertNotNull(pc.await("ShutDownCastReq", 5000));
        assertTrue(pc.awaitClosed(5000));
        UsbCable.waitFor(phone, () -> phone.find("usb_projection_stop").getVisibility() == View.GONE);
        // After the stop the accessory is marked disconnected, the recording service is gone and
        // the first notice is back.
        assertFalse(UsbConnectManager.getInstance().accessoryConnected);
        assertNull(phone.service(MediaRecordService.class));
        assertEquals(phone.current().getString(R.string.usb_projection_notice1),
                ((TextView) phone.find("usb_projection_notice")).getText().toString());
    }
}
