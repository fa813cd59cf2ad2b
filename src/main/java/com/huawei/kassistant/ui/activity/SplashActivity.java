/*
 * Shows a full-screen launch animation and hands its events to SplashAnimationListener.
 */
package com.huawei.kassistant.ui.activity;

import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.base.BaseActivity;
import b.d.b.ui.listener.SplashAnimationListener;

import com.huawei.kassistant.R;

public class SplashActivity extends BaseActivity {
    /**
     * 日志标签
     */
    public static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * 获取布局的ID
     *
     * @return 布局的ID
     */
    @Override
    public int getLayoutResId() {
        // 防止重复启动
        if (!isTaskRoot()) {
            // When this activity is not the root of its task, for example when it is launched over
            // an existing task, it finishes at once and returns 0 instead of a layout.
            finish();
            return 0;
        }
        // 全屏
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Adds FLAG_FULLSCREEN to the window's existing flags.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Lets the window draw into a display cutout along the screen's short edges.
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attrs);
        return R.layout.activity_splash;
    }

    /**
     * 初始化load界面
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_launch);
        animation.setInterpolator(new AccelerateInterpolator());
        // The listener receives this activity, so what follows the animation is decided there.
        animation.setAnimationListener(new SplashAnimationListener(this));
        findViewById(R.id.launch_anim).startAnimation(animation);
    }
}
