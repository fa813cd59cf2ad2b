/*
 * Shows a one-time bubble popup just above MainActivity's footer, then stores isFirstShowBubble as
 * false so later runs do nothing.
 */
package b.d.b.ui.listener;

import android.view.Gravity;
import android.view.View;

import ui.dialog.BubblePopup;

import app.log.AppLog;

import com.huawei.kassistant.R;
import com.huawei.kassistant.ui.activity.MainActivity;

public final class BubbleRunnable implements Runnable {
    public final MainActivity activity;

    public BubbleRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (AppLog.getBoolean("isFirstShowBubble", true)) {
            BubblePopup popup = new BubblePopup(activity);
            View anchor = activity.footer;
            int[] location = new int[2];
            // getLocationOnScreen fills location with the anchor's x and y; only y is used.
            anchor.getLocationOnScreen(location);
            int xOffset = popup.resources.getDimensionPixelOffset(R.dimen.bubble_dialog_x_offset);
            int yOffset = popup.resources.getDimensionPixelOffset(R.dimen.bubble_dialog_y_offset);
            // show the bubble right above the anchor view
            popup.showAtLocation(anchor, Gravity.TOP | Gravity.END, xOffset,
                location[1] - popup.getHeight() - yOffset);
            AppLog.putBoolean("isFirstShowBubble", false);
        }
    }
}
