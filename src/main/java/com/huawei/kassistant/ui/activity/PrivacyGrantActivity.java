/*
 * Shows the user agreement prompt, adds a tappable link span and black highlights to its text, and
 * stores the user's choice. Agreeing saves true under "isHasAgreePrivacy" and opens MainActivity;
 * disagreeing saves false. Either button, or any other view id, closes the screen.
 */
package com.huawei.kassistant.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import app.base.BaseActivity;
import b.d.b.ui.listener.PrivacyLinkSpan;

import app.log.AppLog;

import com.huawei.kassistant.R;

public class PrivacyGrantActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 日志标签
     */
    public static final String TAG = PrivacyGrantActivity.class.getSimpleName();

    /**
     * 协议TextView
     */
    public TextView privacyText;

    /**
     * Each pair is a start and an exclusive end character offset into the prompt text, and each
     * range is coloured black in initView. The text must be at least 85 characters long, or
     * setSpan throws.
     */
    public int[][] highlightRanges = {
            {7, 10},
            {12, 14},
            {17, 19},
            {36, 38},
            {65, 69},
            {81, 85}};

    @Override
    public int getLayoutResId() {
        return R.layout.activity_user_argreement_grant;
    }

    /**
     * 初始化协议弹窗
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        findViewById(R.id.disagree_agreement).setOnClickListener(this);
        findViewById(R.id.agree_agreement).setOnClickListener(this);
        privacyText = findViewById(R.id.tv_privacy);
        // 处理用户点击协议超链接，弹出协议界面
        String privacyTextMsg = privacyText.getText().toString();
        SpannableString style = new SpannableString(privacyTextMsg);
        // The link covers the characters from length minus 9 up to, but not including, the last
        // one. For a 100-character text that is offsets 91 to 98. Text shorter than 9 characters
        // makes setSpan throw.
        style.setSpan(new PrivacyLinkSpan(this),
                privacyTextMsg.length() - 9, privacyTextMsg.length() - 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        for (int[] ranges : highlightRanges) {
            // 字符颜色
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(0xFF000000);
            style.setSpan(foregroundColorSpan, ranges[0], ranges[1],
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        privacyText.setText(style);
        // LinkMovementMethod is what lets taps on the text reach the link span.
        privacyText.setMovementMethod(new LinkMovementMethod());
    }

    /**
     * 同意或拒绝用户协议，跳转主方法
     *
     * @param view view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.agree_agreement:
                AppLog.info(TAG, "user has agreed user agreement");
                AppLog.putBoolean("isHasAgreePrivacy", true);
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.disagree_agreement:
                AppLog.info(TAG, "user has rejected user agreement");
                AppLog.putBoolean("isHasAgreePrivacy", false);
                break;
            default:
                break;
        }
        // finish runs after every branch, so once MainActivity starts this prompt no longer sits
        // on the back stack.
        finish();
    }
}
