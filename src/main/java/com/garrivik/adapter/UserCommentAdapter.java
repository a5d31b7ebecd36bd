/*
 * Feeds a list of Comment objects into ListView rows, each showing an avatar, a name and the
 * comment text with bracketed emotion codes drawn as inline images. getView reuses rows through a
 * ViewHolder kept in the view tag. It loads avatars through the shared ImageLoader, using rounded
 * options built once in the constructor. It passes comment text through
 * convertNormalStringToSpannableString, which looks codes up in the face map held by the
 * ClientController's client context. The list is held by reference, so changes to it appear only
 * after the adapter is told the data changed.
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
import android.widget.TextView;

import com.garrivik.bean.Comment;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserCommentAdapter extends BaseAdapter{
	private String TAG = "CommentAdapter";
	private Activity activity;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private List<Comment> list;
	private ClientController controller;
	public UserCommentAdapter(Activity activity, List<Comment> list) {
		this.activity = activity;
		this.list = list;
		initImageLoader(activity);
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
		// The row position serves as the item id, so ids follow positions and change when the list
		// is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		Comment data = list.get(position);
		// A row is inflated only when there is no recycled view; the holder stored as its tag lets
		// later calls skip the findViewById lookups.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_user_comment, null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.content = (TextView) convertView.findViewById(R.id.content);
			viewHolder.comment = (TextView) convertView.findViewById(R.id.comment);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if(TextUtils.isEmpty(data.getImg())){
			// A recycled ImageView may still have a download pending from an earlier row, and
			// cancelling it stops that avatar from landing over the placeholder.
			imageLoader.cancelDisplayTask(viewHolder.img);
			viewHolder.img.setImageResource(R.drawable.ic_personal);
		}else{
			imageLoader.displayImage("http://files.example/"+data.getImg(), viewHolder.img, options);
		}
		viewHolder.name.setText(data.getName());
		viewHolder.content.setText(convertNormalStringToSpannableString(data.getComment()));
		return convertView;
	}
	
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// The avatar corners use a 32 dp radius converted to pixels. The same personal icon is
		// shown while loading, for an empty URI and on failure, and images are cached in memory
		// and on disk.
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(context, 32))).showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal).showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	final static class ViewHolder {
		ImageView img;
		TextView name;
		TextView content;
		TextView comment;
	}
	
	private CharSequence convertNormalStringToSpannableString(String msg) {
		if (msg == null)
			return "";
		String hackTxt;
		// For text that both opens with "[" and closes with "]" a space is appended, so "[smile]"
		// becomes "[smile] " and any span over the final code ends one character before the text
		// does.
		if (msg.startsWith("[") && msg.endsWith("]")){
			hackTxt = msg + " ";
		}else {
			hackTxt = msg;
		}
		SpannableString value = SpannableString.valueOf(hackTxt);
		Matcher localMatcher = EMOTION_URL.matcher(value);
		while (localMatcher.find()) {
			String str2 = localMatcher.group(0);
			int k = localMatcher.start();
			int m = localMatcher.end();
			// Only matches shorter than 8 characters including brackets are turned into images.
			// "[smile]" has 7 and qualifies, while "[laughing]" has 10 and stays plain text. Codes
			// missing from the face map, or whose resource fails to decode, also stay text.
			if (m - k < 8) {
				if (controller.getClientContext().getFaceMap().containsKey(str2)) {
					int face = controller.getClientContext().getFaceMap().get(str2);
					Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), face);
					if (bitmap != null) {
						ImageSpan localImageSpan = new ImageSpan(activity, bitmap, ImageSpan.ALIGN_BASELINE);
						value.setSpan(localImageSpan, k, m,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		return value;
	}
	/**
	 * The reluctant quantifier makes "[a][b]" yield two matches, "[a]" and "[b]", and \S+ needs at
	 * least one character inside with no whitespace.
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");
}
