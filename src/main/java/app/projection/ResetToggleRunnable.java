package app.projection;

/**
 * ResetToggleRunnable
 */
public final class ResetToggleRunnable implements Runnable {
    public final WifiProjectionFragment bluetoothFragment;

    /**
     * Unchecks the audio switch, refreshes the UI with true, resets projection and then dismisses
     * any open dialog.
     */
    @Override
    public final void run() {
        final WifiProjectionFragment bluetoothFragment = this.bluetoothFragment;
        bluetoothFragment.audioSwitch.setChecked(false);
        bluetoothFragment.updateUi(true);
        bluetoothFragment.projectionHelper.showDisconnectNotification();
        bluetoothFragment.dismissDialog();
    }

    public ResetToggleRunnable(final WifiProjectionFragment fragment) {
        this.bluetoothFragment = fragment;
    }
}
