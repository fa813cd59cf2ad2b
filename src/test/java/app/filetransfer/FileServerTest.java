package app.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import host.Phone;
import host.PhoneFiles;
import host.UsbCable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import pc.UsbPc;

/** Files over the USB cable: the PC's file messages on the link, the bytes through the phone's file relay. */
@RunWith(RobolectricTestRunner.class)
public class FileServerTest {
    /**
     * Kept in a field so the cable can be unplugged after each test, whichever way it ended.
     */
    private Phone phone;

    @After
    public void unplug() {
        UsbCable.unplug(phone);
    }

    @Test
    public void fileFromThePcOverUsbIsSavedUnderDownload() throws Exception {
        // the phone has 512 MB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 131072, 131072);
        // With Robolectric's 4096-byte blocks, the 131072 available blocks registered above are
        // 536870912 bytes, out of 262144 blocks in all.
        phone = new Phone().launch().waitFor(3000).click("agree_agreement");
        phone.click("footer_tab_files").answerPermissions(true);
        UsbPc pc = UsbCable.project(phone);
        byte[] data = bytes(3000);
        pc.offerFile("notes.txt", "text/plain", data, null);
        // 0 is the code every successful transfer in these tests reports.
        assertEquals(0, pc.await("PCFileTransferFinish", 5000).getInt("ErrorCode"));
        assertArrayEquals(data, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "kassistant/notes.txt").toPath()));
    }

    @Test
    public void fileTappedInTheListArrivesAtThePcOverUsb() throws Exception {
        byte[] data = bytes(2500);
        PhoneFiles.add("report.pdf", data, System.currentTimeMillis());
        phone = new Phone().launch().waitFor(3000).click("agree_agreement");
        phone.click("footer_tab_files").answerPermissions(true);
        UsbPc pc = UsbCable.project(phone);
        phone.click("footer_tab_files");
        phone.tap("report.pdf");
        // Waits for both the bytes and the manager's finished flag, so a partly written file is
        // never compared.
        UsbCable.waitFor(phone, () -> pc.files.get("report.pdf") != null && FileShareManager.getInstance().finished);
        assertArrayEquals(data, pc.files.get("report.pdf"));
    }

    /**
     * Random content, so dropped, reordered or altered bytes fail the array comparison.
     */
    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random().nextBytes(data);
        return data;
    }
}
