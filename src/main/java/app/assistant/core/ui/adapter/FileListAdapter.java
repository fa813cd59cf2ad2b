package app.assistant.core.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.filetransfer.FileShareManager;
import app.util.FileUtils;
import model.file.FileEntity;

import com.huawei.kassistant.R;
import com.huawei.kassistant.ui.activity.FileSortActivity;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The files list: group or date headers (type 0), the row that opens all files sorted (type 1)
 * and file rows (type 2) with icon, name, size and date.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ItemHolder> {
    public final Context context;

    /**
     * The caller's own list; it changes the list and then calls notifyDataSetChanged.
     */
    public final List<FileItem> items;

    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

    public FileListAdapter(Context context, List<FileItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        if (viewType == 0) {
            layoutId = R.layout.item_file_group;
        } else if (viewType == 1) {
            layoutId = R.layout.item_file_sort;
        } else {
            layoutId = R.layout.item_file;
        }
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        FileItem item = items.get(position);
        if (item.type == 0) {
            holder.nameText.setText(item.text);
        } else if (item.type == 1) {
            // null type: the files of every type
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileSortActivity.launch(context, null);
                }
            });
        } else {
            FileEntity file = item.file;
            holder.iconView.setImageResource(getIconId(file));
            holder.nameText.setText(file.name);
            holder.sizeText.setText(formatSize(file.size));
            holder.dateText.setText(dateFormat.format(file.lastModifiedTime));
            // a tap sends the file to the PC
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileShareManager.getInstance().shareFile(file);
                }
            });
        }
    }

    /**
     * 文件类型图标
     */
    public static int getIconId(FileEntity file) {
        switch (file.type) {
            case IMAGE:
                return R.drawable.ic_file_image;
            case AUDIO:
                return R.drawable.ic_file_audio;
            case VIDEO:
                return R.drawable.ic_file_video;
            case DOCUMENT:
                return R.drawable.ic_file_document;
            default:
                return R.drawable.ic_file_others;
        }
    }

    /**
     * Size in B, KB, MB or GB with at most two decimals, e.g. 1536 gives "1.5KB".
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            return size + units[0];
        }
        return FileUtils.roundToFloat(value) + units[unit];
    }

    /**
     * 列表项
     */
    public static class FileItem {
        /**
         * 0 group or date header, 1 the sort row, 2 a file
         */
        public final int type;

        public final String text;

        public final FileEntity file;

        public FileItem(int type, String text, FileEntity file) {
            this.type = type;
            this.text = text;
            this.file = file;
        }
    }

    /**
     * Views of one row; those a row type lacks stay null.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;

        public final TextView nameText;

        public final TextView sizeText;

        public final TextView dateText;

        public ItemHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.file_item_icon);
            nameText = itemView.findViewById(R.id.file_item_name);
            sizeText = itemView.findViewById(R.id.file_item_size);
            dateText = itemView.findViewById(R.id.file_item_date);
        }
    }
}
