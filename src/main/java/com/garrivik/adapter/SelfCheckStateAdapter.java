/*
 * Single-choice list: getView draws every row with an off check mark except the one at
 * selectPosition. Callers move the choice with setSelectPosition and read it back with
 * getSelectPosition.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;

import java.util.List;
import java.util.Map;

/**
 * Single-choice list of measurement states. Each map holds "img" (a drawable id, -1 for none) and
 * "name". The chosen row, 0 by default, shows a check mark; its index is what gets saved.
 */
public class SelfCheckStateAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> list;
	/**
	 * Starts at 0, so the first row is chosen until changed; the value is not checked against the
	 * list size.
	 */
	private int selectPosition = 0;

	public SelfCheckStateAdapter(Context context, List<Map<String, Object>> list) {
		super();
		this.context = context;
		this.list = list;
	}

	public int getSelectPosition() {
		return selectPosition;
	}

	/**
	 * Only stores the index; rows show the new check after the adapter is redrawn, for example
	 * through notifyDataSetChanged.
	 */
	public void setSelectPosition(int selectPosition) {
		this.selectPosition = selectPosition;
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
		Map<String, Object> data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_self_check_state, null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.check = (ImageView) convertView.findViewById(R.id.check);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The "img" entry must be an Integer: a missing entry fails on unboxing and a value of
		// another type fails the cast.
		int img = (Integer) data.get("img");
		if (img == -1) {
			viewHolder.img.setVisibility(View.GONE);
		} else {
			// Set visible again because a recycled row may have been hidden by an earlier -1
			// entry.
			viewHolder.img.setVisibility(View.VISIBLE);
			viewHolder.img.setImageResource(img);
		}
		viewHolder.name.setText((String) data.get("name"));
		// Both branches set the mark, so a recycled row never keeps the previous row's check.
		if (position == selectPosition) {
			viewHolder.check.setImageResource(R.drawable.adapter_check_on);
		} else {
			viewHolder.check.setImageResource(R.drawable.adapter_check_off);
		}
		return convertView;
	}

	static final class ViewHolder {
		ImageView img;
		TextView name;
		ImageView check;
	}
}
