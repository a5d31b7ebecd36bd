/*
 * Binds CheckItem heart rate records to recycled item_temperature rows, keeping the looked-up
 * child views in a ViewHolder stored as each row's tag. For each row, SelfCheckUtils.getXinluLevel
 * gives a level that indexes both names and imgs. The value is then shown with a unit string,
 * followed by the date.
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

/**
 * Row adapter for heart rate records: a level icon and label, the rate in beats per minute and
 * the date.
 */
public class CheckHeartRateAdapter extends BaseAdapter {

	/**
	 * The caller's list reference is kept as given, so later changes to it show once
	 * notifyDataSetChanged is called.
	 */
	Context context;
	List<CheckItem> list;
	/**
	 * names and imgs share the level from getXinluLevel, so it must be 0 to 2 (the same bands as
	 * the chart of HeartRateActivity).
	 */
	int[] names = { R.string.too_slow, R.string.normal, R.string.overspeed };
	/**
	 * Indexed by the same level as names, so the two arrays must keep the same order and length.
	 */
	int[] imgs = { R.drawable.level_low, R.drawable.level_normal, R.drawable.level_high };

	public CheckHeartRateAdapter(Context context, List<CheckItem> list) {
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
		// A row is inflated only when none is recycled, and its child views are looked up just
		// once, here.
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
			viewHolder.textView04 = (TextView) convertView
					.findViewById(R.id.textView04);
			viewHolder.imageView01 = (ImageView) convertView
					.findViewById(R.id.imageView01);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A level outside 0 to 2 would throw ArrayIndexOutOfBoundsException on the next two lines.
		int level = SelfCheckUtils.getXinluLevel(data);
		viewHolder.imageView01.setImageResource(imgs[level]);
		viewHolder.textView01.setText(names[level]);
		// The value is joined to the unit string, so a value1 of 72 shows as "72" followed by that
		// string.
		viewHolder.textView02.setText(data.getValue1()
				+ context.getString(R.string.chi_mei_feng));
		viewHolder.textView03.setText(data.getDate());
		// textView04 is cleared on every bind so that a recycled row does not keep text from an
		// earlier use.
		viewHolder.textView04.setText("");
		return convertView;
	}

	/**
	 * Holds a row's child views so findViewById is not repeated when a row is rebound.
	 */
	public static class ViewHolder {
		TextView textView01;
		TextView textView02;
		TextView textView03;
		TextView textView04;
		ImageView imageView01;
	}
}
