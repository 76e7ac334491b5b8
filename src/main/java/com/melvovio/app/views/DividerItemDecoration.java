/*
 * Draws a thin horizontal divider beneath each visible RecyclerView row, using the divider
 * drawable the current theme supplies for lists. The constructor resolves that drawable once. Both
 * getItemOffsets and onDraw use its intrinsic height, so the space reserved under each row matches
 * the band that is painted there.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;
    private Context context;

    public DividerItemDecoration(Context context) {
        this.context = context;
        // Reads the theme's listDivider attribute at index 0 of ATTRS, then recycles the
        // TypedArray because it is not needed after that.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    /**
     * Converts dp to whole pixels with the display density, rounding to the nearest pixel; for
     * example, 24dp at density 1.5 gives 36px.
     */
    private int dpToPx(int dp) {
        Resources r = context.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Adds space only below each item, as tall as the divider, so rows never overlap the drawn
        // line.
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts the divider under the child's bottom margin rather than under its view
            // bounds.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            // Indents the left edge by 24dp so the line starts past the row's leading inset;
            // dpToPx(0) is 0, so the right edge stays at the padding.
            divider.setBounds(left + dpToPx(24) , top, right - dpToPx(0), bottom);
            divider.draw(c);
        }
    }
}
