/*
 * Sets whether the audio switch on the Wi-Fi projection screen can be used, after first closing
 * the dialog. When enabled, the switch is shown at full opacity and the notification is cleared.
 * Otherwise the switch is unchecked, dimmed and a connect-failed notification is posted.
 */
package app.projection;

/**
 * ToggleEnabledRunnable
 */
public final class ToggleEnabledRunnable implements Runnable {
    public final WifiProjectionFragment fragment;

    public final boolean enabled;

    @Override
    public final void run() {
        fragment.dismissDialog();
        fragment.audioSwitch.setClickable(enabled);
        if (enabled) {
            fragment.notificationHelper.cancelNotification();
            fragment.audioSwitch.setAlpha(1.0f);
            return;
        }
        fragment.audioSwitch.setChecked(false);
        fragment.audioSwitch.setAlpha(0.5f);
        fragment.notificationHelper.showConnectFailedNotification();
    }

    public ToggleEnabledRunnable(final WifiProjectionFragment fragment, final boolean enabled) {
        this.fragment = fragment;
        this.enabled = enabled;
    }
}
