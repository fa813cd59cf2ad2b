/*
 * Lists the files of one type, or of all types when the launch intent carries no FileType, and
 * lets the user re-sort them from a drop-down menu. launch stores the type under "fileType".
 * initView reads it back, picks the heading and fills items from FileScanner's per-type map. The
 * menu is created the first time its icon is tapped. Picking an entry updates sortKey and
 * descending, relabels the menu via getSortLabel, sorts items in place and refreshes the adapter
 * that shares the list.
 */
package com.huawei.kassistant.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import model.file.FileEntity;
import model.file.FileType;
import model.scan.FileScanner;
import app.assistant.core.ui.adapter.FileListAdapter;
import app.assistant.core.ui.adapter.FileListAdapter.FileItem;
import b.d.b.ui.listener.FileSortComparator;
import app.util.FileUtils;
import app.util.FileUtils.SortOrder;
import ui.divider.FileListDivider;
import ui.dialog.MenuPopup;

import com.huawei.kassistant.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class FileSortActivity extends BaseActivity implements View.OnClickListener, MenuPopup.MenuItemListener {
    public static final String TAG = FileSortActivity.class.getSimpleName();

    public MenuPopup sortMenu;

    public String ascLabel;

    public String descLabel;

    public FileListAdapter fileAdapter;

    /**
     * Shared with fileAdapter, so sorting this list in place and then calling notifyDataSetChanged
     * is what reorders the rows.
     */
    public List<FileItem> items = new ArrayList<>();

    /**
     * Starts as date order, matching menu entry 0, which is marked as selected when the menu is
     * first built.
     */
    public SortOrder sortKey = SortOrder.FILE_DATE;

    public boolean descending;

    /**
     * 初始化FileSortActivity
     * @param savedInstanceState  savedInstanceState
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        ascLabel = getString(R.string.order_asc);
        descLabel = getString(R.string.order_desc);
        findViewById(R.id.file_sort_back).setOnClickListener(this);
        findViewById(R.id.file_sort_search).setOnClickListener(this);
        findViewById(R.id.file_sort_menu).setOnClickListener(this);
        final RecyclerView sortList = findViewById(R.id.file_sort_list);
        final Intent intent = getIntent();
        // 读取传入的文件类型
        Optional<FileType> initType = Optional.empty();
        // A missing intent and an extra of another type both fall back to null, which means all
        // types.
        if (null != intent) {
            Serializable typeValue = intent.getSerializableExtra("fileType");
            if (typeValue instanceof FileType) {
                initType = Optional.of((FileType) typeValue);
            }
        }
        final FileType fileType = initType.orElse(null);
        final TextView typeText = findViewById(R.id.file_sort_type);
        int titleId;
        if (null == fileType) {
            titleId = R.string.file_all;
        } else {
            // 文件类型
            switch (fileType.ordinal()) {
                // Ordinals 0 to 3 pick the image, audio, video and document headings. Any other
                // ordinal shows the "others" heading.
                case 0:
                    titleId = R.string.file_image;
                    break;
                case 1:
                    titleId = R.string.file_audio;
                    break;
                case 2:
                    titleId = R.string.file_video;
                    break;
                case 3:
                    titleId = R.string.file_document;
                    break;
                default:
                    titleId = R.string.file_others;
                    break;
            }
        }
        typeText.setText(titleId);
        List<FileEntity> fileEntities = new ArrayList<>();
        HashMap<FileType, ArrayList<FileEntity>> allEntities = FileScanner.getInstance().getEntriesByType();
        if (null == fileType) {
            // 添加所有文件类型, newest first as the menu's default "date" shows
            fileEntities.addAll(FileUtils.flattenSorted(allEntities));
        } else {
            // requireNonNull throws NullPointerException if the scanner's map holds no list for
            // this type.
            fileEntities.addAll(Objects.requireNonNull(allEntities.get(fileType)));
        }
        // 生成列表项
        for (FileEntity entity : fileEntities) {
            items.add(new FileItem(2, null, entity));
        }
        fileAdapter = new FileListAdapter(this, items);
        sortList.addItemDecoration(new FileListDivider(this));
        sortList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        sortList.setAdapter(fileAdapter);
    }

    /**
     * 启动FileSortActivity
     * @param context context
     * @param type type
     */
    public static void launch(Context context,FileType type) {
        Intent intent = new Intent(context, FileSortActivity.class);
        intent.putExtra("fileType", type);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_file_sort;
    }

    /**
     * 菜单项点击，切换排序方式并重新排序
     * @param position position
     */
    @Override
    public void onItemClick(int position) {
        SortOrder newKey;
        // Menu position 1 selects size and position 2 selects name. Position 0, or any other
        // value, selects date.
        if (position == 1) {
            newKey = SortOrder.FILE_SIZE;
        } else if (position == 2) {
            newKey = SortOrder.FILE_NAME;
        } else {
            newKey = SortOrder.FILE_DATE;
        }
        // Picking the current key again flips the direction, and picking a different key always
        // resets descending to false. Example: starting from date with false, tapping date gives
        // true, tapping date again gives false, then tapping size gives false.
        descending = newKey == sortKey && !descending;
        sortKey = newKey;
        sortMenu.selectItem(position, getSortLabel());
        // 调用java的sort方法
        items.sort(new FileSortComparator(this,newKey));
        // 通知列表数据已改变
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * 对应FileSortActivity
     * @param view 视图
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.file_sort_back) {
            finish();
        } else if (id == R.id.file_sort_search) {
            startActivity(new Intent(this, FileSearchActivity.class));
        } else if (id == R.id.file_sort_menu) {
            View icon = findViewById(R.id.file_sort_menu);
            // The menu is built once and reused, so its selection state survives between openings.
            if (sortMenu == null) {
                // 创建菜单
                sortMenu = new MenuPopup(this, new int[]{
                        R.string.order_date,
                        R.string.order_size,
                        R.string.order_name
                });
                sortMenu.listener = this;
                // 默认选中按日期排序
                sortMenu.selectItem(0, getSortLabel());
            }
            // Drops down under the menu icon, aligned to its end edge.
            sortMenu.showAsDropDown(icon, 0, 0, Gravity.END);
        }
    }

    /**
     * Builds the menu caption from the ordinal of sortKey and the descending flag. Ordinal 1 uses
     * the size label, ordinal 2 the name label and any other ordinal the date label. For the size
     * and date labels, false appends descLabel and true appends ascLabel; for the name label it is
     * the other way round. Example: ordinal 2 with descending false gives the name label followed
     * by ascLabel.
     */
    public final String getSortLabel() {
        String order;
        switch (sortKey.ordinal()) {
            case 1:
                // true :递增
                order = descending ? ascLabel : descLabel;
                return getString(R.string.order_size) + order;

            case 2:
                // false：递增
                order = descending ? descLabel : ascLabel;
                return getString(R.string.order_name) + order;

            default:
                order = descending ? ascLabel : descLabel;
                return getString(R.string.order_date) + order;
        }
    }
}
