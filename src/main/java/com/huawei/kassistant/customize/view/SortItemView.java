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
        // pairAttrIds index 0 supplies the icon and index 1 the label; if either is absent, the
        // layout's default is kept.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.pairAttrIds);
        Drawable imageDrawable = typedArray.getDrawable(0);
        CharSequence text = typedArray.getString(1);
        typedArray.recycle();

        ImageView ssAppImage = findViewById(R.id.sort_item_image);
        TextView ssAppText = findViewById(R.id.sort_item_text);
        if (imageDrawable != null) {
            ssAppImage.setImageDrawable(imageDrawable);
        }
        if (text != null) {
            ssAppText.setText(text);
        }
    }
}
