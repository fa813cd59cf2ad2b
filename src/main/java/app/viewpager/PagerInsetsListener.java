package app.viewpager;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.graphics.Rect;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 *  WindowInsets监听器
 */
public class PagerInsetsListener implements OnApplyWindowInsetsListener {
    public final ViewPager pager;
    /**
     * One Rect per listener, overwritten on every call to onApplyWindowInsets(), so nothing
     * carries over between calls.
     */
    public final Rect insetsRect;

    public PagerInsetsListener(ViewPager viewPager) {
        this.pager = viewPager;
        this.insetsRect = new Rect();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        WindowInsetsCompat defInsets = ViewCompat.onApplyWindowInsets(v, insets);
        // When isConsumed() is true the result of onApplyWindowInsets is returned as is and no
        // child is visited.
        if (defInsets.isConsumed()) {
            return defInsets;
        }
        Rect rect = insetsRect;
        rect.left = defInsets.getSystemWindowInsetLeft();
        rect.top = defInsets.getSystemWindowInsetTop();
        rect.right = defInsets.getSystemWindowInsetRight();
        rect.bottom = defInsets.getSystemWindowInsetBottom();
        // With no children the loop is skipped and replaceSystemWindowInsets receives defInsets'
        // own four values.
        int count = pager.getChildCount();
        // 取各子视图分发后 insets 的最小值
        for (int i = 0; i < count; i++) {
            WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(pager.getChildAt(i), defInsets);
            // A child can lower a side but never raise it above defInsets: left 40 with children
            // 40 and 0 gives 0.
            rect.left = Math.min(childInsets.getSystemWindowInsetLeft(), rect.left);
            rect.top = Math.min(childInsets.getSystemWindowInsetTop(), rect.top);
            rect.right = Math.min(childInsets.getSystemWindowInsetRight(), rect.right);
            rect.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), rect.bottom);
        }
        return defInsets.replaceSystemWindowInsets(rect.left, rect.top, rect.right, rect.bottom);
    }
}
