package app.projection;

/**
 * ClearCheckRunnable
 */
public final class ClearCheckRunnable implements Runnable {
    public final WifiProjectionFragment fragment;

    /**
     * Refreshes the fragment's UI with false, the opposite argument to ResetToggleRunnable.
     */
    @Override
    public final void run() {
        this.fragment.updateUi(false);
    }

    public ClearCheckRunnable(final WifiProjectionFragment fragment) {
        this.fragment = fragment;
    }
}
