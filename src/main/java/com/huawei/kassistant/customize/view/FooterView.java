/*
 * Bottom bar with two tab labels that drive a ViewPager. The constructor inflates the layout and
 * listens for clicks on both labels. setupViewPager stores the pager and marks the container child
 * at the pager's current index as selected. onClick maps a tapped label to a page index and passes
 * it to selectTab, which changes the page and moves the selected state. setupViewPager has to run
 * before selectTab is called directly, since selectTab reads viewPager without a null check.
 */
package com.huawei.kassistant.customize.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.huawei.kassistant.R;

public class FooterView extends FrameLayout implements View.OnClickListener {
    public final LinearLayout tabContainer;
    public TextView filesTab;
    public TextView projectionTab;
    public ViewPager viewPager;

    public FooterView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        LayoutInflater.from(context).inflate(R.layout.layout_footer_view, this);
        tabContainer = findViewById(R.id.ll_container);
        filesTab = findViewById(R.id.footer_tab_files);
        projectionTab = findViewById(R.id.footer_tab_projection);
        projectionTab.setOnClickListener(this);
        filesTab.setOnClickListener(this);
    }

    /**
     * 选中标签
     *
     * @param position 标签位置
     */
    public void selectTab(int position) {
        // Tapping the tab of the page already shown returns here, so neither the page nor any
        // selected state changes.
        if (position == viewPager.getCurrentItem()) {
            return;
        }
        viewPager.setCurrentItem(position);
        // Every container child is deselected before one tab is marked, so at most one of them
        // stays selected.
        clearSelection();
        if (position == 0) {
            projectionTab.setSelected(true);
        } else {
            filesTab.setSelected(true);
        }
    }

    /**
     * 清除选择
     */
    public final void clearSelection() {
        int childCount = tabContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = tabContainer.getChildAt(i);
            if (view.isSelected()) {
                view.setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int position;
        // Clicks that arrive before setupViewPager has stored a pager are ignored.
        if (viewPager == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.footer_tab_projection) {
            position = 0;
        } else if (id == R.id.footer_tab_files) {
            position = 1;
        } else {
            return;
        }
        selectTab(position);
    }

    /**
     * 设置viewPager
     *
     * @param viewPager 新viewPager
     */
    public void setupViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        clearSelection();
        tabContainer.getChildAt(this.viewPager.getCurrentItem()).setSelected(true);
    }
}
