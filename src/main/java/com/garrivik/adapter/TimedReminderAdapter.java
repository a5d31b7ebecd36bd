/*
 * Binds TimedReminder entries to item_timed_reminder rows as a dated timeline. Each row has a
 * marker circle, a day label, the tip kind, event and send times, the content and an optional
 * repeat label. Repeat labels come from the repeat_reminder string array, loaded once in the
 * constructor and indexed by the reminder's cycle value. A helper turns short bracketed face codes
 * in a string into inline bitmap spans, using the face map held by ClientController's client
 * context.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.bean.TimedReminder;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimedReminderAdapter extends BaseAdapter {
	
	private List<TimedReminder> list;
	private Activity activity;
	private LayoutInflater inflater;
	private ClientController controller;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private String[] repeatStrings;
	/**
	 * Matches brackets around one or more non-whitespace characters, reluctantly. "[a][b]"
	 * therefore yields two matches, "[a]" and "[b]", rather than one match spanning both.
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");
	
	public TimedReminderAdapter(Activity activity, List<TimedReminder> list) {
		this.activity = activity;
		this.list = list;
		initImageLoader(activity);
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		controller = ClientController.getController(activity);
		// Loaded once. getView reads entry cycle - 1, so cycle 1 maps to index 0.
		repeatStrings = activity.getResources().getStringArray(R.array.repeat_reminder);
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
		final TimedReminder data = (TimedReminder)list.get(position);
		final ViewHolder viewHolder;
		// Inflates and caches the row's children only when no recycled view is passed in.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_timed_reminder, null);
			viewHolder.imageView01 = (ImageView) convertView.findViewById(R.id.imageView01);
			viewHolder.textView01 = (TextView) convertView.findViewById(R.id.textView01);
			viewHolder.textView02 = (TextView) convertView.findViewById(R.id.textView02);
			viewHolder.textView03 = (TextView) convertView.findViewById(R.id.textView03);
			viewHolder.textView04 = (TextView) convertView.findViewById(R.id.textView04);
			viewHolder.textView05 = (TextView) convertView.findViewById(R.id.textView05);
			viewHolder.textView06 = (TextView) convertView.findViewById(R.id.textView06);
			viewHolder.textView07 = (TextView) convertView.findViewById(R.id.textView07);
			viewHolder.textView08 = (TextView) convertView.findViewById(R.id.textView08);
			viewHolder.textView09 = (TextView) convertView.findViewById(R.id.textView09);
			viewHolder.textView10 = (TextView) convertView.findViewById(R.id.textView10);
			viewHolder.textView11 = (TextView) convertView.findViewById(R.id.textView11);
			viewHolder.textView12 = (TextView) convertView.findViewById(R.id.textView12);
			viewHolder.textView13 = (TextView) convertView.findViewById(R.id.textView13);
			viewHolder.layout01 = (LinearLayout) convertView.findViewById(R.id.layout01);
			viewHolder.layout02 = (LinearLayout) convertView.findViewById(R.id.layout02);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Only the first row gets the selected marker. Both branches set the image because views
		// are recycled between positions.
		if(position == 0){
			viewHolder.imageView01.setImageResource(R.drawable.circle_selected);
		}else{
			viewHolder.imageView01.setImageResource(R.drawable.circle);
		}
		// An event time that TimeUtils.isToday accepts shows the today string and a blank second
		// label. Otherwise the day is shown and the month is followed by the month suffix string.
		if(TimeUtils.isToday(data.getEventTime())){
			viewHolder.textView01.setText(activity.getString(R.string.today));
			viewHolder.textView02.setText("");
		}else{
			viewHolder.textView01.setText(TimeUtils.getDay(data.getEventTime()));
			viewHolder.textView02.setText(TimeUtils.getMonth(data.getEventTime()) + activity.getString(R.string.month));
		}
		// Type 1 shows the pregnancy tip label and reveals layout01 holding the period. Every
		// other type hides layout01 and shows the common tip label.
		if(data.getType() == 1){
			viewHolder.textView03.setText(activity.getString(R.string.pregnancy_tip));
			viewHolder.layout01.setVisibility(View.VISIBLE);
			viewHolder.textView07.setText(data.getPeriod());
		}else{
			viewHolder.layout01.setVisibility(View.GONE);
			viewHolder.textView03.setText(activity.getString(R.string.common_tip));
		}
		viewHolder.textView05.setText(data.getEventTime());
		viewHolder.textView09.setText(data.getContent());
		viewHolder.textView11.setText(data.getSendTime());
		// A cycle of 0 hides the repeat row. Any other cycle must lie between 1 and the length of
		// repeatStrings, otherwise the array read throws ArrayIndexOutOfBoundsException.
		if(data.getCycle() == 0){
			viewHolder.layout02.setVisibility(View.GONE);
		}else{
			viewHolder.layout02.setVisibility(View.VISIBLE);
			viewHolder.textView13.setText(repeatStrings[data.getCycle() - 1]);
		}
		return convertView;
	}
	
	static final class ViewHolder {
		ImageView imageView01;
		TextView textView01;
		TextView textView02;
		TextView textView03;
		TextView textView04;
		TextView textView05;
		TextView textView06;
		TextView textView07;
		TextView textView08;
		TextView textView09;
		TextView textView10;
		TextView textView11;
		TextView textView12;
		TextView textView13;
		LinearLayout layout01;
		LinearLayout layout02;
	}
	
	/**
	 * Unlike the avatar lists, no rounded displayer is set; ic_default is used while loading, for
	 * an empty URI and on failure.
	 */
	private void initImageLoader(Context context){
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_default)
		.showImageForEmptyUri(R.drawable.ic_default)
		.showImageOnFail(R.drawable.ic_default)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	}
	
	// Replaces short "[...]" face codes with their bitmap spans
	private CharSequence convertNormalStringToSpannableString(String msgStr){
		// A null input yields an empty string rather than a span.
		if(msgStr == null){
			return "";
		}
		String hackTxt;  
        // When the whole text is wrapped in brackets, one space is appended. For example,
        // "[smile]" becomes "[smile] ", while "hi [smile]" is kept as is.
        if (msgStr.startsWith("[") && msgStr.endsWith("]")) {  
            hackTxt = msgStr + " ";  
        }else{
        	hackTxt = msgStr;
        }
        SpannableString value = SpannableString.valueOf(hackTxt);  
        Matcher localMatcher = EMOTION_URL.matcher(value);  
        // Each bracketed match is considered in turn, from left to right.
        while (localMatcher.find()) {  
            String str2 = localMatcher.group(0);  
            int k = localMatcher.start();  
            int m = localMatcher.end();  
            // Only matches shorter than 8 characters, brackets included, are looked up. "[smile]"
            // has 7 characters and is checked; "[sunrise]" has 9 and stays as text.
            if (m - k < 8) {  
                // The face map links a code to a drawable resource id. Codes not in the map, or
                // whose bitmap fails to decode, remain plain text.
                if(controller.getClientContext().getFaceMap().containsKey(str2)){
                	int face = (Integer) controller.getClientContext().getFaceMap().get(str2);  
                	Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), face);
                	if(bitmap != null){
                		ImageSpan span = new ImageSpan(activity, bitmap, ImageSpan.ALIGN_BASELINE);  
                		// The span covers exactly the matched code. Exclusive-exclusive means text
                		// inserted at either edge does not widen it.
                		value.setSpan(span, k, m, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                	}
                }
            }  
        }  
        return value;  
	}

}
