package app.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import app.net.protocol.JsonMessage;

import com.huawei.kassistant.security.HiChainAuthControl;

import host.Phone;
import host.PhoneFiles;
import host.PhoneWifi;
import host.WifiPcHost;

import model.file.FileEntity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import pc.FileChunks;
import pc.WifiPc;

/**
 * Files between the phone and a PC reached over its Wi-Fi network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneWifi.class)
public class FileShareManagerTest {
    private WifiPc pc;

    @After
    public void tearDown() {
        WifiPcHost.end(pc);
    }

    @Test
    public void fileFromThePcIsSavedUnderDownload() throws Exception {
        Phone phone = filesTab();
        byte[] data = bytes(3000);
        pc.sendFile("notes.txt", "text/plain", data);
        assertEquals(0, pc.await("PCFileTransferFinish", 5000).getInt("ErrorCode"));
        assertArrayEquals(data, Files.readAllBytes(saved("notes.txt").toPath()));
        // The list is refreshed after the save, not with it, so the name is awaited rather than
        // asserted.
        WifiPcHost.await(phone, () -> listed(phone, "notes.txt"), 5000);
    }

    @Test
    public void badOffersGetTheirErrorCodes() throws Exception {
        // Connected without opening the files tab, so storage has not been allowed when the first
        // offer comes.
        pc = new WifiPc("MY-PC", "123456");
        Phone phone = WifiPcHost.connect(pc);
        byte[] data = bytes(3000);
        // The one real hash: each bad offer below changes only one field against it.
        String hash = FileChunks.sha256Hex(data);
        // storage not allowed yet
        pc.offerFile("a.txt", "text/plain", data, data.length, hash);
        assertEquals(4, pc.await("PCFileTransferFinish", 5000).getInt("ErrorCode"));
        phone.click("footer_tab_files").answerPermissions(true);
        // the bytes are not the file the PC named
        pc.offerFile("b.txt", "text/plain", data, data.length, FileChunks.sha256Hex(bytes(3000)));
        assertEquals(1, pc.await("PCFileTransferFinish", 5000).getInt("ErrorCode"));
        // A file whose bytes failed the check is not left behind under Download.
        assertFalse(saved("b.txt").exists());
        // more bytes come than the PC announced
        pc.offerFile("c.txt", "text/plain", data, 2000, hash);
        // Same code 1 as a hash mismatch: an overlong stream is refused like corrupt bytes.
        assertEquals(1, pc.await("PCFileTransferFinish", 5000).getInt("ErrorCode"));
        // more than 95 % of the free space (512 MB)
        pc.offerFile("d.txt", "text/plain", data, 520000000L, hash);
        // 95 % of 536870912 bytes is 510027366 bytes; an announced 520000000 bytes is past it, so
        // the offer is refused as too large.
        assertEquals(2, pc.await("PCFileTransferFinish", 5000).getInt("ErrorCode"));
        // no name
        pc.offerFile("", "text/plain", data, data.length, hash);
        assertEquals(99, pc.await("PCFileTransferFinish", 5000).getInt("ErrorCode"));
        // c.txt, refused for its extra bytes, left no file either.
        assertFalse(saved("c.txt").exists());
    }

    @Test
    public void fileTappedInTheListArrivesAtThePc() throws Exception {
        byte[] data = bytes(2500);
        PhoneFiles.add("report.pdf", data, System.currentTimeMillis());
        Phone phone = filesTab();
        WifiPcHost.await(phone, () -> listed(phone, "report.pdf"), 5000);
        phone.tap("report.pdf");
        WifiPcHost.await(phone, () -> pc.file("report.pdf") != null, 5000);
        assertArrayEquals(data, pc.file("report.pdf"));
        // finished turns true only after the PC holds the whole file.
        WifiPcHost.await(phone, () -> FileShareManager.getInstance().finished, 5000);
        // an empty file has no chunk: its send is still reported done, which lets the shared file go
        FileEntity empty = new FileEntity(null);
        empty.name = "empty.txt";
        empty.mimeType = "text/plain";
        empty.uri = PhoneFiles.add("empty.txt", new byte[0], System.currentTimeMillis());
        FileShareManager.getInstance().shareFile(empty);
        WifiPcHost.await(phone, () -> pc.file("empty.txt") != null, 5000);
        // shareInfo going back to null is the release of the shared file, which the empty file
        // must reach too.
        WifiPcHost.await(phone, () -> FileShareManager.getInstance().shareInfo == null, 5000);
    }

    @Test
    public void aFilePortThatOpensAfterTheFirstTryIsReachedOnRetry() throws Exception {
        Phone phone = filesTab();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int port;
        // Takes a free loopback port and closes it at once, so the phone's first connect to it is
        // refused.
        try (ServerSocket free = new ServerSocket(0, 1, loopback)) {
            port = free.getLocalPort();
        }
        byte[] data = bytes(3000);
        JsonMessage offer = new JsonMessage();
        offer.body = new JSONObject().put("OperType", "ReqPCFileTransfer").put("ListenPort", port)
                .put("FileSize", data.length).put("FileName", "late.txt").put("FileType", "text/plain")
                .put("FileCheckCode", FileChunks.sha256Hex(data));
        // The offer goes straight to the manager, so no PC program is listening on the port yet.
        FileShareManager.getInstance().onControlMessage(offer);
        // the PC program opens its file port only once the phone's first try was refused
        WifiPcHost.await(phone, () -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.startsWith("socket connect failed: 1")), 5000);
        // Opened only after the refusal was logged; opened earlier, the first try would succeed
        // and the retry would go untested. The 5 s accept timeout fails the test rather than
        // hanging it if no retry comes.
        try (ServerSocket listen = new ServerSocket(port, 1, loopback)) {
            listen.setSoTimeout(5000);
            try (Socket socket = listen.accept()) {
                // The chunks are sent with the session key the phone itself holds, as the PC's own
                // sender would.
                FileChunks.send(socket.getOutputStream(), data, HiChainAuthControl.getInstance().getSessionKey());
                assertEquals(0, pc.await("PCFileTransferFinish", 5000).getInt("ErrorCode"));
            }
        }
        assertArrayEquals(data, Files.readAllBytes(saved("late.txt").toPath()));
    }

    /** Connected to the PC, on the files tab with storage allowed. */
    private Phone filesTab() throws Exception {
        pc = new WifiPc("MY-PC", "123456");
        return WifiPcHost.connect(pc).click("footer_tab_files").answerPermissions(true);
    }

    /**
     * True only for a shown TextView on any screen. findViewsWithText matches case-insensitively
     * on containment, so "a.txt" would also match "data.txt".
     */
    private static boolean listed(Phone phone, String name) {
        for (View screen : phone.screens()) {
            ArrayList<View> found = new ArrayList<>();
            screen.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                if (view instanceof TextView && view.isShown()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Received files land in a kassistant folder inside the public Download directory.
     */
    private static File saved(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "kassistant/" + name);
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random().nextBytes(data);
        return data;
    }
}
