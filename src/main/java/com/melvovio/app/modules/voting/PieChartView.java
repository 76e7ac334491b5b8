/*
 * setData lays the entries end to end around the circle and keeps two lists, one of placed targets
 * and one of animated copies. onDraw fits a square into the padded area and draws one of the two
 * lists. While animation is on, it steps each unfinished copy once per frame and asks for another
 * frame until none moves.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie chart of poll results: one slice per AnimatedGauge, sized by its percentage and drawn in its
 * marker colour, with the percentage written in the slice. Slices grow from the top when animated.
 */
public class PieChartView extends View {

    /**
     * targets hold the final slice positions; slices hold their animated copies, in the same
     * order.
     */
    private final List<AnimatedGauge> targets = new ArrayList<>();
    private final List<AnimatedGauge> slices = new ArrayList<>();
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean animationEnabled;

    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slicePaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 12 scaled pixels, so the label follows the user's font-size setting.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
        invalidate();
    }

    public void setData(ArrayList<AnimatedGauge> entries) {
        targets.clear();
        slices.clear();
        float start = 0f;
        for (AnimatedGauge entry : entries) {
            // Sweeps accumulate: deltas 90, 180 and 90 give spans 0–90, 90–270 and 270–360.
            float end = start + entry.getDelta();
            entry.setPosition(start, end);
            targets.add(entry);
            // the animated copy grows from the top towards the entry's place
            slices.add(new AnimatedGauge(0f, 0f, entry));
            start = end;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        // Centres the square: a 300×200 view without padding gives size 200, left 50 and top 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left, top, left + size, top + size);
        float radius = size / 2f;

        boolean moving = false;
        // With animation off the final targets are drawn directly, so nothing is stepped or
        // rescheduled.
        for (AnimatedGauge slice : animationEnabled ? slices : targets) {
            if (animationEnabled && !slice.isAtTarget()) {
                slice.animate();
                moving = true;
            }
            slicePaint.setColor(slice.getMarker());
            // angle 0 of the chart is the top of the circle
            canvas.drawArc(bounds, slice.getX() - 90f, slice.getDelta(), true, slicePaint);
            // Only slices with a marker and a sweep of at least 20 degrees get a label. It sits at
            // 65% of the radius on the slice's middle angle: x 90 with delta 180 gives 90°,
            // straight below the centre.
            if (slice.hasMarker() && slice.getDelta() >= 20f) {
                double mid = Math.toRadians(slice.getX() + slice.getDelta() / 2f - 90f);
                float tx = bounds.centerX() + (float) (Math.cos(mid) * radius * 0.65f);
                // Subtracting half of ascent plus descent centres the text vertically on that
                // point.
                float ty = bounds.centerY() + (float) (Math.sin(mid) * radius * 0.65f) - (textPaint.ascent() + textPaint.descent()) / 2f;
                canvas.drawText(slice.getPercentText(), tx, ty, textPaint);
            }
        }
        if (moving) {
            // Requests the next frame only while some slice is still moving; once all reach their
            // targets, redrawing stops.
            postInvalidateOnAnimation();
        }
    }
}
