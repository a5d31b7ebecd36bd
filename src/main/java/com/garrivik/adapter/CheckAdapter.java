/*
 * Renders a mixed list of self-check readings, one row per CheckItem, and uses the item's type as
 * an index into parallel tables: the drawable array here, plus the self_check names and
 * self_check_unit strings loaded from resources in the constructor. getView recycles rows through
 * a ViewHolder stored as the view tag, then formats the value text by type. Type 2 shows two
 * values joined by a slash. Type 3 adds a meal-state prefix chosen by value2. Every other type
 * shows value1 plus its unit.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.ys.R;

import java.util.List;

public class CheckAdapter extends BaseAdapter {

	Context context;
	List<CheckItem> list;
	/**
	 * Indexed by CheckItem.getType(), so this order must match the order of the self_check and
	 * self_check_unit arrays; a type outside 0..5 throws ArrayIndexOutOfBoundsException.
	 */
	int[] imgs = { R.drawable.ic_body_temperature_small,
			R.drawable.ic_heart_rate_small,
			R.drawable.ic_blood_pressure_small,
			R.drawable.ic_blood_glucose_small,
			R.drawable.ic_blood_oxygen_small, R.drawable.ic_weight_small, };
	String[] names;

	String[] units;

	public CheckAdapter(Context context, List<CheckItem> list) {
		super();
		this.context = context;
		this.list = list;
		// Read once per adapter; later resource changes are not picked up.
		names = context.getResources().getStringArray(R.array.self_check);
		units = context.getResources()
				.getStringArray(R.array.self_check_unit);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CheckItem data = list.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_self_check, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.value = (TextView) convertView.findViewById(R.id.value);
			viewHolder.state = (ImageView) convertView.findViewById(R.id.state);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.img.setImageResource(imgs[data.getType()]);
		viewHolder.name.setText(names[data.getType()]);
		// Keeps only the text after the first space, e.g. "d 08:30" gives "08:30"; a date without
		// a space makes index 1 throw.
		viewHolder.time.setText(data.getDate().split(" ")[1]);
		// Hidden on every bind, so a recycled row never keeps a visible state icon.
		viewHolder.state.setVisibility(View.GONE);
		if (data.getType() == 2) {
			// Example: value1 "120", value2 "80", unit "u" gives "120u/80u".
			viewHolder.value.setText(data.getValue1() + units[data.getType()]
					+ "/" + data.getValue2() + units[data.getType()]);
		} else if (data.getType() == 3) {
			// "0" and "1" pick a label followed by the maohao string; any other value2, null
			// included, falls through to the bare value and unit.
			if ("0".equals(data.getValue2())) {
				viewHolder.value.setText(context
						.getString(R.string.empty_stomach)
						+ context.getString(R.string.maohao)
						+ data.getValue1() + units[data.getType()]);
			} else if ("1".equals(data.getValue2())) {
				viewHolder.value.setText(context
						.getString(R.string.two_hours_after_meal)
						+ context.getString(R.string.maohao)
						+ data.getValue1() + units[data.getType()]);
			} else {
				viewHolder.value.setText(data.getValue1() + units[data.getType()]);
			}
		} else {
			viewHolder.value.setText(data.getValue1() + units[data.getType()]);
		}
		return convertView;
	}

	/**
	 * Holds child views found once at inflation so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		ImageView img;
		TextView time;
		TextView name;
		TextView value;
		TextView value2;
		ImageView state;
	}
}
