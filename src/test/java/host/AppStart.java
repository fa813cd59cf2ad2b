package host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start command (tools/start.sh): boots the app in Robolectric from its launcher activity,
 * prints the screen, and reads commands from standard input: show, click ID, type ID TEXT, allow, deny (the last permission request), back,
 * wait MS, quit.
 * Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone().launch();
        System.out.print(phone.show());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] word = line.trim().split(" ", 3);
            try {
                switch (word[0]) {
                    case "click":
                        phone.click(word[1]);
                        break;
                    case "type":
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
                        phone.waitFor(Long.parseLong(word[1]));
                        break;
                    case "quit":
                        return;
                    default:
                        break;
                }
                System.out.print(phone.show());
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
    }
}
