/*
 * ViewPager that ignores all touch input, so pages change only through setCurrentItem. The
 * one-argument form switches pages without animation.
 */
package com.huawei.kassistant.customize.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 无法滑动的ViewPager。
 */
public class StaticViewPager extends ViewPager {
    public StaticViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false from both touch hooks lets touches reach the page content and stops
        // swipes from moving pages.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        // Without smooth scrolling; the page changes only through this path.
        super.setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }
}
