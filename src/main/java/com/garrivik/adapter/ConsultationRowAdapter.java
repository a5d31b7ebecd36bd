/*
 * Base for consultation list adapters. getView binds each Consultation's avatar, name and content
 * in a recycled new_consultation_list_item row, then passes the holder to the subclass's bindState
 * for the unread mark and the button. Avatars load through the shared ImageLoader with 48 dp
 * rounded corners and use ic_personal as the stub, empty-uri and failure image, cached in memory
 * and on disc.
 */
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
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * Consultation rows of new_consultation_list_item: avatar, name and content; the subclass shows
 * the unread mark and the button in bindState.
 */
abstract class ConsultationRowAdapter extends BaseAdapter {

	/**
	 * Package-visible, unlike the other fields, so subclasses in this package can reach it.
	 */
	Activity activity;
	private List<Consultation> list;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	ConsultationRowAdapter(Activity activity, List<Consultation> list) {
		imageLoader = ImageLoader.getInstance();
		this.activity = activity;
		this.list = list;
		// Built once per adapter and shared by every row's image load.
		options = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(CommonUtils.dp2px(activity,
								48)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	/** Shows the unread mark and the button of the row of data. */
	abstract void bindState(ViewHolder holder, Consultation data, int position);

	/**
	 * Created once for each inflated row and stored as its tag, then handed to bindState on every
	 * bind.
	 */
	static class ViewHolder {
		TextView title;
		TextView content;
		Button bt_sub;
		ImageView img;
		TextView unread;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Consultation data = list.get(position);
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(activity).inflate(
					R.layout.new_consultation_list_item, null);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.content = (TextView) view.findViewById(R.id.content);
			holder.bt_sub = (Button) view.findViewById(R.id.bt_sub);
			// A focusable button would keep the ListView from reporting row taps.
			holder.bt_sub.setFocusable(false);
			holder.img = (ImageView) view.findViewById(R.id.img);
			holder.unread = (TextView) view.findViewById(R.id.unread);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// With no image, the pending load for this recycled ImageView is cancelled first, so a
		// slow load started for an earlier row cannot replace the placeholder.
		if (TextUtils.isEmpty(data.getImg())) {
			imageLoader.cancelDisplayTask(holder.img);
			holder.img.setImageResource(R.drawable.ic_personal);
		} else {
			// The image name is appended to a fixed server prefix to form the URL.
			imageLoader.displayImage(
					"http://files.example/" + data.getImg(),
					holder.img, options);
		}
		holder.title.setText(data.getName());
		holder.content.setText(data.getContent());
		// bindState runs after the shared fields are set, so a subclass can also change anything
		// set above.
		bindState(holder, data, position);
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
