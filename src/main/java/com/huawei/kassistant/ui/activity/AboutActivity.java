/*
 * Shows the about screen: the version line, plus clicks that open a local asset page in
 * WebActivity or close the screen. onClick switches on the clicked view's id. The agreement and
 * open-source entries each pass WebActivity an asset URL under "protocol_type" and a localized
 * heading under "title".
 */
package com.huawei.kassistant.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.base.BaseActivity;

import com.huawei.kassistant.R;

import java.util.Locale;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 点击事件：打开用户协议、开源软件声明或返回
     *
     * @param view 入参
     */
    @Override
    public void onClick(View view) {
        String privacyTitle;
        Intent intent;
        switch (view.getId()) {
            // The agreement and open-source cases differ only in the asset file and the heading
            // string they pass.
            case R.id.more_privacy:
                privacyTitle = getString(R.string.user_agreement_title);
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("protocol_type", "file:///android_asset/webview/user_agreement.html");
                intent.putExtra("title", privacyTitle);
                startActivity(intent);
                break;
            case R.id.more_open_source:
                privacyTitle = getString(R.string.open_source_protocol);
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("protocol_type", "file:///android_asset/webview/open_source_software_notice.html");
                intent.putExtra("title", privacyTitle);
                startActivity(intent);
                break;
            case R.id.about_back:
                finish();
                break;
            // The update entry gets a click listener in initView, but its click does nothing here,
            // like any unknown id.
            case R.id.more_update:
            default:
                break;
        }
    }

    /**
     * 获取About Activity布局
     *
     * @return 布局资源
     */
    @Override
    public int getLayoutResId() {
        return R.layout.activity_about;
    }

    /**
     * 关于界面的初始化方法
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        TextView topText = findViewById(R.id.more_version_info);
        // The version string is fixed in code and inserted into the kp_assistant format string.
        // Locale.ENGLISH keeps that formatting independent of the device language.
        topText.setText(String.format(Locale.ENGLISH, getString(R.string.kp_assistant), "1.0.13"));
        findViewById(R.id.more_update).setOnClickListener(this);
        findViewById(R.id.more_privacy).setOnClickListener(this);
        findViewById(R.id.more_open_source).setOnClickListener(this);
        findViewById(R.id.about_back).setOnClickListener(this);
    }
}
