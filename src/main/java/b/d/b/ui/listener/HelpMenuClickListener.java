/*
 * Opens the help and about dropdown under MainActivity's menu button. The MenuPopup is built on
 * the first click, with the activity as its item listener, and kept on the activity so later
 * clicks reuse it.
 */
package b.d.b.ui.listener;

import android.view.Gravity;
import android.view.View;

import ui.dialog.MenuPopup;

import com.huawei.kassistant.R;
import com.huawei.kassistant.ui.activity.MainActivity;

public final class HelpMenuClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public HelpMenuClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.menuPopup == null) {
            activity.menuPopup = new MenuPopup(activity, new int[]{R.string.menu_help, R.string.menu_about});
            activity.menuPopup.listener = activity;
        }
        activity.menuPopup.showAsDropDown(activity.menuButton, 0, 0, Gravity.END);
    }
}
