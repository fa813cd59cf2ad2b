package app.viewpager;

import a.g.j.j;
import a.g.j.l;
import a.g.j.t;

import android.graphics.Rect;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 *  WindowInsets监听器
 */
public class PagerInsetsListener implements j {
    public final ViewPager pager;
    /**
     * One Rect per listener, overwritten on every call to a(), so nothing carries over between
     * calls.
     */
    public final Rect insetsRect;

    public PagerInsetsListener(ViewPager viewPager) {
        this.pager = viewPager;
        this.insetsRect = new Rect();
    }

    @Override
    public t a(View v, t insets) {
        t defInsets = l.f(v, insets);
        // When g() is true the result of l.f is returned as is and no child is visited.
        if (defInsets.g()) {
            return defInsets;
        }
        Rect rect = insetsRect;
        rect.left = defInsets.b();
        rect.top = defInsets.d();
        rect.right = defInsets.c();
        rect.bottom = defInsets.a();
        // With no children the loop is skipped and h receives defInsets' own four values.
        int count = pager.getChildCount();
        // 取各子视图分发后 insets 的最小值
        for (int i = 0; i < count; i++) {
            t childInsets = l.b(pager.getChildAt(i), defInsets);
            // A child can lower a side but never raise it above defInsets: left 40 with children
            // 40 and 0 gives 0.
            rect.left = Math.min(childInsets.b(), rect.left);
            rect.top = Math.min(childInsets.d(), rect.top);
            rect.right = Math.min(childInsets.c(), rect.right);
            rect.bottom = Math.min(childInsets.a(), rect.bottom);
        }
        return defInsets.h(rect.left, rect.top, rect.right, rect.bottom);
    }
}
