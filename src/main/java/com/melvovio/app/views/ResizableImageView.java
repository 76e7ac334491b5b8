/*
 * An image view that keeps its height in the bitmap's aspect ratio. Only bitmaps set through
 * setImageBitmap are tracked. For other images, or none, normal ImageView measuring applies.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ResizableImageView
		extends AppCompatImageView
{

	private Bitmap bitmap;

	public ResizableImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ResizableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;

		super.setImageBitmap(bitmap);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width;
		int height;

		if (bitmap != null)
		{
			width = MeasureSpec.getSize(widthMeasureSpec);
			// The multiply comes before the divide to keep precision. Example: a 400x300 bitmap in
			// a 1080 width gives 300 * 1080 / 400 = 810. The height spec is ignored.
			height = bitmap.getHeight() * width / bitmap.getWidth();
			setMeasuredDimension(width, height);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
