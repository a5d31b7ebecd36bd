package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * The last two list entries are not members. The second to last is drawn as the add button and the
 * last as the remove button, so the list must end with two such entries.
 */
public class PersonAdapter extends BaseAdapter {
	private Activity activity;
	private List<Contact> list;
	private Session session;
	private boolean canRemove = false;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public PersonAdapter(Activity activity, List<Contact> list, Session session) {
		this.activity = activity;
		this.list = list;
		initImageLoader(activity);
		this.session = session;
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
		Contact data = list.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_person, null);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.imageView);
			viewHolder.imageView02 = (ImageView) convertView
					.findViewById(R.id.imageView02);
			viewHolder.imageView03 = (ImageView) convertView
					.findViewById(R.id.imageView03);
			viewHolder.textView = (TextView) convertView
					.findViewById(R.id.textView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.textView.setText(data.getName());
		// These are reset on every bind because a recycled view may still carry the delete badge
		// or be hidden.
		viewHolder.imageView02.setVisibility(View.INVISIBLE);
		convertView.setVisibility(View.VISIBLE);
		if (position == list.size() - 1) {
			viewHolder.imageView
					.setImageResource(R.drawable.person_remove_selector);
			// The remove button is hidden for session types 0 and 1001, and while remove mode is
			// on. INVISIBLE keeps its cell in the layout.
			if (session.getType()==0||1001 == session.getType() || canRemove) {
				convertView.setVisibility(View.INVISIBLE);
			}
		} else if (position == list.size() - 2) {
			viewHolder.imageView.setImageResource(R.drawable.person_add_selector);
			// The add button is hidden too while remove mode is on.
			if (canRemove) {
				convertView.setVisibility(View.INVISIBLE);
			}
		} else {
			if (TextUtils.isEmpty(data.getImg())) {
				imageLoader.cancelDisplayTask(viewHolder.imageView);
				viewHolder.imageView.setImageResource(R.drawable.ic_personal);
			} else {
				imageLoader.displayImage("http://files.example/" + data.getImg(),
						viewHolder.imageView, options);
			}
			// The delete badge appears only on member entries, and only in remove mode.
			if (canRemove) {
				viewHolder.imageView02.setVisibility(View.VISIBLE);
			}
		}
		// Hidden by default. It is shown only for admins in type 3 sessions: the doctor icon for
		// contact type 0, the vip icon otherwise.
		viewHolder.imageView03.setVisibility(View.GONE);
		if(session.getType()==3&&data.isAdmin()){
			viewHolder.imageView03.setVisibility(View.VISIBLE);
			if(data.getType()==0){//医生
				viewHolder.imageView03.setImageResource(R.drawable.ic_member_doctor);
			}else{//会员
				viewHolder.imageView03.setImageResource(R.drawable.ic_member_vip);
			}
		}
		return convertView;
	}

	public boolean isCanRemove() {
		return canRemove;
	}

	/**
	 * Switches remove mode and rebinds every row so badges and buttons follow it.
	 */
	public void setCanRemove(boolean canRemove) {
		this.canRemove = canRemove;
		this.notifyDataSetChanged();
	}

	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Avatars are rounded with a 54dp radius converted to pixels, and ic_personal is the
		// placeholder.
		options = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(CommonUtils.dp2px(context,
								54)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	static final class ViewHolder {
		ImageView imageView;
		ImageView imageView02;
		ImageView imageView03;
		TextView textView;
	}
}
