/*
 * Models one gauge segment as an angular sweep: the percent constructors turn percent into degrees
 * (25 percent gives a delta of 90). The copying constructor builds an animated instance that
 * starts at a given x,y and heads for the source gauge's x,y. Each animate() call advances both
 * ends and recomputes delta, isAtTarget() reports when both have arrived, and getPercentText()
 * turns delta back into a percent.
 */
package com.melvovio.app.modules.voting;

public class AnimatedGauge {
	int step = 5;

	private float y;
	private float x;
	private float delta;
	private String label;
	private int marker;
	private float percent;

	private float targetX;
	private float targetY;

	public AnimatedGauge(float percent, int marker) {
		this(percent, null, marker);
	}

	AnimatedGauge(float percent, String label, int marker) {
		this.percent = percent;
		this.delta = percent * 360.0f / 100.0f;
		this.label = label;
		this.marker = marker;
	}
	AnimatedGauge(float x, float y, AnimatedGauge gauge) {
		this.x = x;
		this.y = y;
		this.targetX = gauge.getX();
		this.targetY = gauge.getY();
		this.delta = gauge.getDelta();
		this.label = gauge.getLabel();
		this.marker = gauge.getMarker();
		this.percent = gauge.getPercent();
	}

	/**
	 * Moves by step and snaps to the target once closer than step, so it never overshoots: from 10
	 * toward 12 with step 5 gives 15, which is 3 away, so the result is 12.
	 */
	private float stepToward(float from, float toward, int step){
		if (from < toward) {
			from = from + step;
		} else if (from>toward) {
			from = from -step;
		}

		if (Math.abs(toward-from) < step) {
			from = toward;
		}

		return from;
	}
	void animate(){
		x = stepToward(x, targetX, step);
		y = stepToward(y, targetY, step);

		// The sweep follows the animated ends, so the percent text changes during the animation.
		delta = y - x;
	}
	
	public float getX() {
		return x;
	}
	public float getY() {
		return y;
	}
	public float getDelta() {
		return delta;
	}
	public String getLabel() {
		return label;
	}
	public int getMarker() {
		return marker;
	}
	public float getPercent() {
		return percent;
	}

	boolean isAtTarget() {
		return x == targetX && y == targetY;
	}

	void setPosition(float fromX, float fromY) {
		this.x = fromX;
		this.y = fromY;
	}
	
	String getPercentText() {
		return String.format("%.1f", ((delta/360.0f)*100.0f))+"%";
	}
	
	boolean hasMarker() {
		return marker != 0;
	}
}
