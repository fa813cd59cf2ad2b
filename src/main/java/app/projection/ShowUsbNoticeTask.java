/*
 * UI-thread task posted by UsbProjectionFragment.onHandshakeDone; it makes the notice text visible
 * and switches it to the second USB projection notice string.
 */
package app.projection;

import android.view.View;

import com.huawei.kassistant.R;

public final class ShowUsbNoticeTask implements Runnable {
    public final UsbProjectionFragment fragment;

    public ShowUsbNoticeTask(UsbProjectionFragment usbProjectionFragment) {
        this.fragment = usbProjectionFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.fragment.noticeText.setVisibility(View.VISIBLE);
        this.fragment.noticeText.setText(R.string.usb_projection_notice2);
    }
}
