/*
 * Stop-button handler for UsbProjectionFragment that asks for confirmation before ending
 * projection. The dialog's negative button only logs, and its positive button hands the fragment
 * to FinishProjectionClickListener.
 */
package app.projection;

import android.view.View;

import com.huawei.kassistant.R;

import ui.dialog.CustomAlertDialog;

public final class FinishDialogClickListener implements View.OnClickListener {

    public final UsbProjectionFragment fragment;

    public FinishDialogClickListener(UsbProjectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        // requireActivity throws if the fragment is no longer attached when the click arrives.
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(fragment.requireActivity());
        customAlertDialog.setMessage(R.string.ensure_finish_projection);
        customAlertDialog.setNegativeButton(R.string.continue_projection, NegativeButtonClickListener.INSTANCE);
        customAlertDialog.setPositiveButton(R.string.finish, new FinishProjectionClickListener(fragment));
        customAlertDialog.show();
    }
}
