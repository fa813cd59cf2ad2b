/*
 * Shows one help topic chosen by the "position" extra sent from UsingHelpActivity. initView loads
 * the title and detail string arrays, clamps the index and sets the title from itemTitles. It then
 * picks which one of five content sections to show through setSectionVisibility; only the fallback
 * case fills the detail text from itemDetails. The view fields must be bound before
 * setSectionVisibility runs, since it calls each of them.
 */
package com.huawei.kassistant.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.base.BaseActivity;

import ui.widget.CenteredImageSpan;

import com.huawei.kassistant.R;

public class UsingHelpDetailActivity extends BaseActivity implements View.OnClickListener {
    public TextView titleView;
    public TextView detailText;
    public LinearLayout noDevicesLayout;
    public LinearLayout deleteFileLayout;
    public LinearLayout deleteNotificationLayout;
    public ScrollView accessibilityScroll;
    public TextView accessibilityText;

    public int position;
    public String[] itemTitles;
    public String[] itemDetails;

    @Override
    public void initView(Bundle savedInstanceState) {
        itemTitles = getResources().getStringArray(R.array.using_help_items);
        itemDetails = getResources().getStringArray(R.array.using_help_item_detail);

        // A missing extra gives 0, the first topic.
        int index = getIntent().getIntExtra("position", 0);
        // Any index below 0 or above 12 falls back to 0; for example 15 becomes 0 and 12 stays 12.
        position = (index < 0 || index > 12) ? 0 : index;
        titleView = findViewById(R.id.user_help_title);
        titleView.setText(R.string.use_help);
        findViewById(R.id.user_help_back).setOnClickListener(this);
        TextView detailTitle = findViewById(R.id.user_help_detail_title);
        detailTitle.setText(itemTitles[position]);
        detailText = findViewById(R.id.user_help_detail);
        noDevicesLayout = findViewById(R.id.ll_faq_no_devices);
        deleteFileLayout = findViewById(R.id.ll_faq_delete_file);
        deleteNotificationLayout = findViewById(R.id.ll_faq_delete_notification);
        accessibilityScroll = findViewById(R.id.sv_faq_accessibility);
        accessibilityText = findViewById(R.id.tv_faq_accessibility);
        // Each branch passes exactly one VISIBLE: 8 shows the no-devices layout, 9 the
        // accessibility scroll, 2 the delete-file layout, 3 the delete-notification layout, and
        // every other index the plain detail text.
        if (position == 8) {
            setSectionVisibility(new int[]{View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE});
        } else if (position == 9) {
            Drawable switchIcon = getDrawable(R.drawable.switch_button);
            if (switchIcon != null) {
                // Drawables start with empty bounds, so the icon is given a width and height from
                // the dimension resources before it is drawn.
                switchIcon.setBounds(0, 0, getResources()
                    .getDimensionPixelOffset(R.dimen.switch_width),
                    getResources().getDimensionPixelOffset(R.dimen.switch_height));
                // The span replaces the single character from offset 52 up to 53 with the icon; if
                // the drawable is null the accessibility text is not set here.
                SpannableString spannableString = new SpannableString(
                    getString(R.string.faq_accessibility_desc1));
                // 占位字符的索引
                spannableString.setSpan(new CenteredImageSpan(switchIcon),
                    52, 53, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                accessibilityText.setText(spannableString);
            }
            setSectionVisibility(new int[]{View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE});
        } else if (position == 2) {
            setSectionVisibility(new int[]{View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE});
        } else if (position == 3) {
            setSectionVisibility(new int[]{View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE});
        } else {
            setSectionVisibility(new int[]{View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE});
            detailText.setText(itemDetails[position]);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_user_helper_detail;
    }

    // Order: detail text, no devices, accessibility, delete file, delete notification
    public final void setSectionVisibility(int[] visibilities) {
        // The array must hold at least five View visibility constants, applied in the fixed order
        // given above.
        detailText.setVisibility(visibilities[0]);
        noDevicesLayout.setVisibility(visibilities[1]);
        accessibilityScroll.setVisibility(visibilities[2]);
        deleteFileLayout.setVisibility(visibilities[3]);
        deleteNotificationLayout.setVisibility(visibilities[4]);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.user_help_back) {
            finish();
        }
    }
}
