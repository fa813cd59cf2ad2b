package app.remote.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.usb.aoa.UsbConnectManager;

import host.Phone;
import host.PhoneInput;
import host.ScreenCapture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;

import pc.SinkPc;
import pc.UsbPc;
import torrinia.session.TorriNiaSessionTest;

/**
 * Input sent by the PC's sink over USB, injected into the phone's screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneInput.class)
public class RemoteControlServerTest {
    @After
    public void unplug() {
        // Disconnected after each test, so the next one starts with no accessory attached.
        UsbConnectManager.getInstance().disconnect();
    }

    @Test
    public void thePcsTouchAndKeyReachTheScreenAnUnknownCategoryIsDropped() throws Exception {
        Phone phone = new Phone().launch().waitFor(3000).click("agree_agreement");
        UsbPc pc = TorriNiaSessionTest.connect(phone);
        ScreenCapture.answer(phone, true);
        SinkPc sink = pc.sink;
        // The first video frame means the stream runs before any input is sent.
        TorriNiaSessionTest.until(phone, () -> sink.videoFrames.get() > 0);

        // The Files tab in the sink's 1920x1080 video: the phone's screen is shown full height, centred.
        View files = phone.find("footer_tab_files");
        int[] at = new int[2];
        files.getLocationOnScreen(at);
        float screenWidth = phone.current().getWindow().getDecorView().getWidth();
        float screenHeight = phone.current().getWindow().getDecorView().getHeight();
        // Width of the phone's picture in the video. A 1080 x 2340 screen gives 1080 × 1080 / 2340
        // ≈ 498 px, with (1920 − 498) / 2 ≈ 711 px on each side.
        float shown = SinkPc.HEIGHT * screenWidth / screenHeight;
        // x is scaled into the picture's width and shifted by the side margin; y is only scaled,
        // since the picture fills the height.
        int x = Math.round((at[0] + files.getWidth() / 2f) * shown / screenWidth + (SinkPc.WIDTH - shown) / 2);
        int y = Math.round((at[1] + files.getHeight() / 2f) * SinkPc.HEIGHT / screenHeight);

        // the stop dialog is on top of the phone's screen: the PC's back key reaches it, as the phone's own would
        phone.click("usb_projection_stop");
        sink.key(3, KeyEvent.KEYCODE_BACK);
        sink.key(4, KeyEvent.KEYCODE_BACK);
        TorriNiaSessionTest.until(phone, () -> !ShadowDialog.getLatestDialog().isShowing());
        // No toast: the back key closed the dialog and did not reach the app's exit check.
        assertNull(ShadowToast.getLatestToast());

        // a tap in the HIDC category, which the sink did not negotiate, then the back key
        sink.uibc(1, ByteBuffer.allocate(9).put((byte) 0).putShort((short) 6).put((byte) 1).put((byte) 0)
                .putShort((short) x).putShort((short) y).array());
        // The tap above packs nine bytes: a byte, the short 6, two bytes, then x and y as
        // big-endian shorts, which hold 1920 and 1080.
        sink.key(3, KeyEvent.KEYCODE_BACK);
        sink.key(4, KeyEvent.KEYCODE_BACK);
        // The back key now shows the exit toast, so the dropped tap changed nothing on the screen.
        TorriNiaSessionTest.until(phone, () -> ShadowToast.getLatestToast() != null);
        assertEquals(phone.current().getString(com.huawei.kassistant.R.string.app_exit), ShadowToast.getTextOfLatestToast());
        TextView title = (TextView) phone.find("main_title");
        // Still on Projection: the tap did not switch tabs.
        assertEquals("Projection", title.getText().toString());

        // the same tap as generic input lands on the Files tab
        sink.touch(0, x, y);
        sink.touch(1, x, y);
        TorriNiaSessionTest.until(phone, () -> "Files".contentEquals(title.getText()));
    }
}
