package com.melvovio.app.modules.askaquestion;

import android.content.Context;
import android.util.AttributeSet;

import com.melvovio.app.views.SwipeEnablerViewpager;

/**
 * Tab pager of the question screens; the screens lock it so that the user can't swipe to the
 * other tab.
 */
public class CustomViewPager extends SwipeEnablerViewpager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void disableSwipe() {
        setSwipeEnabled(false);
    }

    public void setSwipeLocked(boolean locked) {
        setSwipeEnabled(!locked);
    }

    public void setupPager() {
        setSwipeEnabled(true);
    }

    public void setPagingDisabled(Boolean disabled) {
        setSwipeEnabled(!disabled);
    }
}
