package ui.divider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.huawei.kassistant.R;

import app.assistant.core.ui.adapter.FileListAdapter;

/**
 * Reserves space below a file row that is followed by another file row, and space above every
 * group title except the first, then paints those gaps in onDraw().
 */
public class FileListDivider extends RecyclerView.ItemDecoration {
    public Paint dividerPaint;

    // 文件间分割线的左右边距
    public final int leftPadding;

    public final int rightPadding;

    // 文件间分割线高度
    public final int fileDividerHeight;

    // 文件组间分割线的高度
    public final int groupDividerHeight;

    /**
     * Offsets must match what onDraw() draws; changing a condition here without the same change there
     * leaves unpainted or overlapping gaps.
     */
    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        // 若适配器不是FileListAdapter类，则直接返回
        if (!(recyclerView.getAdapter() instanceof FileListAdapter)) {
            return;
        }
        FileListAdapter mAdapter = (FileListAdapter) recyclerView.getAdapter();
        // Position is checked against getItemCount()-1 before getItemViewType(position+1) is
        // read, so the last row never looks one past the end.
        int position = recyclerView.getChildAdapterPosition(view);

        // 视图类型 2 为文件，0 为分组标题
        if(position !=mAdapter.getItemCount()-1 && mAdapter.getItemViewType(position)==2 && mAdapter.getItemViewType(position+1)==2){

            //预留文件间分割线的空间
            rect.set(0,0,0,fileDividerHeight);
            return;
        }
        // The first row gets no top gap, so a title at position 0 sits flush with the list top.
        if(position!=0 && mAdapter.getItemViewType(position)==0){

            //预留文件组间分割线的空间
            rect.set(0,groupDividerHeight,0,0);
            return;
        }
        rect.set(0,0,0,0);
    }

    /**
     * Padding uses getDimensionPixelSize, which rounds to at least one pixel, while the heights
     * use getDimensionPixelOffset, which truncates and can give zero.
     */
    public FileListDivider(Context context) {
        dividerPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources=context.getResources();
        leftPadding=resources.getDimensionPixelSize(R.dimen.file_list_divider_left_padding);
        rightPadding=resources.getDimensionPixelSize(R.dimen.file_list_divider_right_padding);
        fileDividerHeight=resources.getDimensionPixelOffset(R.dimen.file_list_divider_file_divider);
        groupDividerHeight=resources.getDimensionPixelOffset(R.dimen.file_list_divider_group_divider);
    }

    /**
     * Runs once per frame for each visible child, so the paint colour is reset inside the loop
     * instead of allocating paints.
     */
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

        if (!(parent.getAdapter() instanceof FileListAdapter)) {
            return;
        }

        FileListAdapter adapter = (FileListAdapter) parent.getAdapter();

        // 屏幕中的子元素个数
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            int position=parent.getChildAdapterPosition(view);

            //设置文件间分割线颜色与大小
            dividerPaint.setColor(0x33000000);
            // Same condition as getItemOffsets, so the line fills exactly the bottom gap reserved
            // for file rows.
            if(position != (adapter.getItemCount()-1) && adapter.getItemViewType(position) == 2
                    && adapter.getItemViewType(position + 1) == 2) {
                canvas.drawRect(view.getLeft() + leftPadding, view.getBottom(),
                        view.getRight() - rightPadding, view.getBottom() + fileDividerHeight, dividerPaint);
            }

            //设置文件组间分割线颜色与大小
            dividerPaint.setColor(0xFFF7F7F7);
            // Same condition as getItemOffsets, so the fill covers exactly the gap reserved above
            // the title.
            if(position!=0 && adapter.getItemViewType(position)==0) {
                canvas.drawRect(view.getLeft(), view.getTop() - groupDividerHeight,
                        view.getRight(), view.getTop(), dividerPaint);
            }
        }
    }
}
