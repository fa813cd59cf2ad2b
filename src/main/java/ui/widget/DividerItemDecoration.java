/*
 * Paints a Drawable divider under RecyclerView rows, or at their right edge in horizontal mode. It
 * reserves no space of its own and draws inside each child's decorated bounds. In vertical mode
 * with a FileListAdapter, group title rows get no divider. Nothing is drawn until the divider
 * field is set.
 */
package ui.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.assistant.core.ui.adapter.FileListAdapter;

/**
 * 自定义的分割线
 *
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    // 分割线的变量
    public Drawable divider;
    // 分割线的方向，0 为横向，1 为纵向
    public int orientation;
    /**
     * Reused for every child, so onDraw allocates nothing per frame.
     */
    public final Rect bounds = new Rect();

    /**
     * 构造函数
     *
     * @param orientation 分割线 的方向
     */
    public DividerItemDecoration(int orientation) {
        // Only RecyclerView's two constants pass, so onDraw's else branch always means horizontal.
        if (orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL) {
            throw new IllegalArgumentException(
                    "Invalid orientation. It should be either HORIZONTAL or VERTICAL");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getLayoutManager() == null || divider == null) {
            return;
        }
        if (orientation == RecyclerView.VERTICAL) {
            RecyclerView.Adapter adapter = parent.getAdapter();
            FileListAdapter fileListAdapter = null;
            if (adapter instanceof FileListAdapter) {
                fileListAdapter = (FileListAdapter) adapter;
            }
            c.save();
            final int right = parent.getWidth();
            final int childCount = parent.getChildCount();
            // Stops before the last attached child, so the bottom row on screen gets no divider.
            for (int i = 0; i < childCount - 1; i++) {
                final View child = parent.getChildAt(i);
                // View type 0 is a group title in FileListAdapter, and titles get no line under
                // them.
                boolean isGroupTitle = fileListAdapter != null
                        && fileListAdapter.getItemViewType(parent.getChildAdapterPosition(child)) == 0;
                if (!isGroupTitle) {
                    parent.getDecoratedBoundsWithMargins(child, bounds);
                    // Adding translationY keeps the line attached to its row while the row
                    // animates.
                    final int bottom = bounds.bottom + Math.round(child.getTranslationY());
                    // The line fills the lowest intrinsic-height pixels of the decorated bounds;
                    // for example, bottom 500 with height 2 draws from 498 to 500.
                    final int top = bottom - divider.getIntrinsicHeight();
                    divider.setBounds(0, top, right, bottom);
                    divider.draw(c);
                }
            }
            c.restore();
        } else {
            c.save();
            final int bottom = parent.getHeight();
            final int childSize = parent.getChildCount();
            // Unlike vertical mode, every child gets a divider here, including the last, and group
            // titles are not skipped.
            for (int i = 0; i < childSize; i++) {
                final View child = parent.getChildAt(i);
                parent.getLayoutManager().getDecoratedBoundsWithMargins(child, bounds);
                final int right = bounds.right + Math.round(child.getTranslationX());
                final int left = right - divider.getIntrinsicWidth();
                divider.setBounds(left, 0, right, bottom);
                divider.draw(c);
            }
            c.restore();
        }
    }
}
