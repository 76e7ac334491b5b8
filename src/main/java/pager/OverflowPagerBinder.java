/*
 * Reports the first visible adapter position to the indicator each time scrolling comes to rest,
 * so the indicator moves once a drag or fling settles, not while it runs.
 */
package pager;

import androidx.recyclerview.widget.RecyclerView;

import cz.intik.overflowindicator.OverflowPagerIndicator;

/** Keeps an OverflowPagerIndicator in step with the page a RecyclerView is scrolled to. */
public class OverflowPagerBinder {
    private final OverflowPagerIndicator indicator;

    public OverflowPagerBinder(OverflowPagerIndicator indicator) {
        this.indicator = indicator;
    }

    public void attach(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // getChildAt(0) is the first laid-out child; an empty list, or a child with no
                // adapter position, leaves the indicator unchanged.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && rv.getChildCount() > 0) {
                    int pos = rv.getChildAdapterPosition(rv.getChildAt(0));
                    if (pos != RecyclerView.NO_POSITION) indicator.onPageSelected(pos);
                }
            }
        });
    }
}
