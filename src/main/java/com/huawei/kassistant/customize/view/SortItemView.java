/*
 * Sort menu entry inflated from a layout with an icon and a label. Its icon drawable and text can
 * be overridden from XML attributes read once in the constructor.
 */
package com.huawei.kassistant.customize.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.styleids.StyleableIds;

import com.huawei.kassistant.R;

/**
 * 排序菜单项
 */
public class SortItemView extends FrameLayout {
    public SortItemView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        LayoutInflater.from(context).inflate(R.layout.layout_sort_item_view, this);
        // sortItemViewAttrs: index 0 the icon and index 1 the label; if either is absent, the
        // layout's default is kept.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.sortItemViewAttrs);
        Drawable imageDrawable = typedArray.getDrawable(R.styleable.KpSortItemView_sortItemIcon);
        CharSequence text = typedArray.getString(R.styleable.KpSortItemView_sortItemText);
        // Both values are read before recycle, since a TypedArray must not be used after it is
        // recycled.
        typedArray.recycle();

        ImageView iconView = findViewById(R.id.sort_item_image);
        TextView labelView = findViewById(R.id.sort_item_text);
        if (imageDrawable != null) {
            iconView.setImageDrawable(imageDrawable);
        }
        if (text != null) {
            labelView.setText(text);
        }
    }
}
