package ui.dialog;

import android.app.Activity;
import android.view.View;

/**
 * Closes the dialog activity (ActivityDialog's negative button).
 */
public final class FinishDialogClickListener implements View.OnClickListener {
    public final Activity activity;

    public FinishDialogClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Finishes only this activity. The clicked view is not used.
        activity.finish();
    }
}
