package app.projection;

import android.view.View;

/**
 * RunOnClickListener
 */
public final class RunOnClickListener implements View.OnClickListener {
    public final UsbProjectionFragment projectionFragment;

    @Override
    public final void onClick(final View view) {
        // Stopping runs on the fragment's executor, not the UI thread, so the click handler
        // returns at once.
        this.projectionFragment.executor.execute(StopProjectionTask.INSTANCE);
    }

    public RunOnClickListener(final UsbProjectionFragment fragment) {
        this.projectionFragment = fragment;
    }
}
