/*
 * Turns sideways drags on ListView rows into selections. onTouch tracks one gesture at a time in
 * the down fields and decides at ACTION_UP whether the row moved far or fast enough. If so, it
 * starts a slide-out animation, after which collapseSelected shrinks the row and queues it in
 * pendingSelections. Only when every started slide has finished collapsing does the callback
 * receive all queued positions at once, and then the row views get their opacity, offset and
 * height back. The paused flag, set during touch scrolling and cleared by finishSelection or a
 * change of scroll state, blocks new gestures.
 */
package com.melvovio.app.utils;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Swipe-to-select touch listener for a ListView: a row swiped sideways far or fast enough slides
 * out, collapses, and its position is handed to {@link Callback#onItemsSelected}. Rows whose
 * position {@link Callback#onStartSelection} refuses can't be swiped. Swiping pauses while the
 * list scrolls (see {@link #getScrollListener()}).
 */
public class MultiSelectTouchListener implements View.OnTouchListener {

    public interface Callback {
        /** Whether the row at this position may be swiped. */
        boolean onStartSelection(int startPosition);

        /** The rows at these positions (highest first) were swiped away. */
        void onItemsSelected(ListView listView, int[] positions);
    }

    private final ListView listView;
    private final Callback callback;
    private final int slop;
    /**
     * Sixteen times the platform minimum, so a short drag selects a row by speed only when it is
     * much faster than an ordinary fling.
     */
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    /**
     * Values below 2 mean the width is not known yet, and onTouch rereads listView.getWidth() on
     * each event until it gets one.
     */
    private int viewWidth = 1;
    /**
     * Rows that have slid out and wait for the last collapse to end. The list is emptied once they
     * are reported and restored.
     */
    private final List<PendingSelection> pendingSelections = new ArrayList<>();
    /**
     * Counts rows whose slide-out has started but whose collapse has not ended. The batch is
     * reported when the count drops back to 0, so rows swiped in quick succession arrive in one
     * callback.
     */
    private int selectAnimationRefCount = 0;
    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * slop with the sign of the drag. Subtracting it from deltaX makes the row start moving from 0
     * instead of jumping by slop when the swipe is recognised.
     */
    private int swipingSlop;
    private VelocityTracker velocityTracker;
    private int downPosition;
    private View downView;
    private boolean paused;

    public MultiSelectTouchListener(ListView listView, Callback callback) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        this.slop = vc.getScaledTouchSlop();
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callback = callback;
    }

    /** Ends the selection in progress: swiping is allowed again. */
    public void finishSelection() {
        paused = false;
    }

    /** Pauses swiping while the list is scrolled by touch. */
    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only a finger-driven scroll pauses. Flinging and idle states unpause, so swiping
                // resumes after the scroll.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // No gesture state is created while paused, so the MOVE and UP events that follow
                // stop at their velocityTracker null check.
                if (paused) {
                    return false;
                }
                Rect rect = new Rect();
                int childCount = listView.getChildCount();
                int[] listViewCoords = new int[2];
                listView.getLocationOnScreen(listViewCoords);
                // Raw screen coordinates minus the list's screen position give list-local
                // coordinates, the frame getHitRect uses for children.
                int x = (int) motionEvent.getRawX() - listViewCoords[0];
                int y = (int) motionEvent.getRawY() - listViewCoords[1];
                for (int i = 0; i < childCount; i++) {
                    View child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        downView = child;
                        break;
                    }
                }
                if (downView != null) {
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    downPosition = listView.getPositionForView(downView);
                    // A refused position gets no velocity tracker, so the rest of the gesture is
                    // ignored here and handled by the list alone.
                    if (callback.onStartSelection(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    } else {
                        downView = null;
                    }
                }
                // Returning false lets the ListView still receive the down event for pressing and
                // scrolling.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                if (downView != null && swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                // Units of 1000 give pixels per second, the unit of the ViewConfiguration fling
                // limits.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean select = false;
                boolean selectRight = false;
                // Distance is tested first. With a 1080 px list, a 600 px drag selects to the
                // right at any speed, while a 300 px drag needs the fling test.
                if (Math.abs(deltaX) > viewWidth / 2f && swiping) {
                    select = true;
                    selectRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // The fling must point the same way as the drag. A flick back with velocityX
                    // -3000 after deltaX 200 leaves select false, and the row slides back.
                    select = (velocityX < 0) == (deltaX < 0);
                    selectRight = velocityX > 0;
                }
                if (select && downPosition != ListView.INVALID_POSITION) {
                    // Copied because resetTouch below clears downView and downPosition before the
                    // animation ends.
                    final View selectedView = downView;
                    final int selectedPosition = downPosition;
                    // Counted before the animation starts, so a collapse that ends meanwhile
                    // cannot see the count reach 0 while this row is still sliding.
                    ++selectAnimationRefCount;
                    downView.animate()
                            .translationX(selectRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new android.animation.AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(android.animation.Animator animation) {
                                    collapseSelected(selectedView, selectedPosition);
                                }
                            });
                } else if (downView != null) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // Horizontal travel must pass slop while vertical travel stays under half of it.
                // With deltaX 30 and slop 16, deltaY must stay below 15.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipingSlop = deltaX > 0 ? slop : -slop;
                    // Stops the list from taking the gesture as a scroll. The synthetic cancel
                    // makes the list drop its pressed-row state, so no click fires.
                    listView.requestDisallowInterceptTouchEvent(true);

                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    downView.setTranslationX(deltaX - swipingSlop);
                    // Opacity falls linearly to 0 at half the list width. With width 1080 and
                    // deltaX 270, it is 0.5.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Consuming the move keeps the list from scrolling while the row follows the
                    // finger.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Clears only the state of one gesture. paused, pendingSelections and the animation count are
     * left alone, so collapses in flight continue.
     */
    private void resetTouch() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    private class PendingSelection implements Comparable<PendingSelection> {
        final int position;
        final View view;
        final int originalHeight;

        PendingSelection(int position, View view, int originalHeight) {
            this.position = position;
            this.view = view;
            this.originalHeight = originalHeight;
        }

        @Override
        public int compareTo(PendingSelection other) {
            // The reversed comparison sorts by descending position, so positions 3 and 7 sort as
            // 7, 3.
            return other.position - position;
        }
    }

    private void collapseSelected(final View selectedView, final int selectedPosition) {
        final ViewGroup.LayoutParams lp = selectedView.getLayoutParams();
        // Measured before the height animation so the row can be restored to this height after
        // reporting.
        final int originalHeight = selectedView.getHeight();

        android.animation.ValueAnimator animator = android.animation.ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                --selectAnimationRefCount;
                if (selectAnimationRefCount == 0) {
                    // All rows have collapsed: report them, highest position first, then restore the views.
                    Collections.sort(pendingSelections);
                    int[] positions = new int[pendingSelections.size()];
                    for (int i = pendingSelections.size() - 1; i >= 0; i--) {
                        positions[i] = pendingSelections.get(i).position;
                    }
                    callback.onItemsSelected(listView, positions);

                    // A gesture in progress when the batch is reported loses its position, so its
                    // ACTION_UP slides the row back instead of selecting it.
                    downPosition = ListView.INVALID_POSITION;
                    for (PendingSelection pending : pendingSelections) {
                        // Reset after the callback because ListView reuses row views. Left
                        // collapsed and transparent, they would reappear as blank rows.
                        pending.view.setAlpha(1f);
                        pending.view.setTranslationX(0);
                        ViewGroup.LayoutParams params = pending.view.getLayoutParams();
                        params.height = pending.originalHeight;
                        pending.view.setLayoutParams(params);
                    }
                    pendingSelections.clear();
                }
            }
        });
        animator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(android.animation.ValueAnimator valueAnimator) {
                // Each frame writes into the same LayoutParams and reassigns it, which makes the
                // row lay out again at the new height.
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                selectedView.setLayoutParams(lp);
            }
        });

        // Queued before start so the entry exists when onAnimationEnd reads pendingSelections.
        pendingSelections.add(new PendingSelection(selectedPosition, selectedView, originalHeight));
        animator.start();
    }
}
