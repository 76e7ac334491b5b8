package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

/**
 * Lays its children (the interest chips of the networking screens) out in rows, wrapping to a
 * new row when one is full, up to a maximum number of rows.
 */
public class LoopdFlowLayout extends FlexboxLayout {

    public LoopdFlowLayout(Context context) {
        super(context);
        setFlexWrap(FlexWrap.WRAP);
    }

    public LoopdFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlexWrap(FlexWrap.WRAP);
    }

    public LoopdFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFlexWrap(FlexWrap.WRAP);
    }

    public void setMaxRows(int maxRows) {
        setMaxLine(maxRows);
    }
}
