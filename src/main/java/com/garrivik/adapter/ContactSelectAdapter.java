/*
 * Binds contacts on the select screens. Each row shows a letter header when the first letter of
 * its sort key differs from the previous row's, a check image that follows isSelected, a badge for
 * type 0, and a round avatar. It passes the activity, the list and 1 to ContactAdapter and keeps
 * its own reference to the list for getView. Headers are correct only if the list is already
 * ordered by sort key, because only neighbouring rows are compared.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Contact list of the select screens: ContactAdapter's letter groups and section positions (offset
 * by the ListView's header rows: the pull-to-refresh header, plus the workplace header when shown),
 * with a check mark that follows Contact.isSelected().
 */
public class ContactSelectAdapter extends ContactAdapter {

	private Activity activity;
	/**
	 * The reference given to the constructor, read in getView for the current and previous rows.
	 */
	private List<Contact> list;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public ContactSelectAdapter(Activity activity, List<Contact> list) {
		super(activity, list, 1);
		this.activity = activity;
		this.list = list;
		initImageLoader(activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Contact data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_contact_select, null);
			viewHolder.check = (ImageView) convertView.findViewById(R.id.check);
			viewHolder.type = (ImageView) convertView.findViewById(R.id.type);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.letter = (TextView) convertView.findViewById(R.id.letter);
			viewHolder.letter_layout = (LinearLayout) convertView
					.findViewById(R.id.letter_layout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Example: sort keys "anna", "Ben", "bob" give A, B, B, so a header shows above the first
		// two rows and is hidden on the third.
		String currentStr = getAlpha(data.getSortKey());
		String previewStr;
		if ((position - 1) >= 0) {
			previewStr = getAlpha(list.get(position - 1).getSortKey());
		} else {
			// A space never equals a getAlpha result, which is an upper-case letter or "#", so the
			// first row always shows its header.
			previewStr = " ";
		}
		if (!previewStr.equals(currentStr)) {
			viewHolder.letter_layout.setVisibility(View.VISIBLE);
			viewHolder.letter.setText(currentStr);
		} else {
			viewHolder.letter_layout.setVisibility(View.GONE);
		}

		viewHolder.name.setText(data.getName());
		// Both states set an image, so a recycled row never keeps the previous contact's check
		// mark.
		if (data.isSelected()) {
			viewHolder.check.setImageResource(R.drawable.adapter_check_on);
		} else {
			viewHolder.check.setImageResource(R.drawable.adapter_check_off);
		}
		// Visibility is set in both cases because the row may have been recycled from a contact of
		// another type.
		if (data.getType() == 0) {
			viewHolder.type.setVisibility(View.VISIBLE);
		} else {
			viewHolder.type.setVisibility(View.GONE);
		}
		// The earlier load is cancelled first so a recycled row's old avatar request cannot
		// replace the placeholder.
		if (TextUtils.isEmpty(data.getImg())) {
			imageLoader.cancelDisplayTask(viewHolder.img);
			viewHolder.img.setImageResource(R.drawable.ic_personal);
		} else {
			imageLoader.displayImage("http://files.example/" + data.getImg(),
					viewHolder.img, options);
		}
		return convertView;
	}

	// 返回汉语拼音首字母,如果不满足26个字母,返回#
	private String getAlpha(String str) {
		// Only the first non-blank character counts, and it must be an ASCII letter: " zoe" gives
		// "Z", while "7x" or a Chinese character gives "#".
		if (str == null || str.trim().length() == 0) {
			return "#";
		}
		char firstChar = str.trim().charAt(0);
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(firstChar + "").matches()) {
			return (firstChar + "").toUpperCase();
		}
		return "#";
	}

	/**
	 * Uses the same settings as ContactRowAdapter: 26 dp rounded corners, with ic_personal for
	 * stub, empty and failed loads.
	 */
	private void initImageLoader(Context context) {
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

	static final class ViewHolder {
		ImageView check;
		ImageView type;
		ImageView img;
		TextView name;
		TextView letter;
		LinearLayout letter_layout;
	}
}
