/*
 * A drawer layout for a drawer that is locked open. Touches whose screen X lies beyond that
 * drawer's width are not intercepted, so they reach the children underneath. Otherwise
 * DrawerLayout handling applies.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public class TCDrawer
		extends DrawerLayout
{
	public TCDrawer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public TCDrawer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Assumes at least two children, with the drawer at index 1. getRawX is measured from the
		// screen's left edge, not from this view.
		View right = getChildAt(1);

		if (getDrawerLockMode(right) == DrawerLayout.LOCK_MODE_LOCKED_OPEN)
		{
			if(ev.getRawX() > right.getWidth())
			{
				return false;
			}
		}

		return super.onInterceptTouchEvent(ev);
	}
}
