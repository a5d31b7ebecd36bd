/*
 * Shows the user's Session groups as item_my_group rows with a name and a group image.
 * initImageLoader runs in the constructor, so the display options exist before any getView.
 * getView then either loads the image from the server with those options or, when the image path
 * is empty, shows the default group icon.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Session;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * The user's groups (MyGroupActivity): group image and name.
 */
public class MyGroupAdapter extends BaseAdapter {

	private Activity activity;
	private List<Session> list;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public MyGroupAdapter(Activity activity, List<Session> list) {
		super();
		this.activity = activity;
		this.list = list;
		initImageLoader(activity);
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
		Session data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_my_group, null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(data.getName());
		// An empty or null path shows ic_group directly. The pending load is cancelled first so
		// that an image still loading for the row's earlier group cannot replace the icon
		// afterwards.
		if (TextUtils.isEmpty(data.getImg())) {
			imageLoader.cancelDisplayTask(viewHolder.img);
			viewHolder.img.setImageResource(R.drawable.ic_group);
		} else {
			// The stored path is relative and is appended to the files host base.
			imageLoader.displayImage("http://files.app-host.example/" + data.getImg(),
					viewHolder.img, options);
		}
		return convertView;
	}

	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Images get corners rounded by 26 dp, converted to pixels for this screen's density. The
		// same ic_group shows while loading, for an empty address and on failure, and bitmaps are
		// cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(CommonUtils.dp2px(context,
								26)))
				.showStubImage(R.drawable.ic_group)
				.showImageForEmptyUri(R.drawable.ic_group)
				.showImageOnFail(R.drawable.ic_group).cacheInMemory()
				.cacheOnDisc().build();
	}

	static final class ViewHolder {
		ImageView img;
		TextView name;
	}
}
