package com.garrivik.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Consultation;
import com.garrivik.db.ConsultDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * Consultation rows with an avatar, name, content, an unread badge and a button shown only for
 * some states.
 */
public class ReplyConsultationAdapter extends BaseAdapter {

	private Activity activity;
	private List<Consultation> list;
	private String userId;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ConsultDB consultDB;

	public ReplyConsultationAdapter(Activity activity,
			List<Consultation> list,String userId) {
		imageLoader = ImageLoader.getInstance();
		this.activity = activity;
		this.list = list;
		this.userId=userId;
		// Avatars are rounded with a 48dp radius, with ic_personal for loading, an empty URI and
		// failure.
		options = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(CommonUtils.dp2px(activity,
								48)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
		consultDB=new ConsultDB(activity);
	}

	public static class ViewHolder {
		TextView title;
		TextView content;
		Button bt_sub;
		ImageView img;
		TextView unread;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Consultation data=list.get(position);
		// The unread count is read from ConsultDB on every bind, before the view is prepared.
		int total=consultDB.getUnreadCount(userId, 0, data.getFc_id());
		System.out.println("dataid------------->"+data.getFc_id());
		System.out.println("total22--------->"+total);
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(activity).inflate(
					R.layout.new_consultation_list_item, null);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.content = (TextView) view.findViewById(R.id.content);
			holder.bt_sub = (Button) view.findViewById(R.id.bt_sub);
			holder.img = (ImageView) view.findViewById(R.id.img);
			holder.unread = (TextView) view.findViewById(R.id.unread);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// A null or empty image gives the default icon. Otherwise the file path is appended to the
		// server prefix.
		if (TextUtils.isEmpty(data.getImg())) {
			imageLoader.cancelDisplayTask(holder.img);
			holder.img.setImageResource(R.drawable.ic_personal);
		} else {
			imageLoader.displayImage(
					"http://files.example/" + data.getImg(),
					holder.img, options);
		}
		// The button is shown only for states 3, 4 and 5. It is set in both branches because views
		// are recycled.
		if(data.getState()==3||data.getState()==4||data.getState()==5){
			holder.bt_sub.setVisibility(View.VISIBLE);
		}else{
			holder.bt_sub.setVisibility(View.GONE);
		}
		holder.title.setText(data.getName());
		holder.content.setText(data.getContent());	
		// A zero count uses INVISIBLE rather than GONE, so the badge keeps its space and the row
		// layout does not shift.
		if(total==0){
			holder.unread.setVisibility(View.INVISIBLE);
		}else{
			holder.unread.setText(String.valueOf(total));
			holder.unread.setVisibility(View.VISIBLE);
		}
		return view;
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

}
