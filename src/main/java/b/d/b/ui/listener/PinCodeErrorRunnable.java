/*
 * Resets the PIN view after a wrong code and picks a message based on failedTimes. Every third
 * failure shows a red alert and schedules a timeout message; any other failure shows a retry hint
 * in the secondary font color.
 */
package b.d.b.ui.listener;

import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.huawei.kassistant.R;
import com.huawei.kassistant.customize.view.PinCodeView;
import com.huawei.kassistant.ui.activity.PinCodeActivity;

public final class PinCodeErrorRunnable implements Runnable {
    public final PinCodeActivity activity;

    public PinCodeErrorRunnable(PinCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.pinCodeView.clear();
        PinCodeView pinCodeView = activity.pinCodeView;
        // Focusing the hidden input and requesting the soft keyboard lets the user type the next
        // attempt right away.
        pinCodeView.hiddenInput.requestFocus();
        pinCodeView.inputMethodManager.showSoftInput(pinCodeView.hiddenInput, InputMethodManager.SHOW_IMPLICIT);
        activity.pinCodeView.showError = true;
        activity.pinCodeView.invalidate();
        TextView alertText;
        int color;
        // Example: a failedTimes of 4 gives 4 % 3 = 1 and the retry hint; 6 gives 0 and the alert
        // branch, and so would 0.
        if ((activity.failedTimes % 3) == 0) {
            // Clearing all pending messages first leaves a single timeout, due 60000 ms after this
            // failure.
            activity.timeoutHandler.removeCallbacksAndMessages(null);
            activity.timeoutHandler.sendEmptyMessageDelayed(0, 60000);
            activity.alertText.setVisibility(View.VISIBLE);
            activity.alertText.setText(R.string.pin_code_error_alert);
            alertText = activity.alertText;
            color = Color.RED;
        } else {
            activity.alertText.setVisibility(View.VISIBLE);
            activity.alertText.setText(R.string.error_pin_code_and_retry);
            alertText = activity.alertText;
            color = activity.getColor(R.color.font_second);
        }
        alertText.setTextColor(color);
    }
}
