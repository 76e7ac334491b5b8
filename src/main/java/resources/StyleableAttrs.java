/*
 * Holds attribute index constants and two attribute id arrays, all set once in the static
 * initializer.
 */
package resources;

public final class StyleableAttrs {
    public static final int indexStart;
    public static final int indexTitle;
    public static final int indexIcon;
    public static final int indexOrder;
    public static final int indexMaxLines;
    public static final int indexSpan;
    public static final int indexLabel;
    public static final int indexHint;
    public static final int[] attrIdsPrimary;
    public static final int[] attrIdsSecondary;

    static {
        // Several indices share a value (indexStart and indexOrder are 0, indexIcon and
        // indexMaxLines are 3), and all fall within 0 to 3, the valid positions of a four-element
        // array.
        indexStart = 0;
        indexTitle = 1;
        indexIcon = 3;
        indexOrder = 0;
        indexMaxLines = 3;
        indexSpan = 2;
        indexLabel = 1;
        indexHint = 2;
        // The two arrays have equal contents but are separate objects, and final fixes only the
        // reference, so any caller can still change their elements.
        attrIdsPrimary = new int[]{2130969319, 2130969320, 2130969482, 2130969483};
        attrIdsSecondary = new int[]{2130969319, 2130969320, 2130969482, 2130969483};
    }
}
