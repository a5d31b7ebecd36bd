/*
 * Shows a list of comments, each with a rounded avatar loaded by Universal Image Loader, a name, a
 * time, and comment text whose short bracketed tokens are drawn as face images. Tapping the avatar
 * builds a Contact from the commenter's uid and hands it to ClientController.goUserDetailActivity.
 * Tapping the info area calls showCommentDialog(position) on the host activity. The host is cast
 * by type: MedicalRecordDetailActivity when type is 0, otherwise PerformanceDetailActivity. The
 * activity passed in must therefore be of the class matching type.
 */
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

import com.garrivik.bean.Comment;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.MedicalRecordDetailActivity;
import com.garrivik.medicalcircle.ys.activity.PerformanceDetailActivity;
import com.garrivik.service.ClientController;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentAdapter extends BaseAdapter {
	private String TAG = "CommentAdapter";
	/**
	 * Reluctant +? stops at the first closing bracket, so "[a][b]" yields two matches; a bracketed
	 * run containing whitespace never matches.
	 */
	public static final Pattern EMOTION_URL = Pattern
			.compile("\\[(\\S+?)\\]");

	private ClientController controller;
	private List<Comment> list;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private Activity activity;
	private PerformanceDetailActivity pf;
	private String userId, to_userId;
	/**
	 * Only decides which activity class the host is cast to in the info-area click handler.
	 */
	private int type = 0;// 0是诊療记录，1是体征实绩

	public CommentAdapter(Activity activity, List<Comment> list, int type) {
		super();
		this.activity = activity;
		this.list = list;
		initImageLoader(activity);
		// Kept for both the user-detail navigation and the face map used in text conversion.
		controller = ClientController.getController(activity);
		this.type = type;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Comment data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_comment, null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.comment = (TextView) convertView
					.findViewById(R.id.comment);
			viewHolder.pl_info = (LinearLayout) convertView
					.findViewById(R.id.pl_info);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// For an empty image name, any pending load on this recycled ImageView is cancelled, so an
		// older request cannot replace the default icon set next.
		if (TextUtils.isEmpty(data.getImg())) {
			imageLoader.cancelDisplayTask(viewHolder.img);
			viewHolder.img.setImageResource(R.drawable.ic_personal);
		} else {
			imageLoader.displayImage("http://files.example/" + data.getImg(),
					viewHolder.img, options);
		}
		viewHolder.name.setText(data.getName());
		viewHolder.time.setText(data.getTime());
		viewHolder.comment
				.setText(convertNormalStringToSpannableString(data.getComment()));

		// Listeners are replaced on every bind so a recycled row captures the current item's data
		// and position.
		viewHolder.img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Contact contact = new Contact();
				contact.setId(data.getUid());
				controller.goUserDetailActivity(activity, contact);
			}
		});

		viewHolder.pl_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position captured at bind time can exceed the list size if the list shrank
				// before the tap; such taps are ignored.
				if (position < list.size()) {
					if (type == 0) {
						((MedicalRecordDetailActivity) activity)
								.showCommentDialog(position);
					} else {
						((PerformanceDetailActivity) activity)
								.showCommentDialog(position);
					}
				}
			}
		});

		return convertView;
	}

	static final class ViewHolder {
		ImageView img;
		TextView name;
		TextView time;
		TextView comment;
		LinearLayout pl_info;
	}

	/**
	 * ImageLoader初始化
	 */
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Rounds with a 32dp radius converted to pixels. The same default avatar is shown while
		// loading, for an empty URI and on failure. Results are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(CommonUtils.dp2px(context,
								32)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	/**
	 * 返回SpannableString,会进行其中表情的正则匹配
	 * 
	 * @param str
	 *            源String
	 * @return SpannableString
	 */
	private CharSequence convertNormalStringToSpannableString(String str) {
		// A null comment displays as empty text instead of failing in the matcher.
		if (str == null) {
			return "";
		}
		String hackTxt;
		// When the whole text is one bracketed span, e.g. "[smile]", a trailing space is appended,
		// giving "[smile] ".
		if (str.startsWith("[") && str.endsWith("]")) {
			hackTxt = str + " ";
		} else {
			hackTxt = str;
		}
		SpannableString value = SpannableString.valueOf(hackTxt);

		Matcher localMatcher = EMOTION_URL.matcher(value);
		while (localMatcher.find()) {
			String str2 = localMatcher.group(0);
			int k = localMatcher.start();
			int m = localMatcher.end();
			// Only matches under 8 characters, brackets included, are looked up: "[smile]" (7)
			// qualifies, while "[laughing]" (10) stays plain text.
			if (m - k < 8) {
				if (controller.getClientContext().getFaceMap().containsKey(str2)) {
					// The face map maps a token to a drawable resource id; tokens absent from the
					// map stay as text.
					int face = (Integer) controller.getClientContext().getFaceMap().get(str2);
					Bitmap bitmap = BitmapFactory.decodeResource(
							activity.getResources(), face);
					// If decodeResource returns null, the token is left as plain text.
					if (bitmap != null) {
						ImageSpan localImageSpan = new ImageSpan(activity,
								bitmap, ImageSpan.ALIGN_BASELINE);
						// The span covers exactly the token from k to m, so the bracketed text is
						// drawn as the image.
						value.setSpan(localImageSpan, k, m,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		return value;
	}

}
