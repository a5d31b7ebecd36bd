/*
 * Binds a list of Drugs to rows of use_drugs_list_item, each a single TextView showing the name
 * and dosage joined by a colon.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.Drugs;
import com.garrivik.medicalcircle.ys.R;

import java.util.List;

public class UseDrugsAdapter extends BaseAdapter {
	
	private List<Drugs> list;
	private Activity activity;
	
	public UseDrugsAdapter(Activity activity, List<Drugs> list) {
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
		final Drugs d = list.get(position);
		ViewHolder viewHolder;
		// Inflates and caches the TextView only when no recycled view is passed in.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.use_drugs_list_item, null);
			viewHolder.drugs = (TextView)convertView.findViewById(R.id.drugs);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Name "A" and dosage "2" give "A:2". By string concatenation, a null part shows as
		// "null".
		viewHolder.drugs.setText(d.getName()+":"+d.getDosage());
		// Gravity and color are applied on every bind, not only when the row is inflated.
		viewHolder.drugs.setGravity(Gravity.CENTER_VERTICAL);
		viewHolder.drugs.setTextColor(activity.getResources().getColor(R.color.drugs_text));
		return convertView;
	}
	
	class ViewHolder {
		TextView drugs;
	}

}
