/*
 * Shows a web page whose address comes from the "protocol_type" extra and uses the "title" extra
 * as the text of the back control. initView loads the page and then changes the WebView settings:
 * content access and geolocation off, single-column layout, overview mode and no vertical
 * scrollbar. Tapping the back text closes the screen.
 */
package com.huawei.kassistant.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import app.base.BaseActivity;

import com.huawei.kassistant.R;

public class WebActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public int getLayoutResId() {
        return R.layout.activity_user_agreement;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        String protocol = getIntent().getStringExtra("protocol_type");
        WebView webview = findViewById(R.id.wb_user_agreement);
        webview.loadUrl(protocol);
        webview.getSettings().setAllowContentAccess(false);
        webview.getSettings().setGeolocationEnabled(false);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.setVerticalScrollBarEnabled(false);
        TextView webTitleBack = findViewById(R.id.web_title_back);
        webTitleBack.setOnClickListener(this);
        String protocolTitle = getIntent().getStringExtra("title");
        // A missing title extra leaves the back control with empty text instead of null.
        webTitleBack.setText(protocolTitle == null ? "" : protocolTitle);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.web_title_back) {
            finish();
        }
    }
}
