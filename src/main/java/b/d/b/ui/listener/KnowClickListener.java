/*
 * Click listener for a know button; it only logs the click and changes no state.
 */
package b.d.b.ui.listener;

import android.view.View;

import app.log.AppLog;

import com.huawei.kassistant.ui.activity.MainActivity;

public final class KnowClickListener implements View.OnClickListener {
    public static final KnowClickListener INSTANCE = new KnowClickListener();

    @Override
    public final void onClick(View view) {
        AppLog.log(MainActivity.TAG, "user has click know button ");
    }
}
