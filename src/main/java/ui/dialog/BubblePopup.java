package ui.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.huawei.kassistant.R;

/**
 * The one-time hint bubble shown above the files tab; a tap closes it. Its height is fixed in
 * pixels because the caller places it by getHeight() before it is laid out.
 */
public class BubblePopup extends PopupWindow {
    public Resources resources;

    public BubblePopup(Activity activity) {
        super(activity);
        resources = activity.getResources();
        // Inflated with no parent, so the size comes only from setWidth and setHeight.
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_bubble_popup, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(resources.getDimensionPixelSize(R.dimen.bubble_dialog_height));
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The transparent background lets a touch outside the bubble close it as well.
        setOutsideTouchable(true);
    }
}
