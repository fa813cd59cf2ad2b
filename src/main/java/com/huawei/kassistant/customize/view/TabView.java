/*
 * Row of text tabs with an underline drawn under the selected one. The constructor reads sizes and
 * colors from XML attributes, and setupTab creates one TextView per title resource. Clicks go
 * through onClick, which may refuse the switch, then through selectTab, which moves the selected
 * state, redraws the underline and tells the listener which page to show. setupTab must be called
 * before selectTab or onClick use the tabs, and the listener is treated as a
 * ProjectionTabFragment.
 */
package com.huawei.kassistant.customize.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.styleids.StyleableIds;
import app.cast.WifiCastManager;
import app.usb.aoa.UsbConnectManager;
import app.projection.ProjectionTabFragment;

import com.huawei.kassistant.R;

/**
 * 标签页
 */
public class TabView extends LinearLayout implements View.OnClickListener {
    public int underlineHeight;

    public int underlinePadding;

    public int indicatorColor;

    public int dividerWidth;

    public Paint paint;

    public int selectedPosition;

    public ColorStateList textColors;

    public int textSize;

    public int activeTextColor;

    public int inactiveColor;

    public TextView[] tabViews;

    public TabSelectListener tabSelectListener;

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.tabViewAttrs);
        underlineHeight = typedArray.getDimensionPixelOffset(R.styleable.KpTabView_tabIndicatorHeight, 0);
        indicatorColor = typedArray.getColor(R.styleable.KpTabView_tabIndicatorColor, 0xFFFF0000);
        underlinePadding = typedArray.getDimensionPixelOffset(R.styleable.KpTabView_tabIndicatorPadding, 0);
        dividerWidth = typedArray.getDimensionPixelOffset(R.styleable.KpTabView_tabMargin, 0);
        textSize = typedArray.getDimensionPixelOffset(R.styleable.KpTabView_tabTextSize, -1);
        inactiveColor = typedArray.getColor(R.styleable.KpTabView_tabTextColorNormal, 0xFF000000);
        // Selected text falls back to the indicator color when no color is given.
        activeTextColor = typedArray.getColor(R.styleable.KpTabView_tabTextColorSelected, indicatorColor);
        selectedPosition = typedArray.getInteger(R.styleable.KpTabView_tabSelectedIndex, 0);
        typedArray.recycle();
        // Selected tabs use activeTextColor. The empty state set matches every other state, so it
        // must come last.
        int[][] states = new int[][] {{android.R.attr.state_selected}, {}};
        int[] colors = new int[] {activeTextColor, inactiveColor};
        textColors = new ColorStateList(states, colors);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(indicatorColor);
        paint.setStrokeWidth(underlineHeight);
        // A transparent divider of dividerWidth acts as a gap between neighbouring tabs only, not
        // at the two ends.
        if (dividerWidth > 0) {
            ShapeDrawable dividerDrawable = new ShapeDrawable();
            dividerDrawable.setIntrinsicWidth(dividerWidth);
            dividerDrawable.getPaint().setColor(Color.TRANSPARENT);
            setDividerDrawable(dividerDrawable);
            setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
    }

    /**
     * 选中一个标签页
     *
     * @param position 标签位置
     */
    public void selectTab(int position) {
        // position must be a valid index into tabViews. The previous tab is deselected through
        // selectedPosition before that field is overwritten.
        tabViews[selectedPosition].setSelected(false);
        tabViews[position].setSelected(true);
        selectedPosition = position;
        invalidate();
        if (tabSelectListener != null) {
            // Position 0 shows the Wi-Fi fragment, and any other position shows the USB fragment.
            if (position == 0) {
                ((ProjectionTabFragment) tabSelectListener).showWifiFragment();
            } else {
                ((ProjectionTabFragment) tabSelectListener).showUsbFragment();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int position;
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            // The tag holds the index set in setupTab; views without an Integer tag are ignored.
            position = (int) tag;
        } else {
            return;
        }
        if (position == selectedPosition) {
            return;
        }
        if (tabSelectListener != null) {
            // 另一种连接正在使用时不允许切换
            boolean switchEnabled = true;
            // These checks run only when a listener is set. Switching to tab 0 is refused while a
            // USB accessory is connected, and switching to any other tab is refused while the
            // Wi-Fi cast manager reports state 1.
            if (position == 0) {
                switchEnabled = !UsbConnectManager.getInstance().accessoryConnected;
            } else if (WifiCastManager.getInstance().getState() == 1) {
                switchEnabled = false;
            }
            if (!switchEnabled) {
                return;
            }
        }
        selectTab(position);
    }

    /**
     * 获取选中位置
     *
     * @return 选中位置
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabViews != null && underlineHeight > 0) {
            TextView tagView = tabViews[selectedPosition];
            // The underline sits underlinePadding below the tab's bottom edge. onMeasure adds that
            // padding plus the line height to the view's height so the line is not clipped.
            int top = tagView.getBottom() + underlinePadding;
            canvas.drawLine(tagView.getLeft(), top, tagView.getRight(), top, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int offset = underlineHeight + underlinePadding;
        if (offset > 0) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + offset);
        }
    }

    /**
     * 设置标签点击监听器。
     *
     * @param listener 标签点击监听器
     */
    public void setOnTabClickListener(TabSelectListener listener) {
        tabSelectListener = listener;
    }

    /**
     * 设置标签名。
     *
     * @param titleIds 标题数组，包含资源Id
     */
    public void setupTab(int[] titleIds) {
        tabViews = new TextView[titleIds.length];
        for (int i = 0; i < titleIds.length; i++) {
            TextView tagView = new TextView(getContext());
            tagView.setTag(i);
            tagView.setOnClickListener(this);
            tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tagView.setTextColor(textColors);
            tagView.setText(titleIds[i]);
            // The initial selection comes from the tabSelectedIndex attribute, which defaults to
            // 0.
            tagView.setSelected(i == selectedPosition);
            tabViews[i] = tagView;
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(tagView, params);
        }
    }

    /**
     * 标签选中监听器
     */
    public interface TabSelectListener {}
}
