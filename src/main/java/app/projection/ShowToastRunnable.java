package app.projection;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import app.log.AppLog;
import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.R;

/**
 * ShowToastRunnable
 *
 */
public final class ShowToastRunnable implements Runnable {
    public final WifiProjectionFragment fragment;

    public final int toastMode;

    /**
     * Mode 0 shows the custom toast layout. Any other mode shows the disconnect notification. The toast field in
     * AppLog is shared, so the earlier toast is cancelled first to keep two from stacking.
     */
    @Override
    public final void run() {
        final int mode = this.toastMode;
        if (mode == 0) {
            if (AppLog.toast != null) {
                AppLog.toast.cancel();
            }
            final View customerView = LayoutInflater.from(KpApplication.instance).inflate(R.layout.toast_customer, null);
            AppLog.toast = new Toast(KpApplication.instance);
            AppLog.toast.setView(customerView);
            AppLog.toast.setDuration(Toast.LENGTH_LONG);
            AppLog.toast.show();
        } else {
            fragment.notificationHelper.showDisconnectNotification();
        }
    }

    public ShowToastRunnable(final WifiProjectionFragment fragment, final int mode) {
        this.fragment = fragment;
        this.toastMode = mode;
    }
}
