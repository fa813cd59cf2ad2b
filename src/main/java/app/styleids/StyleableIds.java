package app.styleids;

import com.huawei.kassistant.R;

/**
 * The attribute-id tables of the custom views, from their declare-styleables. Their order and
 * length should match whatever code indexes into them, so reordering an entry changes which
 * attribute an index reads.
 */
public final class StyleableIds
{
    public static final int[] searchViewAttrs;
    public static final int[] sortItemViewAttrs;
    public static final int[] tabViewAttrs;
    
    static {
        searchViewAttrs = R.styleable.KpSearchView;
        sortItemViewAttrs = R.styleable.KpSortItemView;
        tabViewAttrs = R.styleable.KpTabView;
    }
}
