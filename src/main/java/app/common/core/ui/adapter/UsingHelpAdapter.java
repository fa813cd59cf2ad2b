package app.common.core.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.huawei.kassistant.R;

/**
 * Rows of the help topics (R.array.using_help_items); a tap hands the row's position to the
 * listener.
 */
public class UsingHelpAdapter extends RecyclerView.Adapter<UsingHelpAdapter.ItemHolder> {
    public final String[] items;

    public OnItemClickListener onItemClickListener;

    public UsingHelpAdapter(Context context) {
        items = context.getResources().getStringArray(R.array.using_help_items);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_using_help, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.titleText.setText(items[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(view, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    /**
     * 帮助条目
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;

        public ItemHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.using_help_item_title);
        }
    }

    /**
     * 条目点击监听
     */
    public interface OnItemClickListener {
        /**
         * 条目点击
         *
         * @param view     条目视图
         * @param position 条目位置
         */
        void onItemClick(View view, int position);
    }
}
