// Stand-in for the phone: the start command, the app in Robolectric driven from standard input.
package host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The start command (tools/start.sh): boots the app in Robolectric from its launcher activity,
 * prints the screen, and reads commands from standard input: show, click ID, type ID TEXT, allow, deny (the last permission request), back,
 * wait MS, tap TEXT, files DIR (into the phone's MediaStore), pull ID
 * (pull to refresh), return (leave the app and come back), notification (tap the latest), recreate, recents
 * (swipe the app away), launch (start it again from the launcher), scan [TEXT] (the camera sees a QR code, the PC's
 * when no text), pc ... (the PC's user, see
 * WifiPcHost), usb [old|pin [DIGITS]|send NAME TEXT|stop] (the USB cable and its PC, see UsbCable), unplug, keys ID
 * DIGITS (typed one by one), cast allow|deny|pause|play|teardown|latency MS|touch X Y|key CODE (the screen-casting
 * consent and the PC's projection, see ScreenCapture), accessibility (turn the app's service on), bluetooth allow|deny|on|off|pc on|pc off, quit.
 * Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneWifi.class, PhoneInput.class})
public class AppStart {
    // Runs this class through JUnitCore so run executes under Robolectric's runner. Failure traces
    // are printed, and the exit code is 0 only on success.
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Before launch, WifiPcHost's PC is placed beside the phone and screen capture is
        // installed, with its compositor started.
        Phone phone = new Phone();
        WifiPcHost.beside(phone, WifiPcHost.pc());
        ScreenCapture.install();
        ScreenCapture.startCompositor();
        phone.launch();
        // The screen is printed after launch and after every line read, even an unknown one.
        System.out.print(phone.show());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // A limit of 3 keeps everything after the ID as one word, so TEXT may contain spaces.
            String[] word = line.trim().split(" ", 3);
            try {
                switch (word[0]) {
                    case "click":
                        phone.click(word[1]);
                        break;
                    case "type":
                        // "type ID" with no text types an empty string.
                        phone.type(word[1], word.length > 2 ? word[2] : "");
                        break;
                    case "allow":
                    case "deny":
                        phone.answerPermissions(word[0].equals("allow"));
                        break;
                    case "back":
                        phone.back();
                        break;
                    case "wait":
                        // the app's background threads and its clock (System.currentTimeMillis) run in real time:
                        // let MS pass for them and for the main looper, slice by slice, so what they post runs too
                        for (long left = Long.parseLong(word[1]); left > 0; left -= 100) {
                            // For example, wait 250 is slept as 100, then 100, then 50 ms.
                            long slice = Math.min(left, 100);
                            Thread.sleep(slice);
                            phone.waitFor(slice);
                        }
                        break;
                    case "tap":
                        // tap takes the rest of the line after "tap ", spaces included, not only
                        // word[1].
                        phone.tap(line.trim().substring(4));
                        break;
                    case "files":
                        PhoneFiles.addFolder(new java.io.File(word[1]));
                        break;
                    case "notification":
                        StatusBar.tapLatest(phone);
                        break;
                    case "pull":
                        phone.pull(word[1]);
                        break;
                    case "return":
                        phone.leaveAndReturn();
                        break;
                    case "recreate":
                        phone.recreate();
                        break;
                    case "recents":
                        phone.removeTask();
                        break;
                    case "launch":
                        phone.launch();
                        break;
                    case "scan":
                        // "scan " is 5 characters, so substring(5) keeps the whole text; with no
                        // text the PC's own QR text is scanned.
                        WifiPcHost.scan(phone, word.length > 1 ? line.trim().substring(5) : WifiPcHost.pc().qrText());
                        break;
                    case "pc":
                        // "pc " is 3 characters; a bare "pc" passes an empty command.
                        WifiPcHost.command(word.length > 1 ? line.trim().substring(3) : "");
                        break;
                    case "accessibility":
                        // the user turns the app's service on in the phone's accessibility settings
                        phone.settings.enableService();
                        phone.settle();
                        break;
                    case "bluetooth":
                        // allow|deny: the system's "turn Bluetooth on?" dialog; on|off: the phone's radio; pc on|off
                        if (word[1].equals("pc")) {
                            phone.bluetooth.pc(word[2].equals("on"));
                        } else if (word[1].equals("on") || word[1].equals("off")) {
                            phone.bluetooth.power(word[1].equals("on"));
                        } else {
                            phone.bluetooth.answer(word[1].equals("allow"));
                        }
                        phone.settle();
                        break;
                    case "usb":
                        // "usb " is 4 characters; the rest goes to UsbCable unsplit.
                        UsbCable.command(phone, word.length > 1 ? line.trim().substring(4) : "");
                        break;
                    case "cast":
                        // allow|deny: the system's screen-casting consent; pause|play|teardown|latency MS|touch X Y|key
                        // CODE: the PC's user on its projection (see ScreenCapture)
                        if (word[1].equals("allow") || word[1].equals("deny")) {
                            ScreenCapture.answer(phone, word[1].equals("allow"));
                            // ScreenCapture gets 5000 ms to act on the answer before the screen is
                            // printed.
                            ScreenCapture.run(phone, 5000);
                        } else {
                            // "cast " is 5 characters; the rest is split on spaces into the action
                            // and its numbers.
                            ScreenCapture.sink(phone, line.trim().substring(5).split(" "));
                        }
                        break;
                    case "unplug":
                        UsbCable.unplug(phone);
                        break;
                    case "keys":
                        phone.keys(word[1], word.length > 2 ? word[2] : "");
                        break;
                    case "quit":
                        // quit ends run, and so does the end of input; main then exits with 0
                        // unless the run failed.
                        return;
                    default:
                        // An unknown command changes nothing.
                        break;
                }
                System.out.print(phone.show());
            } catch (RuntimeException | IOException e) {
                System.out.println("! " + e);
            }
        }
    }
}
