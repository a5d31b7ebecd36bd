/*
 * Lists contacts with alphabetical letter headers and lets a side index jump to a letter through
 * SectionIndexer. getView shows a header only when the current contact's initial, computed by
 * getAlpha, differs from the previous row's initial. The list must therefore already be sorted by
 * sort key for each letter to head exactly one group. getPositionForSection finds the first
 * contact for a letter and shifts the result by HEADER_VIEW_COUNT, the number of header views the
 * hosting list places above these items.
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
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.regex.Pattern;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {

	private Activity activity;
	private List<Contact> list;
	/**
	 * Added to positions returned by getPositionForSection; must equal the header views on the
	 * ListView and can be changed later through setHeaderViewCount.
	 */
	public int HEADER_VIEW_COUNT = 3;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public ContactAdapter(Activity activity, List<Contact> list, int headerCount) {
		super();
		this.activity = activity;
		this.list = list;
		HEADER_VIEW_COUNT = headerCount;
		initImageLoader(activity);
	}

	public void setHeaderViewCount(int count) {
		HEADER_VIEW_COUNT = count;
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
		final Contact data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_contact, null);
			viewHolder.type = (ImageView) convertView.findViewById(R.id.type);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.letter = (TextView) convertView.findViewById(R.id.letter);
			viewHolder.letter_layout = (RelativeLayout) convertView
					.findViewById(R.id.letter_layout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Each bind recomputes the initials of this row and the one before, so headers stay right
		// on recycled views.
		String currentStr = getAlpha(data.getSortKey());
		String previewStr;
		// Row 0 compares against " ", which getAlpha never returns, so the first row always shows
		// its header.
		if ((position - 1) >= 0) {
			previewStr = getAlpha(list.get(position - 1).getSortKey());
		} else {
			previewStr = " ";
		}
		if (!previewStr.equals(currentStr)) {
			viewHolder.letter_layout.setVisibility(View.VISIBLE);
			viewHolder.letter.setText(currentStr);
		} else {
			viewHolder.letter_layout.setVisibility(View.GONE);
		}

		viewHolder.name.setText(data.getName());
		// Only type 0 contacts show the type badge; it is hidden for others so recycled rows do
		// not keep it.
		if(data.getType() == 0){
			viewHolder.type.setVisibility(View.VISIBLE);
		}else{
			viewHolder.type.setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(data.getImg())) {
			// Cancels any pending load on the recycled view so a stale request cannot overwrite
			// the default avatar.
			imageLoader.cancelDisplayTask(viewHolder.img);
			viewHolder.img.setImageResource(R.drawable.ic_personal);
		} else {
			imageLoader.displayImage("http://files.example/" + data.getImg(),
					viewHolder.img, options);
		}

		return convertView;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * 根据字母列表第一个字符的位置索引 判断字母 getPositionForSection(char section)
	 */
	@Override
	public int getPositionForSection(int section) {
		// 字母#
		if (section == 35) {
			return 0;
		} else {
			// Linear scan for the first contact whose uppercased sort key starts with the section
			// char; e.g. section 'B', HEADER_VIEW_COUNT 3, first "b..." key at index 4 gives 7.
			// Null keys are skipped; no match gives -1.
			for (int i = 0; i < getCount(); i++) {
				Contact contact = list.get(i);
				String l = contact.getSortKey();
				if (l != null) {
					char firstChar = l.toUpperCase().charAt(0);
					if (firstChar == section) {
						return HEADER_VIEW_COUNT + i;
					}
				}
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	// 返回汉语拼音首字母,如果不满足26个字母,返回#
	private String getAlpha(String str) {
		String sortStr;
		if (str == null) {
			sortStr = "#";
		} else if (str.trim().length() == 0) {
			sortStr = "#";
		} else {
			// Takes the first character after trimming: "  zhang" gives "Z"; a digit or a
			// non-Latin first character gives "#", as do null and blank keys.
			char firstChar = str.trim().substring(0, 1).charAt(0);
			Pattern pattern = Pattern.compile("^[A-Za-z]+$");
			if (pattern.matcher(firstChar + "").matches())
				sortStr = (firstChar + "").toUpperCase();
			else
				sortStr = "#";
		}
		return sortStr;
	}

	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Same defaults as the comment list but with a 26dp corner radius.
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
		ImageView type;
		ImageView img;
		TextView name;
		TextView letter;
		RelativeLayout letter_layout;
	}

}
