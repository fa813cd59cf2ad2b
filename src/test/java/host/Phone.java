package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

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
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<ComponentName, Service> services = new HashMap<>();
    private CharSequence lastToast;

    /** Permissions the user grants at run time; the others are granted when the app is installed. */
    private static final List<String> RUNTIME = Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);

    /** Starts the app from its launcher activity, as the home screen does. */
    public Phone launch() {
        try {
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
            System.out.println("[phone] opens outside the app: " + intent);
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                stack.peek().pause().stop();
            }
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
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
                service = Robolectric.buildService(type, intent).create().get();
                services.put(intent.getComponent(), service);
            }
            service.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Service service(Class<? extends Service> type) {
        return services.get(new ComponentName(RuntimeEnvironment.getApplication(), type));
    }

    private void finishTop() {
        ActivityController<? extends Activity> top = stack.pop();
        ShadowActivity finished = shadowOf(top.get());
        top.pause().stop().destroy();
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.peek();
            ShadowActivity.IntentForResult request = shadowOf(below.get()).peekNextStartedActivityForResult();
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
        find(idName).performClick();
        return settle();
    }

    public Phone type(String idName, String text) {
        ((TextView) find(idName)).setText(text);
        return settle();
    }

    /** Answers the app's last permission request as the user would: allow or deny all it asked. */
    public Phone answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return settle();
    }

    public Phone back() {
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
        if (toast != null && toast != lastToast) {
            out.append("toast: ").append(toast).append('\n');
            lastToast = toast;
        }
        for (View screen : screens()) {
            describe(screen, 0, out);
        }
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
            out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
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
