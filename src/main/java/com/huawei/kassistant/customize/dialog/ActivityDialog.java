/*
 * Shows a title-less, dialog-style activity asking the user to let the app run in the background.
 * The negative button is wired to FinishDialogClickListener and the positive one to
 * OpenBackgroundAppsClickListener, each given this activity. Back presses are ignored, so the
 * dialog closes only through one of the two buttons.
 */
package com.huawei.kassistant.customize.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.base.BaseActivity;
import ui.dialog.FinishDialogClickListener;
import ui.dialog.OpenBackgroundAppsClickListener;

import com.huawei.kassistant.R;

/**
 * Dialog for asking user to open background apps.
 */
public class ActivityDialog extends BaseActivity {
    public static final int DEFAULT_MODE = 0;

    @Override
    public int getLayoutResId() {
        // Drops the title bar; Android accepts this request only before the window's content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        return R.layout.activity_dialog;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        findViewById(R.id.dialog_title).setVisibility(View.GONE);

        TextView message = findViewById(R.id.dialog_message);
        message.setText(R.string.ask_for_background_running);

        findViewById(R.id.dialog_negative).setOnClickListener(new FinishDialogClickListener(this));
        findViewById(R.id.dialog_positive).setOnClickListener(new OpenBackgroundAppsClickListener(this));
    }

    @Override
    public void onBackPressed() {
     //  do nothing on back pressed
    }
}
