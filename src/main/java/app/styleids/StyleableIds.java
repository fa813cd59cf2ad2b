package app.styleids;

import com.huawei.kassistant.R;

/**
 * The attribute-id tables of the custom views, from their declare-styleables. Their order and
 * length should match whatever code indexes into them, so reordering an entry changes which
 * attribute an index reads.
 */
public final class StyleableIds
{
    public static final int[] commonAttrIds;
    public static final int[] pairAttrIds;
    public static final int[] styleAttrIds;
    
    static {
        commonAttrIds = R.styleable.KpSearchView;
        pairAttrIds = R.styleable.KpSortItemView;
        styleAttrIds = R.styleable.KpTabView;
    }
}
