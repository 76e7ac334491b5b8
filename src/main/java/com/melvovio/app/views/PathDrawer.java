/*
 * Draws a route as one black, rounded, 4 dp stroke over a map. Each route point is converted from
 * map units to screen pixels: it is divided by the initial scale, then the current matrix's scale
 * and translation are applied. Only points whose map id equals the chosen category are drawn, and
 * points far off screen are dropped. setMatrix and setinitScale must be called before points are
 * given, because onDraw reads both for every point. Each setter that changes what is shown calls
 * invalidate so the route is redrawn.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.melvovio.app.utils.MiscUtils;

import java.util.List;

import app.floorplan.RoutingGraph;

public class PathDrawer
		extends View
{
	private Context context;
	private Matrix matrix;
	private List<RoutingGraph.RoutePoint> points;
	private String category;
	private float initScale;

	public PathDrawer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public void setMatrix(Matrix matrix)
	{
		this.matrix = matrix;
		invalidate();
	}

	/**
	 * Copies the whole 3x3 matrix into a new array and returns one entry. onDraw calls this four
	 * times for every point.
	 */
	protected float getMatrixValue(int which) {
		float[] mtx = new float[9];
		matrix.getValues(mtx);
		return mtx[which];
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (points != null)
		{
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int pixelWidth = metrics.widthPixels;
			int pixelHeight = metrics.heightPixels;

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStrokeWidth(MiscUtils.dpToPx(4.0F, context));
			paint.setColor(Color.BLACK);
			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);

			Path drawPath = new Path();

			boolean first = true;

			for (RoutingGraph.RoutePoint point : points)
			{
				// Points from other maps are skipped. mapId must be non-null because equals is
				// called on it.
				if (!point.mapId.equals(category)) continue;

				// Example: x = 1000, initScale = 2, scale 1.5 and translation -100 give 1000 / 2 *
				// 1.5 - 100 = 650.
				float coordX = point.x / initScale * getMatrixValue(Matrix.MSCALE_X) + getMatrixValue(Matrix.MTRANS_X);
				float coordY = point.y / initScale * getMatrixValue(Matrix.MSCALE_Y) + getMatrixValue(Matrix.MTRANS_Y);

				// Only points within 2048 px of the screen centre are drawn
				if (coordX > -(2048 - (pixelWidth / 2)) && coordY > -(2048 - (pixelHeight / 2)) && coordX < 2048 + (pixelWidth / 2) && coordY < 2048 + (pixelHeight / 2))
				{
					// Example on a 1080-pixel-wide screen: the x window runs from -1508 to 2588.
					// The first point inside that window starts the path.
					if (first)
					{
						drawPath.moveTo(coordX, coordY);
						first = false;
					}
					else
					{
						// Each kept point is joined to the previous kept point, so a culled point
						// in the middle is bridged straight across. The moveTo makes every segment
						// its own subpath, joined visually by the round caps.
						drawPath.lineTo(coordX, coordY);
						drawPath.moveTo(coordX, coordY);
					}
				}
			}

			// If no point is kept, the path is empty and nothing is drawn.
			canvas.drawPath(drawPath, paint);
		}
		super.onDraw(canvas);
	}

	/**
	 * The divisor applied to raw point coordinates before the matrix scale.
	 */
	public void setinitScale(float initScale)
	{
		this.initScale = initScale;
	}

	/**
	 * Stores the list without copying it and redraws. Passing null turns the route off.
	 */
	public void setPoints(List<RoutingGraph.RoutePoint> points, String category)
	{
		this.points = points;
		this.category = category;
		invalidate();
	}
}
