/*
 * Lists Hospital objects in item_hospital rows: getView takes the element at the position, reuses
 * a recycled row's ViewHolder from its tag or inflates a new row and stores one, then fills four
 * text fields. The list is kept by reference, so changes the caller makes show once the view is
 * redrawn.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.Hospital;
import com.garrivik.medicalcircle.ys.R;

import java.util.List;

/**
 * Hospital rows of DoctorSearchActivity4: name, second name, level and province plus city.
 * getItem returns the Hospital.
 */
public class HospitalAdapter extends BaseAdapter {

	private List<Hospital> list;
	private Activity activity;

	public HospitalAdapter(List<Hospital> list, Activity activity) {
		super();
		this.list = list;
		this.activity = activity;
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
		Hospital data = list.get(position);
		ViewHolder viewHolder;
		// A null convertView means there is no row to recycle; the holder set as the tag lets
		// later calls skip the findViewById lookups.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_hospital, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.second_name = (TextView) convertView
					.findViewById(R.id.second_name);
			viewHolder.level = (TextView) convertView.findViewById(R.id.level);
			viewHolder.area = (TextView) convertView.findViewById(R.id.area);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(data.getHi_vHospName());
		viewHolder.second_name.setText(data.getHi_vSencondName());
		viewHolder.level.setText(data.getHi_level());
		// Province and city are joined with no separator, so "Hebei" and "Baoding" give
		// "HebeiBaoding"; a null part appears as the text "null".
		viewHolder.area.setText(data.getHi_prov() + data.getHi_city());
		return convertView;
	}

	static final class ViewHolder {
		TextView name;
		TextView second_name;
		TextView level;
		TextView area;
	}
}
