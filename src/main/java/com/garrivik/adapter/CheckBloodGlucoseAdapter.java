/*
 * Lists blood-glucose readings, one row each, in the shared item_temperature layout. getView
 * recycles rows through a ViewHolder tag and asks SelfCheckUtils.getXuetangLevel for a level. That
 * level indexes both the label array and the icon array. The row then shows value1 in mmol/L with
 * a meal-state prefix picked by value2, plus the full date string.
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
import com.garrivik.utils.SelfCheckUtils;

import java.util.List;

public class CheckBloodGlucoseAdapter extends BaseAdapter {

	Context context;
	List<CheckItem> list;
	/**
	 * names and imgs are parallel: one level picks both, so they must keep four entries in
	 * matching order; a level outside 0..3 throws ArrayIndexOutOfBoundsException.
	 */
	int[] names = { R.string.too_low, R.string.ideal, R.string.damaged,
			R.string.higher };
	int[] imgs = { R.drawable.level_low, R.drawable.level_good,
			R.drawable.level_light, R.drawable.level_high, };

	public CheckBloodGlucoseAdapter(Context context, List<CheckItem> list) {
		super();
		this.context = context;
		this.list = list;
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
			convertView = inflater.inflate(R.layout.item_temperature, null);
			viewHolder.textView01 = (TextView) convertView
					.findViewById(R.id.textView01);
			viewHolder.textView02 = (TextView) convertView
					.findViewById(R.id.textView02);
			viewHolder.textView03 = (TextView) convertView
					.findViewById(R.id.textView03);
			viewHolder.imageView01 = (ImageView) convertView
					.findViewById(R.id.imageView01);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Computed per bind from the whole item, so the icon and label always follow the current
		// data.
		int level = SelfCheckUtils.getXuetangLevel(data);
		viewHolder.imageView01.setImageResource(imgs[level]);
		viewHolder.textView01.setText(names[level]);
		// Example: value2 "0" and value1 "5.6" give the empty_stomach text, the maohao text and
		// "5.6mmol/L"; "1" uses the after-meal label instead.
		if ("0".equals(data.getValue2())) {
			viewHolder.textView02.setText(context
					.getString(R.string.empty_stomach)
					+ context.getString(R.string.maohao)
					+ data.getValue1() + "mmol/L");
		} else if("1".equals(data.getValue2())){
			viewHolder.textView02.setText(context
					.getString(R.string.two_hours_after_meal)
					+ context.getString(R.string.maohao)
					+ data.getValue1() + "mmol/L");
		}else{
			// Any other value2, including null, shows the bare reading.
			viewHolder.textView02.setText(data.getValue1() + "mmol/L");
		}
		// Unlike CheckAdapter, the whole date string is shown, not only the part after the space.
		viewHolder.textView03.setText(data.getDate());
		return convertView;
	}

	public static class ViewHolder {
		TextView textView01;
		TextView textView02;
		TextView textView03;
		ImageView imageView01;
	}
}
