/*
 * Puts the USB projection screen into notice mode. It hides the stop button and shows the notice
 * text with the first USB projection notice string; ReturnHomeRunnable undoes both visibility
 * changes.
 */
package app.projection;

import android.view.View;

import com.huawei.kassistant.R;

/**
 * ShowProjectionNoticeRunnable
 */
public final class ShowProjectionNoticeRunnable implements Runnable {
    public final UsbProjectionFragment projectionFragment;

    @Override
    public final void run() {
        projectionFragment.stopButton.setVisibility(View.GONE);
        projectionFragment.noticeText.setVisibility(View.VISIBLE);
        projectionFragment.noticeText.setText(R.string.usb_projection_notice1);
    }

    public ShowProjectionNoticeRunnable(final UsbProjectionFragment fragment) {
        this.projectionFragment = fragment;
    }
}
