/*
 * Binds purchase orders into list rows showing the buyer's name and rounded avatar, the creation
 * time, a price line whose unit depends on the order type, and a type label. The avatar and the
 * row container share one click listener that tells them apart by view id. The avatar opens the
 * user detail for the order's brId, and the container forwards to an OnItemClickListener set from
 * outside. Positions travel from getView to that listener through plain view tags.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.bean.Order;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class OrderListAdapter extends BaseAdapter {
	List<Order> list;
	Activity activity;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Price unit strings, indexed by the order's duration parsed as an integer. Duration "2" picks
	 * yuan_yue, and only "0" to "4" are in range.
	 */
	private int[] danwei = { R.string.yuan_chi, R.string.yuan_zhou,
			R.string.yuan_yue, R.string.yuan_bannian, R.string.yuan_nian };
	/**
	 * Type label strings, indexed by order type 0 to 2.
	 */
	private int[] types = { R.string.private_doctor, R.string.love_result,
			R.string.plus_service };

	public OrderListAdapter(Activity activity, List<Order> list) {
		this.activity = activity;
		this.list = list;
		this.initImageLoader(activity);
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
	
	/**
	 * Swaps the backing list only. Rows show the new list once notifyDataSetChanged is called.
	 */
	public void setList(List<Order> list){
		this.list=list;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Order data = list.get(pos);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_order_list, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(data.getBrName());
		// An empty image name cancels any load still pending on this recycled view before setting
		// the default, so an earlier order's avatar cannot arrive later. Otherwise the name is
		// appended to the file host to form the URL.
		if (TextUtils.isEmpty(data.getBrImg())) {
			imageLoader.cancelDisplayTask(holder.img);
			holder.img.setImageResource(R.drawable.ic_personal);
		} else {
			String imgUrl = "http://files.clinic-app.example/"
					+ data.getBrImg();
			imageLoader.displayImage(imgUrl, holder.img, options);
		}
		holder.time.setText(activity
				.getString(R.string.create_time_dian) + data.getTime());
		// Type 0 appends the duration unit, type 2 the yuan_jiahao suffix, and anything else plain
		// yuan. For example, type 0 with price 100 and duration "1" reads amount_of_money + "100"
		// + yuan_zhou.
		if (data.getType() == 0) {// 私人医生
			holder.price.setText(activity
					.getString(R.string.amount_of_money)
					+ data.getPrice()
					+ activity.getString(danwei[Integer.parseInt(data
							.getDuration())]));
		} else if (data.getType() == 2) {// 加号服务
			holder.price.setText(activity
					.getString(R.string.amount_of_money)
					+ data.getPrice()
					+ activity.getString(R.string.yuan_jiahao)
					);
		} else {
			holder.price.setText(activity
					.getString(R.string.amount_of_money)
					+ data.getPrice()
					+ activity.getString(R.string.yuan));
		}
		// Only types 0–2 have a label. For other types the field is cleared.
		if (data.getType() < 3) {
			holder.type.setText(activity.getString(R.string.type_dian)
					+ activity.getString(types[data.getType()]));
		} else {
			holder.type.setText("");
		}
		// The status view is hidden on every bind.
		holder.state.setVisibility(View.GONE);
		// Positions are rewritten on each bind because a recycled row's views still carry the tags
		// of their earlier position.
		holder.img.setTag(pos);
		holder.img.setOnClickListener(onClickListener);
		holder.layout.setTag(pos);
		holder.layout.setOnClickListener(onClickListener);
		return convertView;
	}

	private void initImageLoader(Context context) {

		imageLoader = ImageLoader.getInstance();
		// Avatars are drawn rounded, with a 48dp radius converted to pixels. ic_personal stands in
		// while loading, for empty URIs and on failure, with caching in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(CommonUtils.dp2px(context,
								48)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	public static class ViewHolder {
		TextView name, price, time, state, type;
		ImageView img;
		LinearLayout layout;
	}

	/**
	 * The clicked view's id decides the action. The avatar branch builds a Contact carrying only
	 * the order's brId.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			Order data = list.get(pos);
			switch (v.getId()) {
			case R.id.img:
                Contact contact = new Contact();
                contact.setId(data.getBrId());
                ClientController.getController(activity).goUserDetailActivity(activity, contact);
				break;
			case R.id.layout:
				if (onItemClickListener != null) {
					// No AdapterView exists here, so null is passed as the parent and 0 as the id.
					// Nothing happens until a listener has been set.
					onItemClickListener.onItemClick(null, v, pos, 0);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Declared after the listener above but only read at click time, so the order of these field
	 * initializers does not matter.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = null;

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
}
