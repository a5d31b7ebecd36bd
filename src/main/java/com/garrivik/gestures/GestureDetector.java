package com.garrivik.gestures;

import android.view.MotionEvent;

/**
 * 
 * Detectes various gestures and events using the supplied {@link MotionEvent}s.
 * The {@link OnGestureListener} callback will notify users when a particular
 * motion event has occurred.
 * 
 */
public interface GestureDetector {
	/**
	 * Analyzes the given motion event and if applicable triggers the
	 * appropriate callbacks on the {@link OnGestureListener} supplied.
	 * 
	 * @param event
	 *            The current motion event.
	 * @return true if the {@link OnGestureListener} consumed the event, else
	 *         false.
	 */
	public boolean onTouchEvent(MotionEvent event);

	/**
	 * Set a new OnGestureListener
	 * 
	 * @param listener
	 */
	public void setOnGestureListener(OnGestureListener listener);

	/**
	 * Whether a scale gesture is currently in progress
	 */
	public boolean isScaling();
}
