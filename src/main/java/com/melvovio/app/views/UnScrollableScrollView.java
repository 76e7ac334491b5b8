/*
 * A ScrollView whose onTouchEvent always returns false, so every touch reaching it is reported as
 * unhandled and ScrollView's own touch-handling scroll code never runs.
 */
package com.melvovio.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class UnScrollableScrollView extends ScrollView {
	public UnScrollableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public UnScrollableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Suppressed because this override never calls performClick.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override public boolean onTouchEvent(MotionEvent event) { return false; }
}
