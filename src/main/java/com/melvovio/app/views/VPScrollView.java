/*
 * A ScrollView that takes over a touch stream from its children only when ScrollView's own
 * intercept logic agrees and a GestureDetector sees a scroll step that is more vertical than
 * horizontal, so sideways drags stay with the children.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that only intercepts touches for mainly vertical scrolls.
 */
public class VPScrollView extends ScrollView {
    private GestureDetector gestureDetector;

    public VPScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new VerticalScrollListener());
        // A fading-edge length of 0 draws no fade at the top or bottom.
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because && short-circuits, the detector only receives events for which super already
        // returned true.
        return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
    }

    class VerticalScrollListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent downMotionEvent, MotionEvent currentMotionEvent, float distanceX, float distanceY) {
            // A step with dy 10 and dx 4 counts as vertical and allows the intercept, while equal
            // magnitudes do not.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}
