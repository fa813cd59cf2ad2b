package app.projection;

import android.view.View;

/**
 * FinishProjectionClickListener
 */
public final class FinishProjectionClickListener implements View.OnClickListener {
    public final UsbProjectionFragment projectionFragment;

    @Override
    public final void onClick(final View view) {
        // Stopping runs on the fragment's executor, not the UI thread, so the click handler
        // returns at once.
        this.projectionFragment.executor.execute(StopProjectionTask.INSTANCE);
    }

    public FinishProjectionClickListener(final UsbProjectionFragment fragment) {
        this.projectionFragment = fragment;
    }
}
