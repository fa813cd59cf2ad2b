package app.styleids;

/**
 * Three fixed attribute-id tables. Their order and length should match whatever code indexes into
 * them, so reordering an entry changes which attribute an index reads.
 */
public final class StyleableIds
{
    public static final int[] commonAttrIds;
    public static final int[] pairAttrIds;
    public static final int[] styleAttrIds;
    
    static {
        commonAttrIds = new int[] { 16842970, 16843039, 16843296, 16843364, 2130968718, 2130968752, 2130968790, 2130968870, 2130968895, 2130968929, 2130969017, 2130969018, 2130969030, 2130969031, 2130969033, 2130969080, 2130969085, 2130969188 };
        pairAttrIds = new int[] { 2130969054, 2130969055 };
        styleAttrIds = new int[] { 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123 };
    }
}
