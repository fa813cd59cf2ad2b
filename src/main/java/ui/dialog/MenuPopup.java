package ui.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.kassistant.R;

/**
 * Drop-down menu of text items; a tap closes it and hands the item's position to the listener.
 */
public class MenuPopup extends PopupWindow {
    /**
     * Must be set before the first tap, since item clicks call it without a null check.
     */
    public MenuItemListener listener;

    /**
     * The original item texts, kept so selectItem can restore them.
     */
    public String[] titles;

    public TextView[] itemViews;

    public MenuPopup(Activity activity, int[] titleIds) {
        super(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout container = (LinearLayout) inflater.inflate(R.layout.layout_menu_popup, null);
        titles = new String[titleIds.length];
        itemViews = new TextView[titleIds.length];
        for (int i = 0; i < titleIds.length; i++) {
            // Copied on each pass so every click handler keeps its own index.
            final int position = i;
            TextView item = (TextView) inflater.inflate(R.layout.item_menu_popup, container, false);
            titles[i] = activity.getString(titleIds[i]);
            item.setText(titles[i]);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    listener.onItemClick(position);
                }
            });
            container.addView(item);
            itemViews[i] = item;
        }
        setContentView(container);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(activity.getDrawable(R.drawable.shape_menu_bg));
        // Focusable and outside touchable, so a tap elsewhere or back closes the menu.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * 选中菜单项：该项显示label，其余项恢复原标题
     *
     * @param position 选中位置
     * @param label    选中项显示的文字
     */
    public void selectItem(int position, String label) {
        // A position outside 0 to length-1 deselects every item and restores all titles.
        for (int i = 0; i < itemViews.length; i++) {
            itemViews[i].setSelected(i == position);
            itemViews[i].setText(i == position ? label : titles[i]);
        }
    }

    /**
     * 菜单项点击监听
     */
    public interface MenuItemListener {
        /**
         * 菜单项点击
         *
         * @param position 菜单项位置
         */
        void onItemClick(int position);
    }
}
