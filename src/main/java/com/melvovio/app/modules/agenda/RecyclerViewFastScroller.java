/*
 * Keeps the handle in step with the list in both directions: a scroll listener moves the handle
 * from the list's scroll offset, and touches on the bar move the handle, scroll the list to the
 * matching row and fill the bubble from the adapter. While the handle is selected, which means
 * during a drag, the listener leaves it alone so the drag is not fought by the scroll it causes.
 * Touches do nothing until setRecyclerView has been called; section snapping uses the items list
 * together with setSections.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import meetings.ListItem;
import meetings.SectionHeader;
import meetings.TextItem;

/**
 * A side bar for fast scrolling through a long list: dragging the handle scrolls the list and
 * shows the text of the row under it (for the alphabetical agenda, the letter) in a bubble.
 */
public class RecyclerViewFastScroller extends LinearLayout {

    /**
     * Gives the bubble text for a list position.
     */
    public interface StickyHeaderCallback {
        String getBubbleText(int position);
    }

    private final TextView bubble;
    private final View handle;
    private RecyclerView recyclerView;
    private List<ListItem> items = new ArrayList<>();
    private List<SectionHeader> sections = new ArrayList<>();
    private boolean snapToSections;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (handle.isSelected()) {
                return;
            }
            int offset = rv.computeVerticalScrollOffset();
            int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
            // The handle sits at the fraction scrolled: an offset of 500 in a scrollable range of
            // 2000 gives 0.25, and a list that fits on screen has no range and keeps the handle at
            // the top.
            setHandlePosition(range <= 0 ? 0f : (float) offset / range);
        }
    };

    public RecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        float density = getResources().getDisplayMetrics().density;

        // The bubble is added first, so in this horizontal layout it sits left of the handle; it
        // stays hidden until a drag starts.
        bubble = new TextView(context);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(24);
        bubble.setGravity(Gravity.CENTER);
        GradientDrawable bubbleBackground = new GradientDrawable();
        bubbleBackground.setShape(GradientDrawable.OVAL);
        bubbleBackground.setColor(Color.GRAY);
        bubble.setBackground(bubbleBackground);
        bubble.setVisibility(INVISIBLE);
        int bubbleSize = (int) (56 * density);
        addView(bubble, new LayoutParams(bubbleSize, bubbleSize));

        handle = new View(context);
        GradientDrawable handleBackground = new GradientDrawable();
        handleBackground.setCornerRadius(3 * density);
        handleBackground.setColor(Color.GRAY);
        handle.setBackground(handleBackground);
        addView(handle, new LayoutParams((int) (6 * density), (int) (40 * density)));
    }

    public void setRecyclerView(RecyclerView recyclerView, List<ListItem> items) {
        // Detaches from any earlier list so only one list drives the handle.
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        // A null item list is kept as empty, which leaves every position unchanged when snapping.
        this.items = items != null ? items : new ArrayList<ListItem>();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Sections of the list; with snap set, dragging stops at the first row of a section.
     */
    public void setSections(List<SectionHeader> sections, boolean snap) {
        this.sections = sections != null ? sections : new ArrayList<SectionHeader>();
        this.snapToSections = snap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch further left than the handle's x minus its width is refused, so this
                // view does not take the gesture and gets none of its later events.
                if (event.getX() < handle.getX() - handle.getWidth()) {
                    return false;
                }
                handle.setSelected(true);
                bubble.setVisibility(VISIBLE);
                // falls through
            case MotionEvent.ACTION_MOVE:
                // The touch height becomes a fraction of the bar, clamped to 0..1: y 200 on an 800
                // px bar gives 0.25, and a finger above or below the bar gives 0 or 1.
                float proportion = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                setHandlePosition(proportion);
                scrollTo(proportion);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                bubble.setVisibility(INVISIBLE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void setHandlePosition(float proportion) {
        // The handle travels over the bar height minus its own, so at 1 its bottom meets the bar's
        // bottom; the bubble is centred on the handle's top edge but never placed above 0.
        float range = getHeight() - handle.getHeight();
        handle.setY(range * proportion);
        bubble.setY(Math.max(0f, range * proportion - bubble.getHeight() / 2f));
    }

    private void scrollTo(float proportion) {
        int count = recyclerView.getAdapter().getItemCount();
        if (count == 0) {
            return;
        }
        // A proportion of 1 would give count, so the index is capped at the last row; 0.25 of 50
        // rows gives row 12.
        int position = Math.min(count - 1, (int) (proportion * count));
        if (snapToSections && !sections.isEmpty()) {
            position = sectionStart(position);
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Only an adapter implementing StickyHeaderCallback sets the bubble text; otherwise the
        // last text stays.
        if (adapter instanceof StickyHeaderCallback) {
            bubble.setText(((StickyHeaderCallback) adapter).getBubbleText(position));
        }
    }

    /**
     * The list position of the header row of the section holding the given position.
     */
    private int sectionStart(int position) {
        // Starts no later than the last known item, because items may be shorter than the adapter,
        // then walks back to the nearest TextItem whose text equals a section title; with no match
        // the position is kept.
        for (int i = Math.min(position, items.size() - 1); i >= 0; i--) {
            ListItem item = items.get(i);
            if (item instanceof TextItem && isSectionTitle(((TextItem) item).getText())) {
                return i;
            }
        }
        return position;
    }

    private boolean isSectionTitle(String text) {
        for (SectionHeader section : sections) {
            // Titles compare exactly, case included, and a null title never matches.
            if (section.getTitle() != null && section.getTitle().equals(text)) {
                return true;
            }
        }
        return false;
    }
}
