/*
 * Asks the user for screen capture permission from MainActivity. It fetches the
 * MediaProjectionManager once and keeps it on the activity, and it blanks the USB fragment's
 * notice text when both fragments exist. It then starts the system capture prompt.
 */
package b.d.b.ui.listener;

import android.content.Context;
import android.media.projection.MediaProjectionManager;

import app.projection.ProjectionTabFragment;
import app.projection.UsbProjectionFragment;

import app.log.AppLog;

import com.huawei.kassistant.ui.activity.MainActivity;

public final class RequestRecordRunnable implements Runnable {
    public final MainActivity activity;

    public RequestRecordRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.projectionManager == null) {
            activity.projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        ProjectionTabFragment fragment = activity.projectionFragment;
        if (fragment != null) {
            UsbProjectionFragment usbFragment = fragment.usbFragment;
            if (usbFragment != null) {
                usbFragment.noticeText.setText("");
            }
        }
        AppLog.log(MainActivity.TAG, "user begin to request record screen permission");
        // The user's answer arrives in the activity's onActivityResult with request code 1.
        activity.startActivityForResult(activity.projectionManager.createScreenCaptureIntent(), 1);
    }
}
