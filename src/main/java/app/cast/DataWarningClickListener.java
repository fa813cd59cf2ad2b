/*
 * Click handler that shows the manager's mobile-data warning again; the manager shows nothing once
 * the activity is gone.
 */
package app.cast;

import android.view.View;

public final class DataWarningClickListener implements View.OnClickListener
{
    public final WifiCastManager manager;
    
    public DataWarningClickListener(final WifiCastManager manager) {
        this.manager = manager;
    }
    
    @Override
    public final void onClick(final View view) {
        this.manager.showDataWarning();
    }
}
