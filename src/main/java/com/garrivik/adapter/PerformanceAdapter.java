package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.bean.Attachment;
import com.garrivik.bean.Performance;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.AppUtils;
import com.garrivik.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists Performance records. Each row shows a day/month badge, the content with face images, a
 * first-image thumbnail with the image count, and one view per attachment.
 */
public class PerformanceAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;
	private List<Performance> list;
	/**
	 * Matches a bracketed run with no whitespace. It is non-greedy, so "[a][b]" yields two
	 * matches, "[a]" and "[b]", not one.
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ClientController controller;

	public PerformanceAdapter(Activity activity, List<Performance> list) {
		this.activity = activity;
		this.list = list;
		initImageLoader(activity);
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		controller = ClientController.getController(activity);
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

	/**
	 * The position comes from the R.id.tag_first tag set at the end of getView. The size check
	 * avoids get on an empty list.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.id.tag_first);
			if (list.size() > 0) {
				ClientController.getController(activity)
						.goPerformanceDetailActivity(activity,list.get(position));
			}
		}
	};
	/**
	 * The tag is the row position. The preview opens at index 0 of that row's images.
	 */
	private View.OnClickListener imageClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int pos=(Integer)v.getTag();
			ClientController.getController(activity).goImageMulPreviewActivity2(activity, list.get(pos).getImgs(), 0);
		}
	};
	
	/**
	 * The tag is the Attachment itself, set when its view is built.
	 */
	private View.OnClickListener fileClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Attachment attachment=(Attachment)v.getTag();
			ClientController.getController(activity).goFileDetailActivity(activity, attachment);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		Performance data = list.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_medical_record, null);
			viewHolder.imageView01 = (ImageView) convertView
					.findViewById(R.id.imageView01);
			viewHolder.imageView02 = (ImageView) convertView
					.findViewById(R.id.imageView02);
			viewHolder.textView01 = (TextView) convertView
					.findViewById(R.id.textView01);
			viewHolder.textView02 = (TextView) convertView
					.findViewById(R.id.textView02);
			viewHolder.textView03 = (TextView) convertView
					.findViewById(R.id.textView03);
			viewHolder.textView04 = (TextView) convertView
					.findViewById(R.id.textView04);
			viewHolder.fileLayout=(LinearLayout)convertView.findViewById(R.id.file_layout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Both branches set an image because a recycled view keeps whatever it showed before. Only
		// the first row gets circle_selected.
		if (position == 0) {
			viewHolder.imageView02.setImageResource(R.drawable.circle_selected);
		} else {
			viewHolder.imageView02.setImageResource(R.drawable.circle);
		}
		// For today the month field is cleared so a recycled row does not show an older month.
		if(TimeUtils.isToday(data.getTime())){
			viewHolder.textView03.setText(activity.getString(R.string.today));
			viewHolder.textView04.setText("");
		}else{
			viewHolder.textView03.setText(TimeUtils.getDay(data.getTime()));
			viewHolder.textView04.setText(new StringBuilder().append(
					TimeUtils.getMonth(data.getTime())).append(
					activity.getString(R.string.month)).toString());
		}
		viewHolder.textView01.setText(convertNormalStringToSpannableString(data
				.getContent()), TextView.BufferType.SPANNABLE);
		// Visibility is set in both branches for the same recycling reason.
		if (data.getImgs().size() == 0) {
			viewHolder.imageView01.setVisibility(View.GONE);
			viewHolder.textView02.setVisibility(View.GONE);
		} else {
			viewHolder.imageView01.setVisibility(View.VISIBLE);
			viewHolder.textView02.setVisibility(View.VISIBLE);
			viewHolder.textView02.setText(String.format(activity
					.getString(R.string.image_total), data.getImgs().size()));
			imageLoader.displayImage(AppUtils.getSmallImageUrl(data.getImgs().get(0)),
					viewHolder.imageView01, options);
			// The plain tag holds the row position for imageClick. setOnClickListener sets
			// clickable to true, and the call after it turns that off again, so the order matters.
			viewHolder.imageView01.setTag(position);
			viewHolder.imageView01.setOnClickListener(imageClick);
			viewHolder.imageView01.setClickable(false);
		}
		// Attachment views are rebuilt on every bind. Clearing first stops a recycled row from
		// keeping the previous row's attachments.
		viewHolder.fileLayout.removeAllViews();
		for (Attachment attachment : data.getAttachments()) {
			View fileView = inflater.inflate(R.layout.item_file2, null);
			ImageView img = (ImageView) fileView.findViewById(R.id.img);
			TextView name = (TextView) fileView.findViewById(R.id.name);
		
			img.setImageResource(getImg(attachment.getName()));
			name.setText(attachment.getName());
			viewHolder.fileLayout.addView(fileView);
			fileView.setTag(attachment);
			fileView.setOnClickListener(fileClick);
			fileView.setClickable(false);
		}
		// Uses a keyed tag so the ViewHolder stored with the plain tag is not overwritten.
		convertView.setTag(R.id.tag_first, position);
		convertView.setOnClickListener(onClickListener);
		return convertView;
	}

	/**
	 * Picks an icon from the file extension, ignoring case. Null, empty or unmatched names give
	 * ic_unknow. Only the final suffix counts: "Report.DOCX" gives ic_word and "a.txt.pdf" gives
	 * ic_pdf.
	 */
	public static int getImg(String name) {
		int img = R.drawable.ic_unknow;
		if (!TextUtils.isEmpty(name)) {
			name = name.toLowerCase();
			if (name.endsWith(".doc") || name.endsWith(".docx")) {
				img = R.drawable.ic_word;
			} else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
				img = R.drawable.ic_exit;
			} else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
				img = R.drawable.ic_ppt;
			} else if (name.endsWith(".mp3") || name.endsWith(".wav")) {
				img = R.drawable.ic_mp3;
			} else if (name.endsWith(".mp4")||name.endsWith(".3gp")) {
				img = R.drawable.ic_mp4;
			} else if (name.endsWith(".pdf")) {
				img = R.drawable.ic_pdf;
			} else if (name.endsWith(".txt")) {
				img = R.drawable.ic_txt;
			}
		}
		return img;
	}

	/**
	 * Uses the shared loader. ic_default shows while loading, for an empty URI and on failure.
	 * Results are cached in memory and on disc.
	 */
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default).cacheInMemory()
				.cacheOnDisc().build();
	}

	/**
	 * Replaces bracket tokens found in the face map with image spans. A null message gives an
	 * empty string. Tokens not in the map stay as plain text.
	 */
	private CharSequence convertNormalStringToSpannableString(String message) {
		if (message == null) {
			return "";
		}
		String hackTxt;
		// When the message both starts and ends with a bracket, a space is appended so the last
		// character is not covered by a span.
		if (message.startsWith("[") && message.endsWith("]")) {
			hackTxt = message + " ";
		} else {
			hackTxt = message;
		}
		SpannableString value = SpannableString.valueOf(hackTxt);

		Matcher localMatcher = EMOTION_URL.matcher(value);
		while (localMatcher.find()) {
			String str2 = localMatcher.group(0);
			int k = localMatcher.start();
			int m = localMatcher.end();
			// Only tokens under 8 characters, brackets included, are looked up. For example
			// "[smile]" (7) is checked and "[smiles]" (8) is skipped.
			if (m - k < 8) {
				if (controller.getClientContext().getFaceMap()
						.containsKey(str2)) {
					int face = controller.getClientContext().getFaceMap().get(
							str2);
					Bitmap bitmap = BitmapFactory.decodeResource(activity
							.getResources(), face);
					// A resource that cannot be decoded gives null, and the token is then left as
					// text.
					if (bitmap != null) {
						// Alignment 1 is ImageSpan's baseline alignment.
						ImageSpan localImageSpan = new ImageSpan(activity,
								bitmap, 1);
						value.setSpan(localImageSpan, k, m,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		return value;
	}

	static final class ViewHolder {
		ImageView imageView01;
		ImageView imageView02;// 黄点
		TextView textView01;// 就诊记录
		TextView textView02;
		TextView textView03;// 今天
		TextView textView04;// 二月
		LinearLayout fileLayout;
	}

}
