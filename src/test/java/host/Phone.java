// Stand-in for the phone: starts what the app asks for, keeps the back stack, shows the screen.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's part under Robolectric: it starts the activities and services that the app asks for, keeps the back
 * stack, hands results back, and shows the screen as text. Used by the start command (AppStart) and by the tests.
 */
public class Phone {
    /**
     * The head is the current activity (push and peek), and the last element is the root that
     * launch started.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<ComponentName, Service> services = new HashMap<>();
    /**
     * This holds the toast count already printed by show(), so each toast appears in one show()
     * only.
     */
    private int toasts;
    /** What the app opened outside itself (Settings pages, the browser ...), oldest first. */
    public final List<Intent> outside = new ArrayList<>();
    private final Map<String, Integer> denials = new HashMap<>();
    /** The phone's own Settings screens (walked by the app's accessibility service) and its Bluetooth. */
    public final SettingsScreens settings = new SettingsScreens();
    /**
     * Bluetooth starts on. Building the stack also resets its shared state and the profile
     * manager.
     */
    public final BluetoothStack bluetooth = new BluetoothStack(true);

    /** Permissions the user grants at run time; the others are granted when the app is installed. */
    private static final List<String> RUNTIME = Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);

    /** Starts the app from its launcher activity, as the home screen does. */
    public Phone launch() {
        // The latest launched phone is the one PhoneInput reaches.
        PhoneInput.phone = this;
        UsbCable.reset();
        WifiPcHost.reset();
        // nor a screen of an earlier run listening for local broadcasts
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // This runs on every launch. install returns early when already in place.
        LegacyMediaStore.install();
        try {
            // Every requested permission outside RUNTIME is granted at install. The RUNTIME ones
            // stay denied until answerPermissions(true).
            for (String permission : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions) {
                if (!RUNTIME.contains(permission)) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // This is null if the app has no launcher activity, and startActivity then fails.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        startActivity(intent);
        return settle();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Lets the main thread run for the given time, then answers what the app asked of the phone. */
    public Phone waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return settle();
    }

    /** Runs what is due on the main thread and starts, stops and finishes what the app asked for. */
    public Phone settle() {
        // Each round handles one pending item and then idles again, since starting or finishing
        // can queue more. After 100 rounds it returns with work left and no error, so activities
        // that keep starting each other cannot hang a test.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                startActivity(next);
                continue;
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            if (stopped != null) {
                Service gone = services.remove(stopped.getComponent());
                if (gone != null) {
                    gone.onDestroy();
                }
                continue;
            }
            Service stoppedItself = services.values().stream().filter(running -> shadowOf(running).isStoppedBySelf())
                    .findFirst().orElse(null);
            if (stoppedItself != null) {
                services.values().remove(stoppedItself);
                stoppedItself.onDestroy();
                continue;
            }
            // Only the top is checked, so a finishing activity lower down waits until it surfaces.
            if (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                finishTop();
                continue;
            }
            break;
        }
        return this;
    }

    private void startActivity(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName()
                .equals(RuntimeEnvironment.getApplication().getPackageName())) {
            // This is read before opens. If Settings was already covering the app, the app is
            // already stopped and must not be stopped twice.
            boolean covered = settings.showing();
            if (settings.opens(intent)) {
                if (!covered && !stack.isEmpty()) {
                    stack.peek().pause().stop();
                }
                settings.drive();
                return;
            }
            if (bluetooth.opens(intent, current())) {
                return;
            }
            System.out.println("[phone] opens outside the app: " + intent);
            // Permission requests are logged but not kept in outside. They are answered with
            // answerPermissions.
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                outside.add(intent);
            }
            return;
        }
        // close() is true when Settings was showing, so the app is resumed first and the new
        // activity then pauses it in the usual order.
        if (settings.close() && !stack.isEmpty()) {
            // the app comes back to the front from the phone's Settings
            stack.peek().restart().start().resume();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            // singleTask, singleTop and CLEAR_TOP/SINGLE_TOP bring the running instance back with onNewIntent
            int mode = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0).launchMode;
            // Launch mode comes from the manifest. singleTask or CLEAR_TOP looks for an instance
            // anywhere in the stack, while singleTop only applies when the current activity is of
            // that type. If no live instance is found, a new one is pushed.
            boolean reuse = mode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            boolean onTop = !stack.isEmpty() && type.isInstance(current())
                    && (mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
            if (reuse || onTop) {
                // The deque iterates from the top down, so the nearest instance is reused. This
                // returns right after changing the stack that the for-each walks.
                for (ActivityController<? extends Activity> running : stack) {
                    if (type.isInstance(running.get()) && !running.get().isFinishing()) {
                        // Everything above the reused instance is finished. For example, with A,
                        // B, C on the stack and CLEAR_TOP for A, C and B go, and A gets
                        // onNewIntent. finishTop resumes the one below each time, so B is briefly
                        // resumed before it finishes.
                        while (stack.peek() != running) {
                            stack.peek().get().finish();
                            finishTop();
                        }
                        running.pause().newIntent(intent).resume();
                        return;
                    }
                }
            }
            if (!stack.isEmpty()) {
                stack.peek().pause().stop();
            }
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startService(Intent intent) {
        Service service = services.get(intent.getComponent());
        try {
            if (service == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                        intent.getComponent().getClassName());
                // The service is created once per component. Each later start only calls
                // onStartCommand again.
                service = Robolectric.buildService(type, intent).create().get();
                services.put(intent.getComponent(), service);
            }
            // Flags are always 0 and startId is always 1, even on repeated starts of one running
            // service.
            service.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Service service(Class<? extends Service> type) {
        // This is null when that service is not running.
        return services.get(new ComponentName(RuntimeEnvironment.getApplication(), type));
    }

    private void finishTop() {
        ActivityController<? extends Activity> top = stack.pop();
        ShadowActivity finished = shadowOf(top.get());
        top.pause().stop().destroy();
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.peek();
            ShadowActivity.IntentForResult request = shadowOf(below.get()).peekNextStartedActivityForResult();
            // filterEquals compares action, data, type, class and categories but not extras. A
            // result reaches the activity below only if its last startActivityForResult matches
            // the finished one. It is delivered before that activity resumes.
            if (request != null && top.getIntent().filterEquals(request.intent)) {
                shadowOf(below.get()).receiveResult(request.intent, finished.getResultCode(),
                        finished.getResultIntent());
            }
            below.restart().start().resume();
        }
    }

    /** What is on screen, topmost first: a popup, a dialog, the current activity's window. */
    public List<View> screens() {
        List<View> screens = new ArrayList<>();
        // Only the latest popup and the latest dialog are looked at, and only while showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            screens.add(popup.getContentView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screens.add(dialog.getWindow().getDecorView());
        }
        if (current() != null) {
            screens.add(current().getWindow().getDecorView());
        }
        return screens;
    }

    /**
     * An unknown name gives id 0, which matches no view, so the exception follows. The topmost
     * screen that has the id wins.
     */
    public View find(String idName) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        for (View screen : screens()) {
            View view = screen.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " on screen");
    }

    public Phone click(String idName) {
        View view = find(idName);
        // a finger on it: a real tap presses the view while it clicks
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        return settle();
    }

    /** Taps the view that shows this text (a menu item, a list row), topmost screen first; scrolls lists to it. */
    public Phone tap(String text) {
        // Visible text is tried first. Otherwise every list is scrolled row by row and settled, so
        // off-screen rows get bound and can be found.
        View view = withText(text);
        for (View screen : screens()) {
            for (int i = 0; view == null && i < lists(screen).size(); i++) {
                RecyclerView list = lists(screen).get(i);
                for (int row = 0; view == null && row < list.getAdapter().getItemCount(); row++) {
                    list.scrollToPosition(row);
                    settle();
                    view = withText(text);
                }
            }
        }
        if (view == null) {
            throw new IllegalArgumentException("no \"" + text + "\" on screen");
        }
        // Row texts are usually not clickable themselves, so this climbs to the nearest clickable
        // parent. If there is none, the root view gets the click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        return settle();
    }

    private static List<RecyclerView> lists(View view) {
        List<RecyclerView> lists = new ArrayList<>();
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            lists.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists.addAll(lists(((ViewGroup) view).getChildAt(i)));
            }
        }
        return lists;
    }

    private View withText(String text) {
        for (View screen : screens()) {
            ArrayList<View> found = new ArrayList<>();
            screen.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                // findViewsWithText matches any text that contains the string, ignoring case, so
                // only an exact match is taken here.
                if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                    return view;
                }
            }
        }
        return null;
    }

    /** Pulls the view down from its top edge, as the user does to refresh a list. */
    public Phone pull(String idName) {
        View view = find(idName);
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The gesture presses at y=1, makes ten moves 60 px apart down to y=601, and lifts at
        // y=601 after 110 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 1 + i * 60, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, 601, 0));
        // Robolectric draws no frames, and frames are what run a view's animation to its end: end them here
        endAnimations(view);
        // The second of waiting lets delayed refresh callbacks run.
        return waitFor(1000);
    }

    private static void endAnimations(View view) {
        if (view.getAnimation() != null) {
            try {
                // onAnimationEnd is protected in View, hence reflection. It gives listeners the
                // end they would get after the last frame.
                java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(view);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            view.clearAnimation();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The user leaves the app (home, or a Settings page the app opened) and comes back to it. */
    public Phone leaveAndReturn() {
        // The stack must not be empty. The settle in between lets work triggered by onStop run
        // while the app is away.
        stack.peek().pause().stop();
        settle();
        stack.peek().restart().start().resume();
        return settle();
    }

    /** The system recreates the current screen (rotation, or the app restored after the process was killed). */
    public Phone recreate() {
        stack.peek().recreate();
        return settle();
    }

    /** The user swipes the app away in Recents: running services hear onTaskRemoved, the screens go. */
    public Phone removeTask() {
        // The bottom of the stack holds the intent the task was started with. It is null when no
        // activity is left.
        Intent root = stack.isEmpty() ? null : stack.peekLast().getIntent();
        for (Service service : new ArrayList<>(services.values())) {
            service.onTaskRemoved(root);
        }
        settle();
        while (!stack.isEmpty()) {
            stack.peek().get().finish();
            finishTop();
        }
        return settle();
    }

    public Phone type(String idName, String text) {
        View box = find(idName);
        // a search box or the like: the user types into the edit field inside it
        while (!(box instanceof TextView) && box instanceof ViewGroup && ((ViewGroup) box).getChildCount() > 0) {
            box = ((ViewGroup) box).getChildAt(0);
        }
        ((TextView) box).setText(text);
        return settle();
    }

    /** Types the text key by key at the end of the field, as the keyboard does. */
    public Phone keys(String idName, String text) {
        TextView field = (TextView) find(idName);
        for (char key : text.toCharArray()) {
            // It settles after each character, so text watchers see every intermediate text, as
            // with a keyboard.
            field.append(String.valueOf(key));
            settle();
        }
        return this;
    }

    /** Answers the app's last permission request as the user would: allow or deny all it asked. */
    public Phone answerPermissions(boolean allow) {
        // This needs a pending request on the current activity. Results are filled in the same
        // order as the requested permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (!allow) {
                // after the first denial the app may explain itself; after the second the phone asks no more
                int denied = denials.merge(request.requestedPermissions[i], 1, Integer::sum);
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                        .setShouldShowRequestPermissionRationale(request.requestedPermissions[i], denied == 1);
            }
        }
        // the dialog is answered, so the activity may ask again (the system's answer clears this flag)
        org.robolectric.util.ReflectionHelpers.setField(current(), "mHasCurrentPermissionsRequest", false);
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return settle();
    }

    public Phone back() {
        if (settings.showing()) {
            // back() is false once the last Settings page closes, so the app comes to the front
            // again.
            if (!settings.back() && !stack.isEmpty()) {
                stack.peek().restart().start().resume();
            }
            return settle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else if (current() != null) {
            current().onBackPressed();
        }
        return settle();
    }

    /** The current screen as text: one line a view, with its class, id, text and visibility. */
    public String show() {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(current() == null ? "(no activity)" : current().getClass().getSimpleName())
                .append('\n');
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // A toast is printed only if one was shown since the last show().
        if (toast != null && ShadowToast.shownToastCount() != toasts) {
            out.append("toast: ").append(toast).append('\n');
            toasts = ShadowToast.shownToastCount();
        }
        if (settings.showing()) {
            return out.append(settings.show()).toString();
        }
        for (View screen : screens()) {
            describe(screen, 0, out);
        }
        return out.toString();
    }

    static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(view.getClass().getSimpleName());
        // Only ids whose top byte is 0x7f, the app's own resource package, are named. Framework
        // ids and generated ids print without a name.
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
            out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof CompoundButton) {
            out.append(((CompoundButton) view).isChecked() ? " (on)" : " (off)");
        }
        if (view.getVisibility() == View.INVISIBLE) {
            out.append(" (invisible)");
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }
}
