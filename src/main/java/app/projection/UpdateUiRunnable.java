package app.projection;

/**
 * UpdateUiRunnable
 */
public final class UpdateUiRunnable implements Runnable {
    public final WifiProjectionFragment fragment;

    /**
     * Refreshes the fragment's UI with false, the opposite argument to ResetToggleRunnable.
     */
    @Override
    public final void run() {
        this.fragment.updateUi(false);
    }

    public UpdateUiRunnable(final WifiProjectionFragment fragment) {
        this.fragment = fragment;
    }
}
