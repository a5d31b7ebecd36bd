/*
 * Binds a list of image names to item_grid_image cells. AppUtils.getSmallImageUrl turns each name
 * into the URL of its small form, and the shared ImageLoader shows it with ic_default as the stub,
 * empty and failure image, cached in memory and on disc. Unlike the avatar adapters, every bind
 * starts a load, with no rounding and no cancel step.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.utils.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Thumbnails of the server images of a detail screen. Entries are server-relative names, shown
 * in their small form.
 */
public class GridImagesAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<String> list;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public GridImagesAdapter(Activity activity, ArrayList<String> list) {
		super();
		this.activity = activity;
		this.list = list;
		imageLoader = ImageLoader.getInstance();
		// No displayer is set, so images appear as loaded, without rounded corners.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default).cacheInMemory()
				.cacheOnDisc().build();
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
		// Called on every bind, including recycled cells, so each cell is pointed at its own
		// entry's URL.
		imageLoader.displayImage(AppUtils.getSmallImageUrl(list.get(position)),
				viewHolder.img, options);
		return convertView;
	}

	/**
	 * Stored as the cell's tag so the ImageView is looked up only when the cell is inflated.
	 */
	static final class ViewHolder {
		ImageView img;
	}
}
