/*
 * Shared key listener for the WLAN loading dialog: the back key dismisses the dialog and cancels
 * the pending WLAN connect, and returning true consumes it; other keys are left to the dialog.
 */
package app.cast;

import android.content.DialogInterface;
import android.view.KeyEvent;

import app.net.wifi.WifiConnector;

public final class BackKeyListener implements DialogInterface.OnKeyListener
{
    public static final BackKeyListener INSTANCE;
    
    static {
        INSTANCE = new BackKeyListener();
    }
    
    @Override
    public final boolean onKey(final DialogInterface dialogInterface, final int n, final KeyEvent keyEvent) {
        final boolean b = n == KeyEvent.KEYCODE_BACK;
        if (b) {
            dialogInterface.dismiss();
            WifiConnector.getInstance().cancelConnect();
        }
        return b;
    }
}
