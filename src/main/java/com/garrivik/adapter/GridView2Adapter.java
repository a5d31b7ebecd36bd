package com.garrivik.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.Drugs;
import com.garrivik.medicalcircle.ys.R;

import java.util.List;

/**
 * Grid of common drugs (RecommendationsActivity). Each cell's tag is its GridViewHolder2,
 * whose del_button the activity shows on a long press; setCanRemove(false) hides them all again.
 */
public class GridView2Adapter extends BaseAdapter {

	private Activity activity;
	private List<Drugs> list;
	private boolean canRemove = false;

	public GridView2Adapter(Activity activity, List<Drugs> list) {
		super();
		this.activity = activity;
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
		GridViewHolder2 holder;
		if (convertView == null) {
			holder = new GridViewHolder2();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_gridview_cell, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.del_button = convertView.findViewById(R.id.del_button);
			convertView.setTag(holder);
		} else {
			holder = (GridViewHolder2) convertView.getTag();
		}
		holder.name.setText(list.get(position).getName());
		holder.del_button.setVisibility(canRemove ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public boolean isCanRemove() {
		return canRemove;
	}

	/**
	 * Switches the delete buttons of every cell and rebinds the grid.
	 */
	public void setCanRemove(boolean canRemove) {
		this.canRemove = canRemove;
		notifyDataSetChanged();
	}

	public static class GridViewHolder2 {
		public TextView name;
		public View del_button;
	}
}
