package com.garrivik.widget;

import java.util.Calendar;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

/**
 * A time picker dialog whose title stays as set by setPermanentTitle, and whose picked time is read
 * with getTime(). The OK listener given to setButton(BUTTON_POSITIVE, ...) is called on OK.
 */
public class CustomerTimePickerDialog extends TimePickerDialog {

	private String permanentTitle;
	private DialogInterface.OnClickListener positiveListener;
	private int hour;
	private int minute;

	public CustomerTimePickerDialog(Context context, int theme,
			OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
		super(context, theme, callBack, hourOfDay, minute, is24HourView);
		this.hour = hourOfDay;
		this.minute = minute;
	}

	public void setPermanentTitle(String title) {
		this.permanentTitle = title;
		setTitle(title);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		super.onTimeChanged(view, hourOfDay, minute);
		this.hour = hourOfDay;
		this.minute = minute;
		if (permanentTitle != null) {
			setTitle(permanentTitle);
		}
	}

	@Override
	public void setButton(int whichButton, CharSequence text,
			DialogInterface.OnClickListener listener) {
		if (whichButton == BUTTON_POSITIVE && listener != this) {
			// OK goes through onClick below, so the picker commits its value first.
			positiveListener = listener;
			super.setButton(whichButton, text, this);
		} else {
			super.setButton(whichButton, text, listener);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		if (which == BUTTON_POSITIVE && positiveListener != null) {
			positiveListener.onClick(dialog, which);
		}
	}

	/** Today at the picked hour and minute, in milliseconds. */
	public long getTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
