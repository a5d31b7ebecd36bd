package com.garrivik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * Doctors of one hospital (DoctorListFragment): avatar, name, position, mobile and introduction.
 */
public class DoctorAdapter5 extends BaseAdapter {

	private Context context;
	private List<Contact> list;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public DoctorAdapter5(Context context, List<Contact> list) {
		super();
		this.context = context;
		this.list = list;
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
		final Contact data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_doctor5, null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.position = (TextView) convertView
					.findViewById(R.id.position);
			viewHolder.mobile = (TextView) convertView.findViewById(R.id.mobile);
			viewHolder.introduce = (TextView) convertView
					.findViewById(R.id.introduce);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(data.getName());
		viewHolder.position.setText(data.getPosition());
		viewHolder.mobile.setText(data.getMobile());
		viewHolder.introduce.setText(data.getIntroduce());
		if (TextUtils.isEmpty(data.getImg())) {
			viewHolder.img.setImageResource(R.drawable.ic_personal);
		} else {
			imageLoader.displayImage("http://files.example/" + data.getImg(),
					viewHolder.img, options);
		}
		return convertView;
	}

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

	static final class ViewHolder {
		ImageView img;
		TextView name;
		TextView position;
		TextView mobile;
		TextView introduce;
	}
}
