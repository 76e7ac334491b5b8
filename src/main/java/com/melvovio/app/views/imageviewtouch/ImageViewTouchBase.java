package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that shows its drawable through two matrices: a base matrix that fits the
 * drawable into the view (centred), and a matrix for the user's zoom and pan on top of it. Every
 * change of the resulting image matrix is reported to the matrix listener, and every change of
 * the zoom (1 = the fitted image) to the zoom listener.
 */
public class ImageViewTouchBase extends AppCompatImageView {

	public interface OnMatrixChangedListener {
		void onMatrixChanged(Matrix matrix);
	}

	public interface OnZoomChangedListener {
		void onZoomChanged(float zoom);
	}

	protected Matrix mBaseMatrix = new Matrix();
	protected Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];

	protected float mMaxZoom = 1f;
	private boolean mFitToScreen;
	private int mThisWidth = -1, mThisHeight = -1;

	private OnMatrixChangedListener mMatrixChangedListener;
	private OnZoomChangedListener mZoomChangedListener;

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
		mMatrixChangedListener = listener;
	}

	public void setOnZoomChangedListener(OnZoomChangedListener listener) {
		mZoomChangedListener = listener;
	}

	/**
	 * True: the drawable is scaled to fill the view (up or down). False: it is scaled down to fit,
	 * but enlarged at most two times.
	 */
	public void setFitToScreen(boolean value) {
		if (value != mFitToScreen) {
			mFitToScreen = value;
			mThisWidth = -1;
			requestLayout();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// ImageView's constructor sets the drawable before the matrices exist
		if (mBaseMatrix == null) {
			super.setImageDrawable(drawable);
			return;
		}
		setImageDrawable(drawable, true, null, -1);
	}

	/**
	 * Shows the drawable. With reset the user's zoom and pan start again from initialMatrix (or
	 * from none); without it they are kept. A maxZoom below 1 lets the view work the maximum zoom
	 * out from the drawable and view sizes.
	 */
	public void setImageDrawable(Drawable drawable, boolean reset, Matrix initialMatrix, float maxZoom) {
		if (drawable != null) {
			getProperBaseMatrix(drawable, mBaseMatrix);
		} else {
			mBaseMatrix.reset();
		}
		super.setImageDrawable(drawable);

		if (reset) {
			mSuppMatrix.reset();
			if (initialMatrix != null) {
				mSuppMatrix.set(initialMatrix);
			}
		}

		mMaxZoom = maxZoom < 1 ? maxZoom() : maxZoom;
		applyMatrix();
		if (reset) notifyZoomChanged();
	}

	/**
	 * The matrix the image is drawn with: base fit followed by the user's zoom and pan. A copy.
	 */
	public Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return new Matrix(mDisplayMatrix);
	}

	/**
	 * The user's zoom; 1 shows the fitted image.
	 */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	public float getMaxZoom() {
		return mMaxZoom;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left;
		int height = bottom - top;
		if (width != mThisWidth || height != mThisHeight) {
			mThisWidth = width;
			mThisHeight = height;
			Drawable drawable = getDrawable();
			if (drawable != null) {
				getProperBaseMatrix(drawable, mBaseMatrix);
				if (mMaxZoom <= 1f) mMaxZoom = maxZoom();
				applyMatrix();
			}
		}
	}

	/**
	 * Pans the image by (dx, dy) view pixels over durationMs, easing out; the image stays within
	 * the view's edges.
	 */
	public void scrollBy(float dx, float dy, final double durationMs) {
		final float totalX = dx;
		final float totalY = dy;
		final long startTime = SystemClock.uptimeMillis();
		post(new Runnable() {
			float doneX = 0;
			float doneY = 0;

			@Override
			public void run() {
				long now = SystemClock.uptimeMillis();
				double t = durationMs <= 0 ? 1 : Math.min(1, (now - startTime) / durationMs);
				float eased = (float) easeOut(t);
				float x = totalX * eased;
				float y = totalY * eased;
				panBy(x - doneX, y - doneY);
				doneX = x;
				doneY = y;
				if (t < 1) {
					post(this);
				} else {
					center(true, true);
				}
			}
		});
	}

	/**
	 * Zooms to the given user scale around (centerX, centerY) over durationMs.
	 */
	protected void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		final long startTime = SystemClock.uptimeMillis();
		final float oldScale = getScale();
		final float deltaScale = Math.min(scale, mMaxZoom) - oldScale;
		post(new Runnable() {
			@Override
			public void run() {
				long now = SystemClock.uptimeMillis();
				double t = durationMs <= 0 ? 1 : Math.min(1, (now - startTime) / (double) durationMs);
				zoomTo(oldScale + deltaScale * (float) easeOut(t), centerX, centerY);
				if (t < 1) {
					post(this);
				} else {
					center(true, true);
				}
			}
		});
	}

	protected void zoomTo(float scale, float centerX, float centerY) {
		if (scale > mMaxZoom) scale = mMaxZoom;
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		center(true, true);
		notifyZoomChanged();
	}

	protected void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		applyMatrix();
	}

	/**
	 * Keeps the image on screen: an image smaller than the view is centred on that axis, a larger
	 * one may not leave a gap at either edge.
	 */
	protected void center(boolean horizontal, boolean vertical) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			applyMatrix();
			return;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		getImageViewMatrix().mapRect(rect);

		float deltaX = horizontal ? edgeDelta(rect.left, rect.right, getWidth()) : 0;
		float deltaY = vertical ? edgeDelta(rect.top, rect.bottom, getHeight()) : 0;
		mSuppMatrix.postTranslate(deltaX, deltaY);
		applyMatrix();
	}

	/** The shift along one axis that centres an image smaller than the view, or closes a gap at its edge. */
	private static float edgeDelta(float start, float end, int viewSize) {
		if (end - start < viewSize) {
			return (viewSize - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}

	private void applyMatrix() {
		Matrix matrix = getImageViewMatrix();
		setImageMatrix(matrix);
		if (mMatrixChangedListener != null) {
			mMatrixChangedListener.onMatrixChanged(matrix);
		}
	}

	private void notifyZoomChanged() {
		if (mZoomChangedListener != null) {
			mZoomChangedListener.onZoomChanged(getScale());
		}
	}

	/**
	 * Fits the drawable into the view, centred.
	 */
	private void getProperBaseMatrix(Drawable drawable, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = drawable.getIntrinsicWidth();
		float h = drawable.getIntrinsicHeight();
		matrix.reset();
		if (viewWidth <= 0 || viewHeight <= 0 || w <= 0 || h <= 0) return;

		float widthScale = viewWidth / w;
		float heightScale = viewHeight / h;
		if (!mFitToScreen) {
			widthScale = Math.min(widthScale, 2f);
			heightScale = Math.min(heightScale, 2f);
		}
		float scale = Math.min(widthScale, heightScale);
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
	}

	/**
	 * Four times the zoom at which one image pixel covers one screen pixel, and at least 1.
	 */
	private float maxZoom() {
		Drawable drawable = getDrawable();
		if (drawable == null || mThisWidth <= 0 || mThisHeight <= 0) return 1f;
		float fw = (float) drawable.getIntrinsicWidth() / (float) mThisWidth;
		float fh = (float) drawable.getIntrinsicHeight() / (float) mThisHeight;
		return Math.max(1f, Math.max(fw, fh) * 4);
	}

	private static double easeOut(double t) {
		double u = t - 1;
		return u * u * u + 1;
	}
}
