package com.garrivik.gestures;

/**
 * onDrag receives deltas, while onFling receives absolute start and end points.
 */
public interface OnGestureListener {
	/** Motion events that represent drag gesture onto the View */
	public void onDrag(float dx, float dy);

	/** Detected scale gesture onto the View */
	public void onScale(float scaleFactor, float viewFocusX, float viewFocusY);

	/** Detected fling gesture onto the View */
	public void onFling(float startX, float startY, float endX, float endY);
}
