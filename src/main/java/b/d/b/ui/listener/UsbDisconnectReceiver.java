/*
 * Closes PinCodeActivity when a broadcast reports that the USB link is gone.
 */
package b.d.b.ui.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.AppLog;

import com.huawei.kassistant.ui.activity.PinCodeActivity;

public class UsbDisconnectReceiver extends BroadcastReceiver {
    public final PinCodeActivity activity;

    public UsbDisconnectReceiver(PinCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing connected extra reads as false and is treated as a disconnect.
        boolean connected = intent.getBooleanExtra("connected", false);
        if (!connected) {
            AppLog.info(PinCodeActivity.TAG, "usb disconnected, then finished");
            // Pending timeout messages are removed first, so none of them fires after the activity
            // has finished.
            activity.timeoutHandler.removeCallbacksAndMessages(null);
            activity.finish();
        }
    }
}
