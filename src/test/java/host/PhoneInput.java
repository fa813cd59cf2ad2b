// Stand-in for the phone: the system's input injection, which hands injected touches and keys to the screen on top.
package host;

import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;

/**
 * The system's input injection on top of Robolectric's InputManager, which only answers true: on the main thread, an
 * injected key goes to the topmost window on the phone's screen that takes focus, and a touch to the topmost window
 * under it. Register it with {@code @Config(shadows = PhoneInput.class)}.
 */
@Implements(InputManager.class)
public class PhoneInput extends ShadowInputManager {
    /** The phone whose screen the events reach: the last one launched. */
    static Phone phone;

    /**
     * Returns true at once, whatever happens. The event is only delivered when the main looper
     * next runs, and one that hits no window is dropped.
     */
    @Implementation
    @Override
    protected boolean injectInputEvent(InputEvent event, int mode) {
        // Read now, so the event reaches the phone that was current when it was injected.
        Phone target = phone;
        new Handler(Looper.getMainLooper()).post(() -> {
            // The first window that takes the event gets it, and later ones never see it.
            for (View screen : target.screens()) {
                View window = screen.getRootView();
                if (event instanceof KeyEvent) {
                    // a window that takes no focus (a hint bubble) leaves the keys to the one below it
                    if ((((WindowManager.LayoutParams) window.getLayoutParams()).flags
                            & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                        window.dispatchKeyEvent((KeyEvent) event);
                        return;
                    }
                } else {
                    // Robolectric lays each window out from the screen's corner: screen and window coordinates agree
                    Rect bounds = new Rect();
                    window.getGlobalVisibleRect(bounds);
                    MotionEvent touch = (MotionEvent) event;
                    // Raw coordinates are cut to whole pixels before the hit test.
                    if (bounds.contains((int) touch.getRawX(), (int) touch.getRawY())) {
                        window.dispatchTouchEvent(touch);
                        return;
                    }
                }
            }
        });
        return true;
    }
}
