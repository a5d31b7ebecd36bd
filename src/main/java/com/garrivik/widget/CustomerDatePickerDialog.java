package com.garrivik.widget;

import java.util.Calendar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

/**
 * A date picker dialog whose title stays as set by setPermanentTitle, and whose picked date is read
 * with getTime(). The OK listener given to setButton(BUTTON_POSITIVE, ...) is called on OK.
 */
public class CustomerDatePickerDialog extends DatePickerDialog {

	private String permanentTitle;
	private DialogInterface.OnClickListener positiveListener;

	public CustomerDatePickerDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}

	public void setPermanentTitle(String title) {
		this.permanentTitle = title;
		setTitle(title);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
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

	/** The picked day (time of day as now) in milliseconds. */
	public long getTime() {
		DatePicker picker = getDatePicker();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, picker.getYear());
		calendar.set(Calendar.MONTH, picker.getMonth());
		calendar.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
		return calendar.getTimeInMillis();
	}
}
