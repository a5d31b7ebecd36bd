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
 * The grids of RecommendationsActivity: a cell of item_gridview_cell a row, showing name(row). Each
 * cell's tag is the holder newHolder() gives, whose del_button the activity shows on a long press;
 * setCanRemove(false) hides them all again.
 */
abstract class GridCellAdapter<T> extends BaseAdapter {

	private Activity activity;
	private List<T> list;
	private boolean canRemove = false;

	GridCellAdapter(Activity activity, List<T> list) {
		super();
		this.activity = activity;
		this.list = list;
	}

	/** The name the cell of the row shows. */
	abstract String name(T row);

	/** A new holder of the type the activity casts the cell's tag to. */
	abstract Holder newHolder();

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
		Holder holder;
		if (convertView == null) {
			holder = newHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_gridview_cell, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.del_button = convertView.findViewById(R.id.del_button);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.name.setText(name(list.get(position)));
		holder.del_button.setVisibility(canRemove ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/**
	 * Switches the delete buttons of every cell and rebinds the grid.
	 */
	public void setCanRemove(boolean canRemove) {
		this.canRemove = canRemove;
		notifyDataSetChanged();
	}

	static class Holder {
		public TextView name;
		public View del_button;
	}
}
