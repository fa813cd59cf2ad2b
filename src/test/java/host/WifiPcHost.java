// Stand-in for the phone: the Wi-Fi projection's part of the host (PC stand-in, camera, phone state).
package host;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.huawei.kassistant.R;
import com.huawei.kassistant.security.HiChainAuthControl;
import com.huawei.kassistant.ui.activity.QrCodeScanActivity;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.cast.WifiCastManager;
import app.filetransfer.FileShareManager;
import app.log.AppLog;
import app.net.connection.ControlSocket;
import app.net.connection.HeartbeatSocket;
import app.net.wifi.WifiConnector;
import model.scan.FileScanner;
import pc.FileChunks;
import pc.WifiPc;

/**
 * The Wi-Fi projection's part of the host: the PC program's Wi-Fi stand-in beside the app (its screen
 * shows the QR text), the camera that hands the scan screen a decoded QR text as zxing does, and the
 * phone's state a projection starts from. Commands of the start command: {@code scan [TEXT]} (the PC's
 * QR code when no text is given) and {@code pc qr|stop|old|send NAME TEXT|corrupt NAME TEXT}.
 */
public final class WifiPcHost {
    /**
     * One PC for the whole run: created lazily by pc(), closed by end, and not cleared by reset.
     */
    private static WifiPc pc;

    private WifiPcHost() {
    }

    /** The PC beside the phone, started on first use with a fresh 6-digit PIN. */
    public static synchronized WifiPc pc() {
        if (pc == null) {
            try {
                // Zero-padded to six digits, for example 4217 becomes "004217".
                pc = new WifiPc("MY-PC", String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1000000)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.out.println("[pc] shows QR code: " + pc.qrText());
        }
        return pc;
    }

    /** A new phone starts the app in a new process: no Wi-Fi cast, authentication or file transfer of an earlier run is left over. */
    static void reset() {
        // Drops the singletons so the next getInstance builds fresh ones, as in a new process.
        WifiConnector.instance = null;
        WifiCastManager.sInstance = null;
        HeartbeatSocket.instance = null;
        ControlSocket.instance = null;
        FileShareManager.instance = null;
        HiChainAuthControl.instance = null;
        FileScanner.instance = null;
    }

    /** The run is over: the app's heartbeat stops and the PC, if one was started, is switched off. */
    public static void end(WifiPc pc) {
        // The heartbeat is stopped even when no PC was started.
        HeartbeatSocket.getInstance().disconnect(true);
        if (pc != null) {
            pc.close();
        }
    }

    /**
     * The PC is in reach of the phone: the OS's wireless projection finds it by name and, tapped, reaches its
     * screen; the phone has a camera and free storage. Before the app is launched.
     */
    public static void beside(Phone phone, WifiPc pc) {
        phone.settings.pcName = pc.deviceName();
        phone.settings.pcReached = pc::projectionArrived;
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0, back-facing, so the scan screen finds a camera to open.
        ShadowCamera.addCameraInfo(0, camera);
        // 262144 blocks on external storage, half of them free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 131072, 131072);
    }

    /** The camera sees a QR code: the scan screen returns its text as zxing's decoder does. */
    public static Phone scan(Phone phone, String text) {
        Activity scanner = phone.current();
        if (!(scanner instanceof QrCodeScanActivity)) {
            throw new IllegalStateException("the scanner is not open");
        }
        // Raw bytes as UTF-8 text and no result points, as a decoded QR text arrives.
        Result decoded = new Result(text, text.getBytes(StandardCharsets.UTF_8), null, BarcodeFormat.QR_CODE);
        // The result intent is built the way zxing's capture flow returns it to the caller.
        scanner.setResult(Activity.RESULT_OK, CaptureManager.resultIntent(new BarcodeResult(decoded, null), null));
        // Finishing delivers the result to the opening screen on the next settle.
        scanner.finish();
        return phone.settle();
    }

    /**
     * What the user has done on the phone before: the app's accessibility service on, its background running
     * allowed (the first-run flow ends with isFirstAlert false).
     */
    public static void readyForProjection(Phone phone) {
        phone.settings.enableService();
        // With isFirstAlert false, the launch skips the first-run flow.
        AppLog.putBoolean("isFirstAlert", false);
    }

    /**
     * Lets the app's worker threads and the PC run until done holds, running the main thread between
     * looks; fails after the given real time.
     */
    public static Phone await(Phone phone, BooleanSupplier done, long millis) {
        // Settles before each check, so a condition already true returns without sleeping.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            phone.settle();
            if (done.getAsBoolean()) {
                return phone;
            }
            if (System.currentTimeMillis() > end) {
                // The current screen is included in the failure to help diagnosis.
                throw new AssertionError("not done within " + millis + " ms, on screen:\n" + phone.show());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A fresh phone beside the PC, ready to project: the app launched and its scanner open. */
    public static Phone openScanner(WifiPc pc) {
        Phone phone = new Phone();
        beside(phone, pc);
        readyForProjection(phone);
        phone.launch().waitFor(3000).click("agree_agreement");
        // untested phone model notice, then camera and location
        return phone.click("projection_start").click("dialog_positive").answerPermissions(true);
    }

    /** Scans the PC's QR code and goes on through the data warning to the connected screen. */
    public static Phone connect(WifiPc pc) {
        Phone phone = scan(openScanner(pc), pc.qrText());
        await(phone, () -> showing(phone, R.string.data_warning), 3000);
        phone.click("dialog_positive");
        // heartbeat up: the app opens Settings, where its accessibility service starts the phone's wireless
        // projection to the PC; the control channel comes up, authenticated on both ends
        try {
            // Real time of 8 s, since the cast and authentication run on worker threads and in the
            // PC.
            await(phone, () -> WifiCastManager.getInstance().getState() == 1 && pc.authenticated()
                    && HiChainAuthControl.getInstance().getSessionKey() != null, 8000);
        } catch (AssertionError e) {
            // Wrapped with the cast, PC and Settings state, so a timeout shows where the
            // connection stopped.
            throw new AssertionError("cast state " + WifiCastManager.getInstance().getState() + ", PC projecting "
                    + pc.projecting() + ", authenticated " + pc.authenticated() + ", Settings " + phone.settings.actions
                    + "\n" + phone.show(), e);
        }
        // Backs out of Settings at most 5 times, so a screen that never closes cannot loop
        // forever.
        for (int i = 0; i < 5 && phone.settings.showing(); i++) {
            phone.back();
        }
        return phone;
    }

    /** Whether a view on screen shows the string. */
    public static boolean showing(Phone phone, int stringId) {
        String text = RuntimeEnvironment.getApplication().getString(stringId);
        for (View screen : phone.screens()) {
            if (showing(screen, text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean showing(View view, String text) {
        // An invisible view hides its whole subtree, so children of a hidden group never match.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals compares characters, so styled text matches a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showing(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The start command's {@code pc ...}: what the user does on the PC. */
    public static void command(String args) throws IOException {
        // At most 3 parts, so the text after "send NAME" or "corrupt NAME" may hold spaces.
        String[] word = args.trim().split(" ", 3);
        switch (word[0]) {
            case "stop":
                pc().shutDown();
                break;
            case "old":
                pc().version(12);
                break;
            case "send":
                pc().sendFile(word[1], "text/plain", (word.length > 2 ? word[2] : "").getBytes(StandardCharsets.UTF_8));
                break;
            case "corrupt":
                // the bytes that come are not the ones the PC's check code names
                byte[] data = (word.length > 2 ? word[2] : "").getBytes(StandardCharsets.UTF_8);
                // The length is correct, so only the check code differs from the bytes sent.
                pc().offerFile(word[1], "text/plain", data, data.length, FileChunks.sha256Hex(new byte[1]));
                break;
            default:
                // Any other word, "qr" or none included, prints the QR text and starts the PC if
                // needed.
                System.out.println("[pc] shows QR code: " + pc().qrText());
                break;
        }
    }
}
