/*
 * Leaves the splash screen when its animation ends. It opens MainActivity if the isHasAgreePrivacy
 * preference is true and PrivacyGrantActivity otherwise, so a first run with no stored value goes
 * to the privacy screen.
 */
package b.d.b.ui.listener;

import android.content.Intent;
import android.view.animation.Animation;

import app.log.AppLog;

import com.huawei.kassistant.ui.activity.MainActivity;
import com.huawei.kassistant.ui.activity.PrivacyGrantActivity;
import com.huawei.kassistant.ui.activity.SplashActivity;

public class SplashAnimationListener implements Animation.AnimationListener {
    public final SplashActivity activity;

    public SplashAnimationListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (AppLog.getBoolean("isHasAgreePrivacy", false)) {
            activity.startActivity(new Intent(activity, MainActivity.class));
            // finish takes the splash off the back stack, so pressing Back does not return to it.
            activity.finish();
        } else {
            activity.startActivity(new Intent(activity, PrivacyGrantActivity.class));
            activity.finish();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
