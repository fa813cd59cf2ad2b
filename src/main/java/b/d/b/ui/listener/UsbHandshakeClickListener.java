/*
 * Positive-button handler for UnsupportedPhoneRunnable's warning dialog; it repeats that class's
 * supported-phone path.
 */
package b.d.b.ui.listener;

import android.view.View;

import app.usb.aoa.UsbConnectManager;
import app.projection.ProjectionTabFragment;

import com.huawei.kassistant.ui.activity.MainActivity;

/**
 * Moves to the USB tab when possible and starts the handshake.
 */
public final class UsbHandshakeClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public UsbHandshakeClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ProjectionTabFragment fragment = this.activity.projectionFragment;
        // Tab 1 is chosen only when the projection fragment exists and supports USB; the handshake
        // starts regardless.
        if (fragment != null && fragment.usbSupported) {
            fragment.tabView.selectTab(1);
        }
        UsbConnectManager.getInstance().startHandshake();
    }
}
