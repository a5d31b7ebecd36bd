/*
 * Binds chosen contacts to item_headimg_select cells of the strip. getView shows the add image for
 * the last entry when its id is "0" and otherwise the contact's avatar, and stores each cell's
 * position under tag_first. A single shared click listener reads that tag and forwards it to the
 * listener from setOnItemClickListener. Avatars are rounded at 22 dp, with ic_personal as the
 * fallback.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

/**
 * Avatars of the chosen contacts in the select screens' strip. The last entry (id "0") is the
 * "+" placeholder. A tap on a cell is passed to the listener set with setOnItemClickListener,
 * with a null AdapterView, because the strip is not an AdapterView.
 */
public class HeadimgSelectAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<Contact> list;
	/**
	 * May be null, in which case taps on cells are ignored.
	 */
	private AdapterView.OnItemClickListener onItemClickListener;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public HeadimgSelectAdapter(Activity activity, ArrayList<Contact> list) {
		super();
		this.activity = activity;
		this.list = list;
		initImageLoader(activity);
	}

	/**
	 * Replaces any earlier listener; passing null turns cell taps off.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		onItemClickListener = l;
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
		Contact data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_headimg_select, null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Both conditions are required: an entry with id "0" anywhere but last shows as an avatar.
		// With three chosen contacts plus the placeholder, only position 3 gets the add image.
		if ("0".equals(data.getId()) && position == list.size() - 1) {
			viewHolder.img.setImageResource(R.drawable.adapter_add_person);
		} else if (TextUtils.isEmpty(data.getImg())) {
			imageLoader.cancelDisplayTask(viewHolder.img);
			viewHolder.img.setImageResource(R.drawable.ic_personal);
		} else {
			imageLoader.displayImage("http://files.example/" + data.getImg(),
					viewHolder.img, options);
		}
		// The position goes under the keyed tag tag_first, so it does not replace the holder
		// stored with setTag.
		convertView.setTag(R.id.tag_first, position);
		// The same listener object is set on every cell; it tells cells apart by the tag set just
		// above.
		convertView.setOnClickListener(onClickListener);
		return convertView;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The listener is read at tap time, since callers set it after setAdapter.
			int pos = (Integer) v.getTag(R.id.tag_first);
			if (onItemClickListener != null) {
				// The position is passed as both position and id, matching what getItemId returns.
				onItemClickListener.onItemClick(null, v, pos, pos);
			}
		}
	};

	/**
	 * Avatars here are rounded at 22 dp, smaller than in the list adapters, with ic_personal for
	 * stub, empty and failed loads.
	 */
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(CommonUtils.dp2px(context,
								22)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	static final class ViewHolder {
		ImageView img;
	}
}
