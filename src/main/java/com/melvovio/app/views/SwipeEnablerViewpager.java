/*
 * A ViewPager whose swiping can be switched off. While it is off, the pager neither intercepts
 * child touches nor handles its own, so dragging no longer pages but children still get their
 * events.
 */
package com.melvovio.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeEnablerViewpager extends ViewPager
{

	private boolean swipeEnabled = true;

	public SwipeEnablerViewpager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0)
	{
		if(!swipeEnabled)
		{
			return false;
		}

		return super.onInterceptTouchEvent(arg0);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent evt)
	{
		if(!swipeEnabled)
		{
			return false;
		}
		return super.onTouchEvent(evt);
	}

	/**
	 * Read on every touch event, so a change applies from the next event. Swiping is enabled by
	 * default.
	 */
	public void setSwipeEnabled(boolean isEnbaled)
	{
		this.swipeEnabled = isEnbaled;
	}

}
