/*
 * Reports the result of a Bluetooth A2DP audio connect or disconnect on the Wi-Fi projection
 * screen. It closes the fragment's dialog, sets the audio switch to the outcome and shows a long
 * toast with the matching success message.
 */
package app.projection;

import android.widget.Toast;

import app.log.AppLog;
import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.R;

/**
 * A2dpConnectionStateRunnable
 */
public final class A2dpConnectionStateRunnable implements Runnable {
    public final WifiProjectionFragment fragment;

    public final boolean connected;

    @Override
    public final void run() {
        fragment.dismissDialog();
        fragment.audioSwitch.setChecked(connected);
        final int messageId = connected ? R.string.bt_a2dp_connect_success : R.string.bt_a2dp_disconnect_success;
        AppLog.showToast(KpApplication.instance.getString(messageId), Toast.LENGTH_LONG);
    }

    public A2dpConnectionStateRunnable(final WifiProjectionFragment fragment, final boolean connected) {
        this.fragment = fragment;
        this.connected = connected;
    }
}
