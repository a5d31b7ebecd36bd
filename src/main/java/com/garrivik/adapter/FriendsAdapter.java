/*
 * Binds user search results to item_friends rows. The constructor reads the signed-in user's id
 * from the config preferences, and getView compares each contact against it. Friends show the
 * state text, the user's own row shows neither control, and everyone else gets the add button.
 * Tapping add asks ClientController to open the friend request screen with that contact's id.
 * Avatars load as in the other contact rows: round at 26 dp, with ic_personal as the fallback.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * User search rows: avatar, name, a doctor badge for type 0, and an "add" button for users who
 * are not friends yet, which opens the friend request screen.
 */
public class FriendsAdapter extends BaseAdapter {

	private Activity activity;
	private List<Contact> list;
	/**
	 * Read only once, at construction, with an empty default, so a change of signed-in user needs
	 * a new adapter.
	 */
	private String userId;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public FriendsAdapter(Activity activity, List<Contact> list) {
		super();
		this.activity = activity;
		this.list = list;
		userId = activity.getSharedPreferences("config", Context.MODE_PRIVATE)
				.getString("userid", "");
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
		final Contact data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_friends, null);
			viewHolder.type = (ImageView) convertView.findViewById(R.id.type);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.add_button = (Button) convertView
					.findViewById(R.id.add_button);
			viewHolder.state = (TextView) convertView.findViewById(R.id.state);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(data.getName());
		// Type 0 shows the badge and any other type hides it; both cases set visibility because
		// rows are recycled.
		if (data.getType() == 0) {
			viewHolder.type.setVisibility(View.VISIBLE);
		} else {
			viewHolder.type.setVisibility(View.GONE);
		}
		// Cancelling first stops a recycled row's earlier avatar load from replacing the
		// placeholder.
		if (TextUtils.isEmpty(data.getImg())) {
			imageLoader.cancelDisplayTask(viewHolder.img);
			viewHolder.img.setImageResource(R.drawable.ic_personal);
		} else {
			imageLoader.displayImage("http://files.example/" + data.getImg(),
					viewHolder.img, options);
		}
		// Friend status is checked before identity, so the friend branch wins if both conditions
		// hold.
		if (data.isFriend()) {
			viewHolder.add_button.setVisibility(View.GONE);
			viewHolder.state.setVisibility(View.VISIBLE);
		} else if (userId.equals(data.getId())) {
			// oneself
			viewHolder.add_button.setVisibility(View.GONE);
			viewHolder.state.setVisibility(View.GONE);
		} else {
			// Every branch sets both views, so a recycled row never shows the button and the state
			// text together.
			viewHolder.state.setVisibility(View.GONE);
			viewHolder.add_button.setVisibility(View.VISIBLE);
			// The listener captures this row's contact; friend and self rows keep any old
			// listener, but their button is hidden.
			viewHolder.add_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClientController.getController(activity)
							.goAddFriendsPostscriptActivity(activity, data.getId());
				}
			});
		}
		return convertView;
	}

	/**
	 * Avatars are rounded at 26 dp, with ic_personal as the stub, empty and failure image.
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

	/**
	 * Kept as the row's tag so the five child views are looked up only when the row is inflated.
	 */
	static final class ViewHolder {
		ImageView type;
		ImageView img;
		TextView name;
		Button add_button;
		TextView state;
	}
}
