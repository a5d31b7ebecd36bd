/*
 * Date picker with four tabs (day, week, month, year) and two arrows that move one Date back or
 * forward by the current tab's unit. selectTab sets the highlight, the step size in prevDate and
 * nextDate, and the label format in showDate. onClick updates this state, redraws, then tells the
 * listener: onTabChange for a tab button, onDateChange for an arrow. The Date object is changed in
 * place and is the same instance that getDate and the callbacks hand out.
 */
package com.garrivik.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateFragment extends Fragment implements View.OnClickListener {
	
	private Button button01;
	private Button button02;
	private Button button03;
	private Button button04;
	private Button leftButton;
	private Button rightButton;
	private TextView textView;
	/**
	 * Changed only through setTime, never replaced, so a reference from getDate or a callback sees
	 * later steps.
	 */
	private Date date = new Date();
	/**
	 * 0 day, 1 week, 2 month, 3 year; the switches in this class use these values.
	 */
	private int selectTab = 0;
	
	private OnDateSelectChangeListener onDateSelectChangeListener;
	
	public interface OnDateSelectChangeListener {
		void onTabChange(int tab, Date date);
		void onDateChange(int tab, Date date);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_date2, container, false);
		
		button01 = (Button)view.findViewById(R.id.button01);
		button02 = (Button)view.findViewById(R.id.button02);
		button03 = (Button)view.findViewById(R.id.button03);
		button04 = (Button)view.findViewById(R.id.button04);
		leftButton = (Button)view.findViewById(R.id.leftButton);
		rightButton = (Button)view.findViewById(R.id.rightButton);
		textView = (TextView)view.findViewById(R.id.textView);
		
		// All six buttons share onClick, which tells them apart by view id.
		button01.setOnClickListener(this);
		button02.setOnClickListener(this);
		button03.setOnClickListener(this);
		button04.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		
		// The tab highlighting and the label are both set here from the kept tab.
		selectTab();
		showDate();
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button01: {
			// Changing the tab keeps the date and changes only the span the label shows and the
			// step the arrows take.
			selectTab = 0;
			selectTab();
			showDate();
			if (onDateSelectChangeListener != null) {
				onDateSelectChangeListener.onTabChange(selectTab, date);
			}
		}
			break;
		case R.id.button02: {
			selectTab = 1;
			selectTab();
			showDate();
			if (onDateSelectChangeListener != null) {
				onDateSelectChangeListener.onTabChange(selectTab, date);
			}
		}
			break;
		case R.id.button03: {
			selectTab = 2;
			selectTab();
			showDate();
			if (onDateSelectChangeListener != null) {
				onDateSelectChangeListener.onTabChange(selectTab, date);
			}
		}
			break;
		case R.id.button04: {
			selectTab = 3;
			selectTab();
			showDate();
			if (onDateSelectChangeListener != null) {
				onDateSelectChangeListener.onTabChange(selectTab, date);
			}
		}
			break;
		case R.id.leftButton: {
			prevDate();
			showDate();
			if (onDateSelectChangeListener != null) {
				onDateSelectChangeListener.onDateChange(selectTab, date);
			}
		}
			break;
		case R.id.rightButton: {
			nextDate();
			showDate();
			if (onDateSelectChangeListener != null) {
				onDateSelectChangeListener.onDateChange(selectTab, date);
			}
		}
			break;
		}
	}
	
	/**
	 * Moves date back one unit of the current tab. GregorianCalendar clamps the day, so March 31
	 * on the month tab becomes the last day of February. Any other tab value leaves date
	 * unchanged.
	 */
	private void prevDate() {
		GregorianCalendar calender = new GregorianCalendar();
		calender.setTimeInMillis(date.getTime());
		switch (selectTab) {
		case 0: {
			calender.add(Calendar.DAY_OF_MONTH, -1);
		}
			break;
		case 1: {
			calender.add(Calendar.DAY_OF_MONTH, -7);
		}
			break;
		case 2: {
			calender.add(Calendar.MONTH, -1);
		}
			break;
		case 3: {
			calender.add(Calendar.YEAR, -1);
		}
			break;
		}
		date.setTime(calender.getTimeInMillis());
	}
	
	/**
	 * The mirror of prevDate. On the week tab a 7-day step moves the label to the next Monday to
	 * Sunday span.
	 */
	private void nextDate() {
		GregorianCalendar calender = new GregorianCalendar();
		calender.setTimeInMillis(date.getTime());
		switch (selectTab) {
		case 0: {
			calender.add(Calendar.DAY_OF_MONTH, 1);
		}
			break;
		case 1: {
			calender.add(Calendar.DAY_OF_MONTH, 7);
		}
			break;
		case 2: {
			calender.add(Calendar.MONTH, 1);
		}
			break;
		case 3: {
			calender.add(Calendar.YEAR, 1);
		}
			break;
		}
		date.setTime(calender.getTimeInMillis());
	}
	
	/**
	 * Resets all four buttons to the normal look, then highlights only the selected one. The outer
	 * buttons use the left and right drawables to keep the segmented shape.
	 */
	private void selectTab() {
		button01.setTextColor(0xFF00D1C4);
		button02.setTextColor(0xFF00D1C4);
		button03.setTextColor(0xFF00D1C4);
		button04.setTextColor(0xFF00D1C4);
		button01.setBackgroundResource(R.drawable.date_left_normal);
		button02.setBackgroundResource(R.drawable.date_middle_normal);
		button03.setBackgroundResource(R.drawable.date_middle_normal);
		button04.setBackgroundResource(R.drawable.date_right_normal);
		switch (selectTab) {
		case 0: {
			button01.setTextColor(0xFFFFFFFF);
			button01.setBackgroundResource(R.drawable.date_left_selected);
		}
			break;
		case 1: {
			button02.setTextColor(0xFFFFFFFF);
			button02.setBackgroundResource(R.drawable.date_middle_selected);
		}
			break;
		case 2: {
			button03.setTextColor(0xFFFFFFFF);
			button03.setBackgroundResource(R.drawable.date_middle_selected);
		}
			break;
		case 3: {
			button04.setTextColor(0xFFFFFFFF);
			button04.setBackgroundResource(R.drawable.date_right_selected);
		}
			break;
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private void showDate() {
		switch (selectTab) {
		case 0: {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy" + getString(R.string.year) + "MM" + getString(R.string.month) + "dd" + getString(R.string.day));
			textView.setText(sf.format(date));
		}
			break;
		case 1: {
			long monday = TimeUtils.getCurrentMonday(date.getTime());
			long sunday = TimeUtils.getCurrentSunday(date.getTime());
			SimpleDateFormat sf = new SimpleDateFormat("MM" + getString(R.string.month) + "dd" + getString(R.string.day));
			String text = sf.format(new Date(monday)) + getString(R.string.to) + sf.format(new Date(sunday));
			textView.setText(text);
		}
			break;
		case 2: {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy" + getString(R.string.year) + "MM" + getString(R.string.month));
			textView.setText(sf.format(date));
		}
			break;
		case 3: {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy" + getString(R.string.year));
			textView.setText(sf.format(date));
		}
			break;
		}
	}
	
	/**
	 * Returns the live instance, not a copy; later arrow clicks change it.
	 */
	public Date getDate() {
		return date;
	}
	
	public int getSelectTab() {
		return selectTab;
	}
	
	/**
	 * Null is allowed; onClick checks before each callback.
	 */
	public void setOnDateSelectChangeListener(OnDateSelectChangeListener onDateSelectChangeListener) {
		this.onDateSelectChangeListener = onDateSelectChangeListener;
	}
}
