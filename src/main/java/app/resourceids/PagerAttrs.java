/*
 * Pairs a table of twelve attribute ids with named index constants that say where each entry sits
 * in that table.
 */
package app.resourceids;

// Styleable attribute ids, with the index of each entry in attrIds.
public final class PagerAttrs {
    public static final int twelfth = 11;
    public static final int tenth = 9;
    public static final int first = 0;
    public static final int fifth = 4;
    public static final int seventh = 6;
    public static final int fourth = 3;
    public static final int sixth = 5;
    public static final int eleventh = 10;
    public static final int ninth = 8;
    public static final int third = 2;
    public static final int second = 1;
    public static final int eighth = 7;

    /**
     * The ids rise by one at each step, so the entry at index i equals the first entry plus i; for
     * example, attrIds[twelfth] is attrIds[11], the first entry plus 11.
     */
    public static final int[] attrIds = {
            2130969722,
            2130969723,
            2130969724,
            2130969725,
            2130969726,
            2130969727,
            2130969728,
            2130969729,
            2130969730,
            2130969731,
            2130969732,
            2130969733
    };
}
