/*
 * Shows Goods in item_store rows with a name, a formatted price and an image. The constructor
 * prepares the image loader and its options once. getView reuses a recycled row's holder or
 * inflates a new one, fills the texts, then loads the image from the files host or shows the
 * default picture for an empty path.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Goods;
import com.garrivik.medicalcircle.ys.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Health store rows: goods image, name and price.
 */
public class StoreAdapter extends BaseAdapter {

	private Activity activity;
	private List<Goods> list;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public StoreAdapter(Activity activity, List<Goods> list) {
		super();
		this.activity = activity;
		this.list = list;
		imageLoader = ImageLoader.getInstance();
		// ic_default stands in while loading, for an empty address and on failure. Images are
		// cached in memory and on disk, so scrolling back does not download them again.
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
		Goods data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_store, null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.price = (TextView) convertView.findViewById(R.id.price);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(data.getName());
		// The price goes through the adapter_price format string, with the goods price as its
		// argument.
		viewHolder.price.setText(String.format(
				activity.getString(R.string.adapter_price), data.getPrice()));
		if (TextUtils.isEmpty(data.getImg())) {
			// Cancelling first keeps a load still running for the row's earlier goods from
			// overwriting the default picture.
			imageLoader.cancelDisplayTask(viewHolder.img);
			viewHolder.img.setImageResource(R.drawable.ic_default);
		} else {
			imageLoader.displayImage("http://files.example/" + data.getImg(),
					viewHolder.img, options);
		}
		return convertView;
	}

	static final class ViewHolder {
		ImageView img;
		TextView name;
		TextView price;
	}
}
