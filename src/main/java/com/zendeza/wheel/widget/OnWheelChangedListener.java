package com.zendeza.wheel.widget;

/**
 * Wheel changed listener interface.
 */
public interface OnWheelChangedListener {
    /**
     * Callback method to be invoked when current item changed
     * @param wheel the wheel view whose state has changed
     * @param oldValue the previous item index
     * @param newValue the new item index
     */
    public void onChanged(WheelView wheel, int oldValue, int newValue);
}
