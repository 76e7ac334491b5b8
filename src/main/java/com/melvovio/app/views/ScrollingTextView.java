/*
 * A text view that stays in a focused state, so TextView behaviour that needs focus, such as
 * marquee scrolling, keeps running when other views take focus.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

// Always reports itself as focused and ignores focus loss
public class ScrollingTextView
		extends AppCompatTextView
{
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean isFocused()
	{
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
								  Rect previouslyFocusedRect)
	{
		// Focus-loss calls never reach TextView, so its focus-loss handling never runs.
		if (focused)
		{
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		// Losing window focus is dropped in the same way. Only gains are passed on.
		if (focused)
		{
			super.onWindowFocusChanged(focused);
		}
	}
}
