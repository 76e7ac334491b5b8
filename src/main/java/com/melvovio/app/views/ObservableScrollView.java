/*
 * Reports every scroll-position change to one optional listener. The parent view handles the
 * change first, and then the listener gets this view with the new and old left and top offsets.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

public class ObservableScrollView
        extends TwoDScrollView
{
    private ObservableScrollViewListener scrollViewListener = null;

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ObservableScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null)
        {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Replaces any earlier listener. Passing null stops the notifications.
     */
    public void setScrollViewListener(ObservableScrollViewListener scrollViewListener)
    {
        this.scrollViewListener = scrollViewListener;
    }

}
