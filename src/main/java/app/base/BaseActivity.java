/*
 * Base for the app's activities. onCreate logs, adds the activity to the application's
 * activityStack, and, when the subclass gives a positive layout id, sets that layout and then
 * calls initView with the saved state. onResume and onPause keep the application's isInForeground
 * flag in step, and onDestroy removes the activity from the stack.
 */
package app.base;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;

import app.log.AppLog;

import com.huawei.kassistant.KpApplication;

public abstract class BaseActivity extends AppCompatActivity
{
    public static final String TAG;
    
    static {
        TAG = BaseActivity.class.getSimpleName();
    }
    
    public abstract int getLayoutResId();
    
    public abstract void initView(final Bundle p0);
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        AppLog.info(BaseActivity.TAG, "onCreate called");
        KpApplication.instance.activityStack.add(this);
        final int layoutResId = this.getLayoutResId();
        // a non-positive id means the subclass sets up its own content
        if (layoutResId > 0) {
            this.setContentView(layoutResId);
            this.initView(bundle);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        KpApplication.instance.isInForeground = true;
    }

    @Override
    public void onPause() {
        // The flag is cleared before super.onPause. When one base activity opens another, the old
        // one's onPause runs before the new one's onResume, so the flag ends up true.
        KpApplication.instance.isInForeground = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppLog.info(BaseActivity.TAG, "onDestroy called");
        KpApplication.instance.activityStack.remove(this);
        super.onDestroy();
    }
}
