/*
 * Shared base for lists with one text per row: subclasses supply only text(row). getView reuses or
 * inflates an item_text row and sets it to the text of the element at the position. getItem
 * returns the element itself, not its text.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;

import java.util.List;

/**
 * Rows of item_text, one a row of the list, showing text(row).
 */
abstract class TextRowAdapter<T> extends BaseAdapter {

	private Activity activity;
	private List<T> list;

	TextRowAdapter(Activity activity, List<T> list) {
		super();
		this.activity = activity;
		this.list = list;
	}

	/** The text the row shows. */
	abstract String text(T row);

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
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_text, null);
			viewHolder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// text is called on every bind, so a subclass must handle each element the list can hold.
		viewHolder.text.setText(text(list.get(position)));
		return convertView;
	}

	static final class ViewHolder {
		TextView text;
	}
}
