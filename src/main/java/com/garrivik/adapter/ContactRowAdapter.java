/*
 * Base for contact row adapters that differ only in their layout and extra text fields. The
 * constructor takes a layout and the ids of its text views. getView inflates that layout once per
 * recycled row, looks up img, name and each id into the holder, then writes the name, the
 * subclass's texts in id order, and the avatar. Avatars use 26 dp rounded corners, with
 * ic_personal for stub, empty and failed loads.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * Contact rows of the layout given: the round avatar in img (ic_personal when there is none), the
 * name in name, and texts(data) in the views textIds, one text a view.
 */
abstract class ContactRowAdapter extends BaseAdapter {

	Context context;
	private List<Contact> list;
	private int layout;
	/**
	 * Ids of the extra text views, given as varargs; the array returned by texts must follow the
	 * same order.
	 */
	private int[] textIds;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * For example, BrListAdapter passes the age id and then the time id, and its texts returns the
	 * age and then the VIP period.
	 */
	ContactRowAdapter(Context context, List<Contact> list, int layout, int... textIds) {
		super();
		this.context = context;
		this.list = list;
		this.layout = layout;
		this.textIds = textIds;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(CommonUtils.dp2px(context,
								26)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	/** The texts of the contact's row, in the order of textIds. */
	abstract String[] texts(Contact data);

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
		final Contact data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(layout, null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			// One slot per id, so the lookups for these views also run only when the row is
			// inflated.
			viewHolder.texts = new TextView[textIds.length];
			for (int i = 0; i < textIds.length; i++) {
				viewHolder.texts[i] = (TextView) convertView.findViewById(textIds[i]);
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(data.getName());
		String[] texts = texts(data);
		// texts must return one string per id: with more, this loop throws
		// ArrayIndexOutOfBoundsException, and with fewer the remaining views keep a recycled row's
		// text.
		for (int i = 0; i < texts.length; i++) {
			viewHolder.texts[i].setText(texts[i]);
		}
		// Cancelling before setting the placeholder stops a load started for a recycled row's
		// earlier contact from replacing it.
		if (TextUtils.isEmpty(data.getImg())) {
			imageLoader.cancelDisplayTask(viewHolder.img);
			viewHolder.img.setImageResource(R.drawable.ic_personal);
		} else {
			imageLoader.displayImage("http://files.example/" + data.getImg(),
					viewHolder.img, options);
		}
		return convertView;
	}

	static final class ViewHolder {
		ImageView img;
		TextView name;
		TextView[] texts;
	}
}
