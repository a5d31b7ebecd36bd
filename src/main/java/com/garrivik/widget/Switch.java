package com.garrivik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.garrivik.medicalcircle.ys.R;

/**
 * An on/off switch: a toggle button reading "开" or "关", reporting changes through
 * setOnCheckedChangeListener.
 */
public class Switch extends ToggleButton {

	public Switch(Context context) {
		super(context);
		init(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setTextOn(context.getString(R.string.switch_on));
		setTextOff(context.getString(R.string.switch_off));
		setChecked(isChecked());
	}
}
