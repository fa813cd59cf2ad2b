// Stand-in for the phone: the USB cable between it and the PC stand-in (pc.UsbPc).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.view.View;

import app.player.TorriNiaHolder;
import app.usb.aoa.UsbConnectManager;

import com.huawei.kassistant.security.HiChainAuthControl;
import com.huawei.kassistant.ui.activity.PinCodeActivity;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import pc.UsbPc;

import torrinia.session.TorriNiaManager;
import torrinia.session.TorriNiaSession;

/**
 * The USB cable between the phone and the PC stand-in (pc.UsbPc). Plugging it in attaches the PC as
 * the accessory the app looks for (Robolectric's UsbManager), with permission, and sends the sticky
 * USB_STATE broadcast. Robolectric's openAccessory gives a plain file, so once the app has opened it
 * the app's two streams are pointed at one end of a loopback socket pair whose other end the PC
 * holds: the app keeps reading and writing its own streams, and closing the accessory's descriptor closes
 * the link (and the file Robolectric opened). Pulling it sends USB_STATE connected=false.
 */
public final class UsbCable {
    /**
     * The one PC on the cable: set by plug, cleared by unplug and reset.
     */
    private static UsbPc pc;

    private UsbCable() {
    }

    /** A new phone starts the app in a new process: no USB link, PIN entry or cast session of an earlier run is left over. */
    static void reset() {
        // Disconnected before the instance is dropped, so the previous run's link and threads are
        // closed, not just forgotten.
        if (UsbConnectManager.instance != null) {
            UsbConnectManager.instance.disconnect();
            UsbConnectManager.instance = null;
        }
        HiChainAuthControl.uiCallback = null;
        if (TorriNiaManager.sInstance != null) {
            TorriNiaManager.sInstance.sessions.values().forEach(TorriNiaSession::destroy);
            TorriNiaManager.sInstance = null;
        }
        TorriNiaHolder.sInstance = null;
        // Closing the PC releases its end of the previous loopback link.
        if (pc != null) {
            pc.close();
            pc = null;
        }
    }

    /** The PC at the other end of the cable, or null when unplugged. */
    public static UsbPc pc() {
        return pc;
    }

    /** Plugs the phone into a PC running the given program version; the phone's USB link opens. */
    public static UsbPc plug(Phone phone, int pcVersion) {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbAccessory accessory = new UsbAccessory("huawei", "android.kassistant", "PC", "1", null, (String) null);
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        // Sticky, so a receiver the app registers after this still gets connected=true.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        phone.settle();
        UsbConnectManager manager = UsbConnectManager.getInstance();
        // Real time, because the app opens the accessory on its own thread outside the main
        // looper.
        long end = System.currentTimeMillis() + 5000;
        // opened, and the connect thread has told the screens (they show the phone notice from it)
        while (!manager.accessoryConnected || manager.connectThread.isAlive()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the app did not open the accessory");
            }
            sleep();
        }
        // Backlog 1 for the single phone connection; try-with-resources closes only the listening
        // socket, and both connected ends stay open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket phoneEnd = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            Socket pcEnd = server.accept();
            // Kept before the streams are replaced, so the wrapping descriptor can still close the
            // file Robolectric opened.
            FileInputStream accessoryFile = manager.inputStream;
            // Wraps the app's descriptor so its close also closes the loopback end, which the PC
            // sees as an unplug.
            manager.accessoryDescriptor = new ParcelFileDescriptor(manager.accessoryDescriptor) {
                @Override
                public void close() throws IOException {
                    // the link is the accessory: closing it unplugs the PC's end too
                    phoneEnd.close();
                    accessoryFile.close();
                }
            };
            // From here the app's reads and writes go over the socket instead of the plain file.
            manager.inputStream = new LinkInput(phoneEnd);
            manager.outputStream = new LinkOutput(phoneEnd);
            pc = new UsbPc(pcEnd.getInputStream(), pcEnd.getOutputStream(), pcVersion);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Lets the app handle what arrived while the link was being rewired.
        phone.settle();
        return pc;
    }

    /** Plugs the phone into a current PC, the user confirms the phone notice and types the PIN the PC shows. */
    public static UsbPc connect(Phone phone) {
        plug(phone, UsbPc.VERSION);
        phone.click("dialog_positive");
        // waitFor returns after 10 s even when not done; keys then acts on whatever screen is
        // current.
        waitFor(phone, () -> phone.current() instanceof PinCodeActivity);
        phone.keys("pin_code_input", pc.pin);
        waitFor(phone, () -> pc.isAuthenticated() && !(phone.current() instanceof PinCodeActivity));
        return pc;
    }

    /** Connected, the user allows the screen capture the PC asked for: the phone projects to the PC. */
    public static UsbPc project(Phone phone) {
        // Installed before connecting, so it is in place when the PC asks for screen capture.
        ScreenCapture.install();
        connect(phone);
        waitFor(phone, () -> captureAsked(phone));
        ScreenCapture.answer(phone, true);
        waitFor(phone, () -> UsbConnectManager.getInstance().projecting
                && UsbConnectManager.getInstance().fileServer != null);
        return pc;
    }

    /** Whether the app asked the system for the screen-capture consent (request code 1). */
    public static boolean captureAsked(Phone phone) {
        ShadowActivity.IntentForResult request;
        // Other started-for-result entries are removed; the one with code 1 is only peeked, so a
        // later call still finds it.
        while ((request = shadowOf(phone.current()).peekNextStartedActivityForResult()) != null
                && request.requestCode != 1) {
            shadowOf(phone.current()).getNextStartedActivityForResult();
        }
        return request != null;
    }

    /**
     * The start command's "usb" (see AppStart): no argument plugs the cable into a PC of the current
     * version, "old" into an older one; "pin [DIGITS]" waits for the PIN screen and types the PIN the PC
     * shows (or the digits given); "send NAME TEXT" has the PC send a file; "stop" has the PC end the cast.
     */
    public static void command(Phone phone, String args) throws InterruptedException {
        // At most 3 parts, so the text after "send NAME" may hold spaces; empty args give [""] and
        // plug a current PC.
        String[] word = args.trim().split(" ", 3);
        switch (word[0]) {
            case "":
            case "old":
                // "old" plugs a PC reporting version 12.
                plug(phone, word[0].isEmpty() ? UsbPc.VERSION : 12);
                break;
            case "pin":
                waitFor(phone, () -> phone.current() instanceof PinCodeActivity);
                // Digits given on the command line replace the PC's PIN, for example to type a
                // wrong one.
                phone.keys("pin_code_input", word.length > 1 ? word[1] : pc.pin);
                // the PIN screen closes, or shows the error
                waitFor(phone, () -> !(phone.current() instanceof PinCodeActivity)
                        || ((PinCodeActivity) phone.current()).alertText.getVisibility() == View.VISIBLE);
                break;
            case "send":
                // With no text given, the file is empty.
                pc.offerFile(word[1], "text/plain", (word.length > 2 ? word[2] : "").getBytes(StandardCharsets.UTF_8),
                        null);
                // Waits up to 5 s for the phone's answer to the transfer.
                JSONObject finish = pc.await("PCFileTransferFinish", 5000);
                System.out.println("[pc] the phone answered " + finish);
                break;
            case "stop":
                pc.send("ShutDownCastReq");
                waitFor(phone, () -> !UsbConnectManager.getInstance().accessoryConnected);
                break;
            default:
                System.out.println("usb: unknown " + args);
                break;
        }
        phone.settle();
    }

    /** Pulls the cable out. */
    public static void unplug(Phone phone) {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // Detached before the broadcast, so the app finds no accessory when it handles
        // connected=false.
        shadowOf(usb).setAttachedUsbAccessory(null);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        phone.settle();
        // Closed after settle, so the app handles the unplug before the PC's end goes away.
        if (pc != null) {
            pc.close();
            pc = null;
        }
    }

    /**
     * Lets the app's and the PC's threads work for a moment (they run outside the main looper), then
     * runs what they posted to the main thread.
     */
    public static Phone waitFor(Phone phone, java.util.function.BooleanSupplier done) {
        // Gives up quietly after 10 s; the caller checks the state itself.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep();
            phone.settle();
        }
        return phone.settle();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the caller's loop keeps going.
            Thread.currentThread().interrupt();
        }
    }

    /** The accessory's input, read from the phone's end of the link. */
    private static final class LinkInput extends FileInputStream {
        private final Socket socket;
        private final InputStream in;

        LinkInput(Socket socket) throws IOException {
            // An empty descriptor only to satisfy the constructor; reads, available and close are
            // overridden to use the socket.
            super(new FileDescriptor());
            this.socket = socket;
            this.in = socket.getInputStream();
        }

        @Override
        public int read() throws IOException {
            return in.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            // Overridden too, so this read goes to the socket rather than to the empty descriptor.
            return in.read(b, 0, b.length);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return in.read(b, off, len);
        }

        @Override
        public int available() throws IOException {
            return in.available();
        }

        @Override
        public void close() throws IOException {
            // Closes the whole socket, so the LinkOutput on the same socket closes as well.
            socket.close();
        }
    }

    /** The accessory's output, written to the phone's end of the link. */
    private static final class LinkOutput extends FileOutputStream {
        private final Socket socket;
        private final OutputStream out;

        LinkOutput(Socket socket) throws IOException {
            // Same empty descriptor as LinkInput; each write and close goes to the socket.
            super(new FileDescriptor());
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            out.write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // Closes the whole socket, input side included.
            socket.close();
        }
    }
}
