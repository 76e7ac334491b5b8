/*
 * Holds a single constant array of attribute ids for the Loopd views, with a private constructor
 * so the class is never instantiated. The position of each id in the array is the index at which
 * that attribute is read, so inserting, removing or reordering entries shifts every later index,
 * and the reading code must change in step.
 */
package resources;

import com.melvovio.sisglobalforum20197935.R;

/**
 * Attribute arrays of the Loopd* views, listed in the index order their applyAttributes methods
 * read (see res/values/attrs_views.xml).
 */
public final class Styleables {

    /**
     * There are 45 entries, indexes 0 to 44; each loopdReservedN sits at index N, for example
     * loopdReserved12 is element 12, and removing one would move every attribute after it.
     */
    public static final int[] Loopd = {
            R.attr.loopdBackgroundColorRes,
            R.attr.loopdShapeColorRes,
            R.attr.loopdReserved2,
            R.attr.loopdSelectedBackgroundColorRes,
            R.attr.loopdReserved4,
            R.attr.loopdBackgroundHex,
            R.attr.loopdBackgroundFallbackHex,
            R.attr.loopdTextColorFallbackHex,
            R.attr.loopdShapeColorHex,
            R.attr.loopdSelectedTextColorHex,
            R.attr.loopdBackgroundColor,
            R.attr.loopdBackgroundAlpha,
            R.attr.loopdReserved12,
            R.attr.loopdSrc,
            R.attr.loopdStrokeWidth,
            R.attr.loopdStrokeColor,
            R.attr.loopdShapeColor,
            R.attr.loopdShapeAlpha,
            R.attr.loopdCornerRadius,
            R.attr.loopdShape,
            R.attr.loopdReserved20,
            R.attr.loopdReserved21,
            R.attr.loopdTintColor,
            R.attr.loopdImageUrl,
            R.attr.loopdClipShape,
            R.attr.loopdClipCornerRadius,
            R.attr.loopdReserved26,
            R.attr.loopdBackgroundTint,
            R.attr.loopdTextTint,
            R.attr.loopdReserved29,
            R.attr.loopdTintColoredList,
            R.attr.loopdTintBaseColor,
            R.attr.loopdTextColoredList,
            R.attr.loopdTextBaseColor,
            R.attr.loopdSelectedBackgroundColor,
            R.attr.loopdSelectedStrokeColor,
            R.attr.loopdSelectedShapeColor,
            R.attr.loopdSelectedTintColor,
            R.attr.loopdSelectedSrc,
            R.attr.loopdSelectedTextColor,
            R.attr.loopdReserved40,
            R.attr.loopdHideIfNotLocalized,
            R.attr.loopdText,
            R.attr.loopdTextColor,
            R.attr.loopdTextAlpha
    };

    private Styleables() {
    }
}
