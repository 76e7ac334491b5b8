/*
 * On every frame, onDrawOver asks StickyHeaderInterface for the header of the first visible row.
 * It then inflates and binds a fresh header view, measures it to the list's width, and draws it on
 * the canvas above the rows. When the row touching the header's bottom edge is itself a header,
 * the drawn header is shifted up by the overlap.
 */
package com.melvovio.app.modules.agenda;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the header of the section at the top of the list over the rows, and pushes it up when
 * the next header reaches it.
 */
public class HeaderItemDecoration extends RecyclerView.ItemDecoration {

    public interface StickyHeaderInterface {

        int getHeaderPosition(int itemPosition);

        int getHeaderLayoutId(int headerPosition);

        void bindHeaderView(View header, int headerPosition);

        boolean isHeader(int itemPosition);
    }

    private final StickyHeaderInterface listener;

    public HeaderItemDecoration(RecyclerView recyclerView, StickyHeaderInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        View topChild = parent.getChildAt(0);
        if (topChild == null) {
            return;
        }
        int topChildPosition = parent.getChildAdapterPosition(topChild);
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return;
        }
        int headerPosition = listener.getHeaderPosition(topChildPosition);
        // When the top row has no header, nothing is drawn; isHeader therefore also sees whatever
        // value getHeaderPosition uses for none.
        if (!listener.isHeader(headerPosition)) {
            return;
        }
        View header = getHeaderView(headerPosition, parent);
        // The inflated view has never been laid out, so it is measured and laid out here before
        // its height can be read and before it can draw.
        fixLayoutSize(parent, header);
        View childInContact = getChildInContact(parent, header.getBottom());
        if (childInContact != null && listener.isHeader(parent.getChildAdapterPosition(childInContact))) {
            c.save();
            // The offset is the next header's top minus this header's height: with a 60 px header
            // and the next header's top at 40 px, it is drawn 20 px above the list, so it looks
            // pushed out.
            c.translate(0, childInContact.getTop() - header.getHeight());
            header.draw(c);
            c.restore();
            return;
        }
        c.save();
        c.translate(0, 0);
        header.draw(c);
        c.restore();
    }

    private View getHeaderView(int headerPosition, RecyclerView parent) {
        int layoutId = listener.getHeaderLayoutId(headerPosition);
        // Inflated with the list as parent but not attached, so it gets the layout params
        // fixLayoutSize reads without joining the list's children.
        View header = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        listener.bindHeaderView(header, headerPosition);
        return header;
    }

    private View getChildInContact(RecyclerView parent, int contactPoint) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Picks the child whose span holds the point, top inclusive and bottom exclusive;
            // returns null when no child covers it.
            if (child.getBottom() > contactPoint && child.getTop() <= contactPoint) {
                return child;
            }
        }
        return null;
    }

    private void fixLayoutSize(ViewGroup parent, View view) {
        // Width is forced to the list's width and height is left free; getChildMeasureSpec then
        // subtracts the list's padding and applies the header's own layout params.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);
        view.measure(childWidth, childHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
