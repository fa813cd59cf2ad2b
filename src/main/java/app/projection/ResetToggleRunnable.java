/*
 * Returns the Wi-Fi projection screen to its disconnected look: it unchecks the audio switch,
 * calls updateUi(true), posts the disconnect notification and then closes the fragment's dialog.
 */
package app.projection;

/**
 * ResetToggleRunnable
 */
public final class ResetToggleRunnable implements Runnable {
    public final WifiProjectionFragment fragment;

    @Override
    public final void run() {
        fragment.audioSwitch.setChecked(false);
        fragment.updateUi(true);
        fragment.notificationHelper.showDisconnectNotification();
        fragment.dismissDialog();
    }

    public ResetToggleRunnable(final WifiProjectionFragment fragment) {
        this.fragment = fragment;
    }
}
