package com.garrivik.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.Prescription;
import com.garrivik.medicalcircle.ys.R;

import java.util.List;

/**
 * Grid of saved prescriptions (RecommendationsActivity). Each cell's tag is its GridViewHolder,
 * whose del_button the activity shows on a long press; setCanRemove(false) hides them all again.
 */
public class GridView1Adapter extends BaseAdapter {

	private Activity activity;
	private List<Prescription> list;
	private boolean canRemove = false;

	public GridView1Adapter(Activity activity, List<Prescription> list) {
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
		GridViewHolder holder;
		if (convertView == null) {
			holder = new GridViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_gridview_cell, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.del_button = convertView.findViewById(R.id.del_button);
			convertView.setTag(holder);
		} else {
			holder = (GridViewHolder) convertView.getTag();
		}
		holder.name.setText(list.get(position).getPreName());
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

	public static class GridViewHolder {
		public TextView name;
		public View del_button;
	}
}
