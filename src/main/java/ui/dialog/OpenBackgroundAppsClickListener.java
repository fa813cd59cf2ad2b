package ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import b.d.b.accessibility.AccessibilityNavigator;

import com.huawei.kassistant.KpApplication;

/**
 * Opens the system Settings so that TouchService can switch on background running for this app,
 * then closes the dialog activity.
 */
public final class OpenBackgroundAppsClickListener implements View.OnClickListener {
    public final Activity activity;

    public OpenBackgroundAppsClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Arms the settings automation from its first step; BackToAppConsumer clears it on the way back to the app.
        AccessibilityNavigator.foundApplication = false;
        AccessibilityNavigator.switchHandled = false;
        KpApplication.instance.backgroundRunningPending = true;
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        // NEW_TASK opens Settings in its own task, apart from this activity, which finishes next.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
