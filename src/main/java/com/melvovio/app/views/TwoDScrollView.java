/*
 * Measures its first child without bounds, clamps every scroll position to the part of the child
 * that overflows, and turns touch into drag scrolling and OverScroller flings.
 * onInterceptTouchEvent takes a gesture away from children once it moves past the touch slop.
 * onTouchEvent then scrolls by each move's delta and, on release, starts a fling. computeScroll
 * applies each fling frame through the clamping scrollTo. Both touch paths share lastX, lastY and
 * dragging.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A scroll view that scrolls its single child both horizontally and vertically, with drag and
 * fling. The child is measured without limits on either axis; scrolling is clamped to the part of
 * the child that lies outside the view. Scroll changes reach onScrollChanged like in ScrollView.
 */
public class TwoDScrollView extends FrameLayout {

	private final OverScroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int minimumVelocity;
	private final int maximumVelocity;
	private float lastX;
	private float lastY;
	/**
	 * Set when intercepting starts and cleared on up or cancel; while it is true,
	 * onInterceptTouchEvent returns true and the rest of the gesture comes to onTouchEvent.
	 */
	private boolean dragging;

	public TwoDScrollView(Context context) {
		this(context, null);
	}

	public TwoDScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TwoDScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new OverScroller(context);
		setFocusable(true);
		setWillNotDraw(false);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		// UNSPECIFIED on both axes lets the child take its full natural size, which the scroll
		// ranges compare with the view's inner size.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
										   int parentHeightMeasureSpec, int heightUsed) {
		final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		// The margins travel only as the spec size; under UNSPECIFIED the child may still take any
		// size.
		child.measure(MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED));
	}

	private int getScrollRangeX() {
		if (getChildCount() == 0) {
			return 0;
		}
		// Example: a child 1200 wide in a view 500 wide with 20 padding each side gives an inner
		// width of 460 and a range of 740. A child narrower than the inner width gives 0, so there
		// is no horizontal scroll.
		return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	private int getScrollRangeY() {
		if (getChildCount() == 0) {
			return 0;
		}
		return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
	}

	@Override
	public void scrollTo(int x, int y) {
		// Example with range 740: x = -30 becomes 0 and x = 900 becomes 740; super is skipped when
		// nothing changes.
		int clampedX = Math.max(0, Math.min(x, getScrollRangeX()));
		int clampedY = Math.max(0, Math.min(y, getScrollRangeY()));
		if (clampedX != getScrollX() || clampedY != getScrollY()) {
			super.scrollTo(clampedX, clampedY);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				// A touch down during a fling is taken at once, so the finger stops the glide
				// (onTouchEvent aborts it) instead of a child getting the tap.
				dragging = !scroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				// Resetting the last position here makes the first scroll delta start from this
				// point rather than jump by the slop distance.
				if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
					dragging = true;
					lastX = ev.getX();
					lastY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		// Obtained on first use and recycled on up or cancel, so each gesture measures velocity
		// afresh.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
				}
				lastX = ev.getX();
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moving the finger 30 px left gives deltaX 30 and scrolls further right; the int
				// cast drops fractions, which are lost because lastX takes the exact value.
				final int deltaX = (int) (lastX - ev.getX());
				final int deltaY = (int) (lastY - ev.getY());
				lastX = ev.getX();
				lastY = ev.getY();
				scrollBy(deltaX, deltaY);
				break;
			case MotionEvent.ACTION_UP:
				// Velocities are in pixels per second, capped at maximumVelocity, and negated
				// because a finger moving right must fling toward smaller scroll offsets.
				velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
				final int velocityX = (int) velocityTracker.getXVelocity();
				final int velocityY = (int) velocityTracker.getYVelocity();
				if (Math.abs(velocityX) > minimumVelocity || Math.abs(velocityY) > minimumVelocity) {
					fling(-velocityX, -velocityY);
				}
				releaseVelocityTracker();
				break;
			case MotionEvent.ACTION_CANCEL:
				releaseVelocityTracker();
				break;
		}
		// Returns true even for a down that nothing else claimed, so the rest of the gesture keeps
		// arriving here.
		return true;
	}

	private void releaseVelocityTracker() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void fling(int velocityX, int velocityY) {
		// Bounds match the scrollTo clamp; the fling frames are picked up by computeScroll after
		// the invalidate.
		scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY,
				0, getScrollRangeX(), 0, getScrollRangeY());
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset stays true while the fling runs; each frame scrolls and asks for the
		// next.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}
}
