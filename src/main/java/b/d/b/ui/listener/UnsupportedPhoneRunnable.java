/*
 * Prepares USB projection from MainActivity: it refreshes app state, selects the first footer tab
 * and reads the phone model. A supported model moves to the USB tab, when the fragment allows it,
 * and starts the handshake at once. Any other model, UNKNOWN included, first gets a warning dialog
 * that can't be cancelled.
 */
package b.d.b.ui.listener;

import b.d.b.accessibility.PhoneModel;
import app.usb.aoa.UsbConnectManager;
import app.projection.ProjectionTabFragment;
import app.util.DeviceUtils;
import ui.dialog.CustomAlertDialog;

import app.log.AppLog;

import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.R;
import com.huawei.kassistant.ui.activity.MainActivity;

public final class UnsupportedPhoneRunnable implements Runnable {
    public final MainActivity activity;

    public UnsupportedPhoneRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        KpApplication.instance.refreshState();
        activity.footer.selectTab(0);
        PhoneModel phoneModel = DeviceUtils.getPhoneModel();
        AppLog.log(DeviceUtils.TAG, "Phone Type is " + phoneModel);
        int ordinal = phoneModel.ordinal();
        // Comparing ordinals is the same as comparing the constants themselves. A constant left
        // out of this check counts as unsupported.
        boolean supported = ordinal == PhoneModel.HUAWEI_MATE_30.ordinal()
            || ordinal == PhoneModel.HUAWEI_P50.ordinal()
            || ordinal == PhoneModel.MI_10.ordinal();
        if (!supported) {
            CustomAlertDialog dialog = new CustomAlertDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage(R.string.maybe_unsupported_phone_notice);
            // Even on the warning path the handshake still runs, once the known button is pressed,
            // through UsbHandshakeClickListener.
            dialog.setPositiveButton(R.string.known, new UsbHandshakeClickListener(activity));
            dialog.show();
        } else {
            ProjectionTabFragment fragment = activity.projectionFragment;
            // Tab 1 is selected only when the projection fragment exists and reports USB support;
            // the handshake starts either way.
            if (fragment != null && fragment.usbSupported) {
                fragment.tabView.selectTab(1);
            }
            UsbConnectManager.getInstance().startHandshake();
        }
    }
}
