/*
 * Binds a list of Session entries to list rows. Each row shows a name, the last message, a
 * formatted time and an unread badge. Its avatar is either loaded by the shared ImageLoader from a
 * remote path or chosen from built-in drawables by session type and the isHome flag. Every bind
 * tags the row and its avatar with their position under R.id.tag_first. The shared click and
 * long-click listeners read that tag back to find the Session, then either open a user detail
 * screen through ClientController or forward to item listeners registered by the caller.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class SessionAdapter extends BaseAdapter {
	
	/**
	 * Held by reference, not copied, so after changing it the caller must call
	 * notifyDataSetChanged.
	 */
	private List<Session> list;
	private boolean isHome;
	private Activity activity;
	private ClientController controller;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Rounded avatar style: the radius is 48dp converted to pixels. ic_personal shows while
	 * loading, for an empty URI and on failure, and loaded bitmaps are cached in memory and on
	 * disk.
	 */
	private DisplayImageOptions options;
	
	public SessionAdapter(Activity activity, List<Session> list, boolean isHome) {
		this.activity = activity;
		this.list = list;
		options = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 48)))  
		.showStubImage(R.drawable.ic_personal)
		.showImageForEmptyUri(R.drawable.ic_personal)
		.showImageOnFail(R.drawable.ic_personal)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		this.isHome = isHome;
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
		// The id is just the position, so it does not stay with a Session when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Session data = (Session)list.get(position);
		ViewHolder viewHolder;
		// A null convertView means there is no row to reuse, so item_session is inflated and its
		// children are cached in a ViewHolder stored as the plain tag. Otherwise the cached holder
		// is reused, and findViewById runs only once per row view.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_session, null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.unread = (TextView) convertView.findViewById(R.id.unread);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.content = (TextView) convertView.findViewById(R.id.content);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.line = convertView.findViewById(R.id.line);
			viewHolder.relative = (RelativeLayout) convertView.findViewById(R.id.relative);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.title.setText(data.getName());
		viewHolder.content.setText(data.getMsg());
		// A time of 0 shows an empty label instead of being passed to TimeUtils.getChatTime.
		if (data.getTime() == 0) {
			viewHolder.time.setText("");
		} else {
			viewHolder.time.setText(TimeUtils.getChatTime(data.getTime()));
		}
		// Both branches set visibility so a recycled row never keeps a stale badge. INVISIBLE
		// keeps the badge's space, so the row layout does not shift.
		if (data.getUnread() == 0) {
			viewHolder.unread.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.unread.setText(String.valueOf(data.getUnread()));
			viewHolder.unread.setVisibility(View.VISIBLE);
		}
		// With no image path, the avatar comes from the session type. For example, type 3 gives
		// ic_vip on the home list and ic_group elsewhere, and type 4 gives ic_stranger on the home
		// list and ic_personal elsewhere. Any type outside 0 to 5 falls back to ic_personal.
		if (TextUtils.isEmpty(data.getImg())) {
			if(data.getType() == 3){
				if(isHome){
					viewHolder.img.setImageResource(R.drawable.ic_vip);
				}else{
					viewHolder.img.setImageResource(R.drawable.ic_group);
				}
			}else if (data.getType() == 1) {
				viewHolder.img.setImageResource(R.drawable.ic_group);
			}else if (data.getType() == 0){
				viewHolder.img.setImageResource(R.drawable.ic_personal);
			}else if(data.getType() == 2){
				viewHolder.img.setImageResource(R.drawable.ic_system_message);
			}else if(data.getType() == 4){
				if(isHome){
					viewHolder.img.setImageResource(R.drawable.ic_stranger);
				}else{
					viewHolder.img.setImageResource(R.drawable.ic_personal);
				}
			}else if(data.getType() == 5){
				viewHolder.img.setImageResource(R.drawable.ic_stranger);
			}else{
				viewHolder.img.setImageResource(R.drawable.ic_personal);
			}
		}else{
			// The image path is appended to a fixed host prefix, and the loader shows ic_personal
			// until the download finishes.
			imageLoader.displayImage("http://files.app-host.example/" + data.getImg(), viewHolder.img, options);
		}
		// replaced right below by the shared onClickListener
		viewHolder.img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Contact contact = new Contact();
				contact.setId(data.getSid());
				controller.goUserDetailActivity(activity, contact);
			}
		});
		
		// The current position is written on every bind, so recycled views never carry an old
		// position. Both shared listeners unbox this tag, so it must be set before any click can
		// arrive.
		viewHolder.img.setTag(R.id.tag_first, position);
		viewHolder.img.setOnClickListener(onClickListener);
		convertView.setTag(R.id.tag_first, position);
		convertView.setOnClickListener(onClickListener);
		convertView.setOnLongClickListener(onLongClickListener);
		return convertView;
	}
	
	/**
	 * One listener for all rows, dispatched by view id. A tap on the avatar opens user detail only
	 * for type 0 sessions, passing a Contact whose id is the session's sid. A tap on a view with
	 * id session_layout goes to onItemClickListener with a null parent and id 0. Any other id does
	 * nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final int pos = (Integer) v.getTag(R.id.tag_first);
			final Session session = (Session)list.get(pos);
			switch (v.getId()) {
			case R.id.img:
				if(session.getType() == 0){
					Contact contact = new Contact();
					contact.setId(session.getSid());
					controller.goUserDetailActivity(activity, contact);
				}
				break;
			case R.id.session_layout:
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(null, v, pos, 0);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Always returns true, so the long press is consumed even when no listener is registered.
	 */
	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			int pos = (Integer) v.getTag(R.id.tag_first);
			if (onItemLongClickListener != null) {
				onItemLongClickListener.onItemLongClick(null, v, pos, 0);
			}
			
			return true;
		}
	};	
	
	/**
	 * Null until setOnItemLongClickListener is called; the long-click handler checks for null
	 * before calling it.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = null;
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
		onItemLongClickListener = l;
	}
	
	/**
	 * Null until setOnItemClickListener is called; the click handler checks for null before
	 * forwarding.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = null;
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		onItemClickListener = l;
	}
	
	/**
	 * Caches the child views of one inflated item_session row and is stored as that row's plain
	 * tag.
	 */
	static final class ViewHolder {

		ImageView img;
		TextView unread;
		TextView title;
		TextView content;
		TextView time;
		View line;
		RelativeLayout relative;
	}

}
