/*
 * A vertical ScrollView that reports each scroll change to one optional listener. The listener
 * gets this view with the new and old x and y offsets.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableVertScrollView
		extends ScrollView
{

	public interface ScrollChangeListener
	{
		void onScrollChanged2(ScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollChangeListener scrollChangeListener;
	
	public ObservableVertScrollView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public ObservableVertScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// The listener runs before ScrollView's own handling of the change, which is the reverse
		// of the order in the two-dimensional variant.
		if (scrollChangeListener != null)
		{
			scrollChangeListener.onScrollChanged2(this, l, t, oldl, oldt);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * Holds one listener at a time. Null turns the callback off.
	 */
	public void setScrollChangeListener(ScrollChangeListener scrollChangeListener)
	{
		this.scrollChangeListener = scrollChangeListener;
	}
	
}
