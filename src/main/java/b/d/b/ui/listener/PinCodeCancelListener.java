/*
 * Cancel button handler: it finishes PinCodeActivity, then calls
 * HiChainAuthControl.setPinCodeInput with null for both arguments in place of an entered code.
 */
package b.d.b.ui.listener;

import android.view.View;

import com.huawei.kassistant.security.HiChainAuthControl;
import com.huawei.kassistant.ui.activity.PinCodeActivity;

public final class PinCodeCancelListener implements View.OnClickListener {
    public final PinCodeActivity activity;

    public PinCodeCancelListener(PinCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
        HiChainAuthControl.setPinCodeInput(null, null);
    }
}
