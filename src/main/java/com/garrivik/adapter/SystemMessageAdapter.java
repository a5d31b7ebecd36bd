/*
 * Binds MsgItem entries to item_system_message rows. Each row shows a name, a formatted time, a
 * message line, a status label and an avatar loaded through the shared ImageLoader. The message
 * line and status label depend on the item's type, and for type 6 also on its state. setList swaps
 * the backing list, after which the caller must call notifyDataSetChanged.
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

import com.garrivik.bean.MsgItem;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class SystemMessageAdapter extends BaseAdapter {
	
	List<MsgItem> list;
	Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	public SystemMessageAdapter(Context context, List<MsgItem> list) {
		this.context = context;
		this.list = list;
		// Sets up the loader and options before any getView call can use them.
		initImageLoader(context);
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
		ViewHolder viewHolder;
		// Inflates and caches the row's children only when there is no recycled view to reuse.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_system_message, null);
			viewHolder.textView01 = (TextView) convertView.findViewById(R.id.textView01);
			viewHolder.textView02 = (TextView) convertView.findViewById(R.id.textView02);
			viewHolder.textView03 = (TextView) convertView.findViewById(R.id.textView03);
			viewHolder.textView04 = (TextView) convertView.findViewById(R.id.textView04);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final MsgItem message = list.get(position);
		viewHolder.textView01.setText(message.getName());
		// A time of 0 shows an empty label rather than a formatted time.
		if (message.getTime() == 0) {
			viewHolder.textView03.setText("");
		} else {
			viewHolder.textView03.setText(TimeUtils.getChatTime(message.getTime()));
		}
		// The default status color is reset on every bind so that a recycled row that showed state
		// 4 does not keep the alternate color.
		viewHolder.textView04.setTextColor(0xFF00D1C4);
		// For type 6, an empty or null msg shows only the please_add_you string; otherwise msg is
		// appended to please_add_you_and_msg. State 4 shows unprocess in the alternate color, 6
		// accepted, 7 rejected and 9 overdue. Any other state, for example 5, shows unprocess in
		// the default color.
		if (message.getType() == 6) {
			if (TextUtils.isEmpty(message.getMsg())) {
				viewHolder.textView02.setText(context.getString(R.string.please_add_you));
			} else {
				viewHolder.textView02.setText(context.getString(R.string.please_add_you_and_msg) + message.getMsg());
			}
			if (message.getState() == 4) {
				viewHolder.textView04.setTextColor(0xFFF04C62);
				viewHolder.textView04.setText(context.getString(R.string.unprocess));
			} else if (message.getState() == 6) {
				viewHolder.textView04.setText(context.getString(R.string.accepted));
			} else if (message.getState() == 7) {
				viewHolder.textView04.setText(context.getString(R.string.rejected));
			} else if (message.getState() == 9) {
				viewHolder.textView04.setText(context.getString(R.string.overdue));
			} else {
				viewHolder.textView04.setText(context.getString(R.string.unprocess));
			}
		} else if (message.getType() == 5) {
			viewHolder.textView04.setText("");
			viewHolder.textView02.setText(message.getMsg());
		}else if (message.getType() == 15) {
			viewHolder.textView04.setText("");
			viewHolder.textView02.setText(message.getMsg());
		} else {
			viewHolder.textView02.setText(message.getMsg());
			viewHolder.textView04.setText("");
		}
		
		// With no image path, any pending load bound to this recycled ImageView is cancelled, so a
		// late download cannot overwrite the fixed ic_system_admin icon.
		if(TextUtils.isEmpty(message.getImg())){
			imageLoader.cancelDisplayTask(viewHolder.img);
			viewHolder.img.setImageResource(R.drawable.ic_system_admin);
		}else{
			imageLoader.displayImage("http://files.app-host.example/" + message.getImg(), viewHolder.img, options);
		}

		return convertView;
	}

	/**
	 * Only replaces the reference; the shown rows stay stale until notifyDataSetChanged is called.
	 */
	public void setList(List<MsgItem> list) {
		this.list = list;
	}
	
	public static class ViewHolder {
		ImageView img;
		TextView textView01;
		TextView textView02;
		TextView textView03;
		TextView textView04;
	}
	
	/**
	 * Same placeholders and caching as other avatar lists, but with a 32dp rounding radius
	 * converted to pixels.
	 */
	private void initImageLoader(Context context){
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(context, 32)))  
		.showStubImage(R.drawable.ic_personal)
		.showImageForEmptyUri(R.drawable.ic_personal)
		.showImageOnFail(R.drawable.ic_personal)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	}
}
