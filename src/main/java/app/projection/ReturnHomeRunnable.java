/*
 * Shows the stop button and hides the notice text on the USB projection screen, then sends the
 * user to the home screen. This reverses the visibility changes made by
 * ShowProjectionNoticeRunnable.
 */
package app.projection;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * ReturnHomeRunnable
 */
public final class ReturnHomeRunnable implements Runnable {
    public final UsbProjectionFragment fragment;

    public final Activity activity;

    @Override
    public final void run() {
        fragment.stopButton.setVisibility(View.VISIBLE);
        fragment.noticeText.setVisibility(View.GONE);
        // A MAIN intent in the HOME category opens the launcher, which puts this app in the
        // background.
        final Intent intent = new Intent("android.intent.action.MAIN");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.HOME");
        activity.startActivity(intent);
    }

    public ReturnHomeRunnable(final UsbProjectionFragment fragment, final Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }
}
