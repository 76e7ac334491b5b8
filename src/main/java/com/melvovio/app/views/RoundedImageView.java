/*
 * An image view that draws its image as a circle with a border ring, or as a rounded rectangle.
 * The bitmap is taken from the drawable the first time it is drawn and centre-cropped to a square.
 * That crop is cached until any setImage call clears it. Each draw scales the crop to the canvas
 * and paints it through a shader, so the disc or rectangle shows the image. Measuring derives the
 * inner size from the border width, and the next draw uses it to place the circles.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;

import androidx.appcompat.widget.AppCompatImageView;

import com.melvovio.app.utils.AppConstants;

public class RoundedImageView
		extends AppCompatImageView
{
	/**
	 * Border width in pixels on each side. onMeasure subtracts twice this value from the measured
	 * size.
	 */
	private int borderWidth = 0;
	/**
	 * Set by onMeasure. When the spec is not EXACTLY, the next measure pass reuses these as the
	 * wanted size. They start at 0.
	 */
	private int innerWidth;
	private int innerHeight;
	/**
	 * 1 draws a circle, 3 a rounded rectangle, and any other value falls back to plain ImageView
	 * drawing.
	 */
	private int iconType = 1;
	/**
	 * Kept so that performClick can call the listener directly.
	 */
	private OnClickListener clickListener;

	/**
	 * Square, centre-cropped bitmap built by cropSourceBitmap. Each setImage override resets it to
	 * null.
	 */
	private Bitmap sourceBitmap;
	private BitmapShader shader;
	private Paint imagePaint;
	private Paint borderPaint;
	/**
	 * Created only by setInnerColor. When non-null, onDraw adds an extra ring between the border
	 * and the image.
	 */
	private Paint innerPaint;

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaints();
	}

	public RoundedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaints();
	}

	public RoundedImageView(Context context)
	{
		super(context);
		initPaints();
	}

	private void initPaints()
	{
		imagePaint = new Paint();
		imagePaint.setAntiAlias(true);

		borderPaint = new Paint();
		// borderPaint is assigned first because setColor silently skips a null paint.
		setColor(Color.parseColor("#e6e6e6"));
		borderPaint.setAntiAlias(true);
	}

	private int measureWidth(int measureSpec)
	{
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result;

		if (specMode == MeasureSpec.EXACTLY)
		{
			// The parent has determined an exact size for the child.
			result = specSize;
		}
		else
		{
			// For AT_MOST or UNSPECIFIED, the spec size is ignored and the previous inner width is
			// used. On the first pass that width is 0.
			result = innerWidth;
		}

		return(result);
	}

	private int measureHeight(int measureSpecHeight, int measureSpecWidth)
	{
		int specMode = MeasureSpec.getMode(measureSpecHeight);
		int specSize = MeasureSpec.getSize(measureSpecHeight);
		int result;

		if (specMode == MeasureSpec.EXACTLY)
		{
			result = specSize;
		}
		else
		{
			result = innerHeight;
		}

		// Two pixels are added in every mode, so an exact 100-pixel spec still measures 102 high.
		return(result + 2);
	}

	private void cropSourceBitmap()
	{
		if (sourceBitmap == null)
		{
			// Runs only when no crop is cached. The drawable must be a BitmapDrawable, or this
			// cast throws.
			BitmapDrawable drawable = (BitmapDrawable)getDrawable();

			if (drawable != null)
			{
				sourceBitmap = drawable.getBitmap();

				if (sourceBitmap != null)
				{
					// Takes the largest centred square. Example: a 300x200 bitmap gives size 200,
					// x = (300 - 200) / 2 = 50 and y = 0.
					int size = sourceBitmap.getHeight() > sourceBitmap.getWidth() ? sourceBitmap.getWidth() : sourceBitmap.getHeight();

					int x = sourceBitmap.getWidth() > size ? (sourceBitmap.getWidth() - size) / 2 : 0;
					int y = sourceBitmap.getHeight() > size ? (sourceBitmap.getHeight() - size) / 2 : 0;
					try
					{
						sourceBitmap = Bitmap.createBitmap(sourceBitmap, x, y, size, size);
					}
					catch (OutOfMemoryError e)
					{
						// On failure the uncropped bitmap stays cached, so later draws use it as
						// it is.
						AppConstants.Logger.logWithTag("loadBitmap", "Crash " + e.getMessage());
					}
				}
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if(iconType == 1)
		{
			cropSourceBitmap();

			if(sourceBitmap != null)
			{
				// A new scaled copy matching the canvas is made on every draw. The square crop is
				// stretched if the canvas is not square.
				shader = new BitmapShader(Bitmap.createScaledBitmap(sourceBitmap, canvas.getWidth(), canvas.getHeight(), false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				imagePaint.setShader(shader);
				// The same value is used for both axes, so the layout assumes a square inner area.
				// Example: border 10 and innerWidth 80 put the centre at (50, 50).
				int circleCenter = (innerWidth / 2);
				if (innerPaint == null)
				{
					// With the example numbers, the border disc has radius 46 and the image disc
					// radius 36. That leaves a ring as wide as borderWidth.
					canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, circleCenter + borderWidth - 4.0f, borderPaint);
					canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, circleCenter - 4.0f, imagePaint);
				}
				else
				{
					// Three discs are stacked: border, inner colour, then image. With the example
					// numbers their radii are 42, 40 and 32.
					canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, circleCenter + borderWidth - 8.0f, borderPaint);
					canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, circleCenter + borderWidth - 10.0f, innerPaint);
					canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, circleCenter - 8.0f, imagePaint);
				}
			}
		}
		else if(iconType == 3)
		{
			cropSourceBitmap();

			if(sourceBitmap != null)
			{
				shader = new BitmapShader(Bitmap.createScaledBitmap(sourceBitmap, canvas.getWidth(), canvas.getHeight(), false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

				imagePaint.setShader(shader);
			    // This float-bounds drawRoundRect needs API 21, so older devices draw the plain
			    // image. The corner radii are 20 pixels.
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				canvas.drawRoundRect(0, 0, canvas.getWidth(), canvas.getHeight(), 20, 20, imagePaint);
			    else
			    	super.onDraw(canvas);
			}
		}
		else
		{
			super.onDraw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec, widthMeasureSpec);

		innerWidth = width - borderWidth * 2;
		innerHeight = height - borderWidth * 2;

		setMeasuredDimension(width, height);
	}

	@Override
	public boolean performClick()
	{
		if (clickListener != null)
		{
			clickListener.onClick(this);
			playSoundEffect(SoundEffectConstants.CLICK);
			return(true);
		}
		return(false);
	}

	/**
	 * This redraws but does not request layout. The inner size changes only at the next measure.
	 */
	public void setBorderWidth(int width)
	{
		borderWidth = width;
		invalidate();
	}

	public void setColor(int borderColor)
	{
		if (borderPaint != null)
		{
			borderPaint.setColor(borderColor);
		}
		invalidate();
	}

	/**
	 * Does not redraw. The new type is used at the next draw.
	 */
	public void setIconType(int defaultIcon)
	{
		iconType = defaultIcon;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		super.setImageBitmap(bitmap);
		// Clearing the cache after the new image is set makes the next draw crop again from that
		// image.
		sourceBitmap = null;
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		sourceBitmap = null;
	}

	@Override
	public void setImageResource(int resId)
	{
		super.setImageResource(resId);
		sourceBitmap = null;
	}

	/**
	 * The inner paint is created on first use and reused by later calls.
	 */
	public void setInnerColor(int color)
	{
		if(innerPaint == null)
		{
			innerPaint = new Paint();
			innerPaint.setAntiAlias(true);
		}
		if(innerPaint != null)
		{
			innerPaint.setColor(color);
		}

		invalidate();
	}

	@Override
	public void setOnClickListener(OnClickListener l)
	{
		// The superclass call also marks the view clickable. The stored copy is what performClick
		// uses.
		super.setOnClickListener(l);

		clickListener = l;
	}
}
