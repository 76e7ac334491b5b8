/*
 * Sends every touch event first to a ScaleGestureDetector and, when no pinch is in progress, to a
 * GestureDetector, and turns their callbacks into zoom and pan calls on ImageViewTouchBase.
 */
package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ImageViewTouchBase driven by touch: pinch to zoom, drag to pan once zoomed in, fling to glide,
 * and double tap to zoom in step by step and then back to the fitted image.
 */
public class ImageViewTouch extends ImageViewTouchBase {
	private static final float DOUBLE_TAP_FACTOR = 2f;
	private static final float ANIMATION_DURATION = 200f;

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public ImageViewTouch(Context context) {
		super(context);
		init(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float target = getScale() * detector.getScaleFactor();
				// Example: scale 3 and factor 1.5 with a max zoom of 4 gives 4.5, clamped to 4;
				// shrinking never goes below the fitted image.
				target = Math.max(1f, Math.min(target, getMaxZoom()));
				zoomTo(target, detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets GestureDetector go on to report scroll, fling and
				// double tap for the gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// At scale 1 or less the whole image fits, so there is nothing to pan; center
				// afterwards stops the image from leaving gaps at its edges.
				if (mScaleDetector.isInProgress() || getScale() <= 1f) return false;
				panBy(-distanceX, -distanceY);
				center(true, true);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (mScaleDetector.isInProgress() || getScale() <= 1f) return false;
				// Example: a fling of 2000 px/s pans 500 px over 300 ms.
				scrollBy(velocityX / 4f, velocityY / 4f, 300);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScale();
				// Example with max zoom 4: 1 goes to 2, then 4; the next step would be 8, which is
				// over 4, so it goes back to 1.
				float target = scale * DOUBLE_TAP_FACTOR <= getMaxZoom() ? scale * DOUBLE_TAP_FACTOR : 1f;
				zoomTo(target, e.getX(), e.getY(), ANIMATION_DURATION);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		// Always consumes, so the view gets the whole gesture even when neither detector acts.
		return true;
	}
}
