package com.garrivik.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garrivik.medicalcircle.ys.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Thumbnails of the local images picked for a new record or post, followed by one "add" cell:
 * position == list.size() is that cell, which the caller uses to open the picker.
 */
public class ImagesAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<String> list;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public ImagesAdapter(Activity activity, ArrayList<String> list) {
		super();
		this.activity = activity;
		this.list = list;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default).cacheInMemory()
				.build();
	}

	@Override
	public int getCount() {
		return list.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		if (position < list.size()) {
			return list.get(position);
		}
		return null;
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
					R.layout.item_grid_image, null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if (position == list.size()) {
			// A recycled cell may still have a pending load for its old image.
			imageLoader.cancelDisplayTask(viewHolder.img);
			viewHolder.img.setImageResource(R.drawable.adapter_add_image);
		} else {
			imageLoader.displayImage("file://" + list.get(position),
					viewHolder.img, options);
		}
		return convertView;
	}

	static final class ViewHolder {
		ImageView img;
	}
}
