/*
 * Loads the drugs returned by HttpMedicineDicService.findByIllness for an id read from shared
 * preferences and lists each drug's element, name, price, indications and maker; tapping a row
 * opens DrugsDetail with that drug's id. onCreateView wires the adapter to the fragment's list,
 * reads the saved values, then calls getData. getData starts a worker thread that parses the JSON
 * reply and sends a coded Message to myHandler, which closes the progress dialog and then fills
 * the list or shows a toast. A 30-second timeout runnable and the isRequesting flag, cleared when
 * the dialog is cancelled, limit how long the wait lasts.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.Drugs;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.DrugsDetail;
import com.garrivik.service.http.HttpMedicineDicService;
import com.garrivik.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 相关药品
 */
public class RelatedDrugsFragment extends Fragment {

	private static final int NODATA = 0;

	// 请求1000条数据
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;

	/**
	 * Row window for paging, inclusive on both ends; it advances by ROW_COUNT after each
	 * successful reply.
	 */
	private int start = 0, end = 999;

	private Context context;
	private ListView listView;
	/**
	 * The same list object is handed to MyAdapter, so changes made here show once
	 * notifyDataSetChanged runs.
	 */
	private List<Drugs> list = new ArrayList<Drugs>();
	private MyAdapter adapter;
	private ProgressDialog dialog;

	// 是否有线程运行
	private boolean isRequesting = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// toastInfo uses this application context rather than the activity.
		context = getActivity().getApplicationContext();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.relate_drugs, container, false);
		listView = (ListView) view.findViewById(R.id.listView);
		// readInfo must run before getData(id), since id is loaded only there and is 0 until then.
		adapter = new MyAdapter(list);
		listView.setAdapter(adapter);
		// 设置监听器
		setListener();
		// 读取保存的数据
		readInfo();
		// 获取数据
		getData(id);
		return view;
	}

	private void setListener() {
		// 跳入药品详情
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the fragment's list directly, which is the list the adapter
				// shows.
				Drugs d = list.get(position);
				Intent intent = new Intent(getActivity(), DrugsDetail.class);
				Bundle b = new Bundle();
				b.putInt("id", d.getId());
				intent.putExtras(b);
				startActivity(intent);
			}
		});
	}

	class MyAdapter extends BaseAdapter {

		private List<Drugs> list;

		public MyAdapter(List<Drugs> list) {
			this.list = list;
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
			GroupHolder groupHolder;
			Drugs d = list.get(position);

			// Recycled rows carry their GroupHolder as a tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				groupHolder = new GroupHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.relate_drug_item, null);
				groupHolder.name = (TextView) convertView
						.findViewById(R.id.name);
				groupHolder.price = (TextView) convertView
						.findViewById(R.id.price);
				groupHolder.indications = (TextView) convertView
						.findViewById(R.id.applicable);
				groupHolder.manufacturers = (TextView) convertView
						.findViewById(R.id.manufacturers);

				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			groupHolder.name.setText(d.getElement() + "(" + d.getName() + ")");
			groupHolder
					.name
					.setTextColor(RelatedDrugsFragment.this.getResources()
							.getColor(R.color.font));
			// Prefixes the full-width yen sign U+FFE5 to refprice, which is shown as the raw
			// string from the reply.
			groupHolder.price.setText("\uffe5" + d.getPrice());
			groupHolder.price.setTextColor(RelatedDrugsFragment.this
					.getResources().getColor(R.color.price));
			groupHolder.indications.setText(d.getIndications());
			groupHolder.indications.setTextColor(RelatedDrugsFragment.this
					.getResources().getColor(R.color.black));
			groupHolder.manufacturers.setText(d.getManufacturers());
			return convertView;
		}
	}

	class GroupHolder {
		TextView name; // 药品名称
		TextView price; // 药品价格
		TextView indications; // 适应症
		TextView manufacturers; // 生产厂家
	}

	/**
	 * Filled by readInfo from the "test" preferences, where missing keys give "" and 0; only id
	 * feeds the request.
	 */
	private String name, type_id;
	private int id;

	// 读取保存的数据
	private void readInfo() {
		SharedPreferences sp = getActivity().getSharedPreferences("test",
				Context.MODE_PRIVATE);
		name = sp.getString("name", "");
		type_id = sp.getString("type_id", "");
		id = sp.getInt("id", 0);
		System.out.println("nameDis:" + name);
	}

	private void getData(final int id) {
		// 判断网络是否连接
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			// If no reply arrives within 30000 ms, timeout sends 1001, which has no case below and
			// so only closes the dialog.
			myHandler.postDelayed(timeout, 30000);
			getProgressDialog(getResources().getString(R.string.loading));
			// Clearing first means a failed request leaves an empty list rather than the previous
			// results.
			list.clear();
			adapter.notifyDataSetChanged();
			// 开启子线程
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// 1004 is the default, so a null result or a code other than 2 sends a message
					// with null obj that only closes the dialog.
					msg.what = 1004;
					try {
						String result = HttpMedicineDicService
								.findByIllness(id);
						System.out.println("result-->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								if (obj.getJSONObject("result")
										.getString("findByIllness")
										.equals("1")) {
									totalCount = obj.getJSONObject("result")
											.getInt("total");
									JSONArray resArray = obj.getJSONObject(
											"result").getJSONArray("result");
									List<Drugs> drugs = new ArrayList<Drugs>();
									for (int i = 0; i < resArray.length(); i++) {
										JSONObject resObj = resArray
												.getJSONObject(i);
										Drugs d = new Drugs();
										d.setName(resObj.getString("name"));
										d.setElement(resObj
												.getString("element"));
										d.setPrice(resObj.getString("refprice"));
										d.setIndications(resObj
												.getString("indications"));
										d.setManufacturers(resObj
												.getString("vender"));
										d.setId(resObj.getInt("id"));
										drugs.add(d);
									}
									msg.obj = drugs;

									// 设置start,和end
									start = end + 1;
									// For example, from 0..999 the window moves to start 1000 and
									// end 1999; findByIllness here receives only id.
									end += ROW_COUNT;

									// 数据获取成功
									msg.what = 1003;
								} else {
									// NODATA goes out at once, and msg still follows afterwards as
									// 1004 with null obj.
									myHandler.sendEmptyMessage(NODATA);
								}
							}
						}
					} catch (Exception e) {
						// A network error or any missing JSON key lands here and is reported with
						// the exception's message.
						msg.obj = e;
						// 连接异常
						msg.what = 1002;
					}
					// Cancelling the dialog clears isRequesting, so a reply that arrives
					// afterwards is dropped.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// 无网络连接
			myHandler.sendEmptyMessage(1000);
		}
	}

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			// 请求超时
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// super.dispatchMessage runs posted runnables such as timeout; their messages carry a
			// callback and stop here, so only sent messages reach the switch.
			if (msg.getCallback() != null) {
				return;
			}
			// Any message, including the timeout's own 1001, cancels the pending timeout and
			// closes the dialog, so the first reply ends the wait. A detached fragment has no
			// strings to read, nor its activity's dialog to close.
			removeCallbacks(timeout);
			if (!isAdded()) {
				return;
			}
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case NODATA:
				toastInfo(getString(R.string.nodata));
				break;
			case 1003:
				// Only 1003 messages carry a List<Drugs> in obj, so this cast matches what the
				// worker thread built.
				list.addAll((List<Drugs>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case 1000:
				toastInfo(getString(R.string.no_connection));
				break;
			case 1002:
				// If the exception has no message, string concatenation shows "null".
				toastInfo(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1004:
				if (msg.obj != null) {
					toastInfo((String) msg.obj);
				}
				break;
			}
		}
	};

	private void toastInfo(String message) {
		// The application context keeps the toast independent of the activity's state.
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	private void getProgressDialog(String message) {
		// Needs an attached activity, so it is called only from getData during onCreateView.
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// Leaves dialog set, so the next handled message dismisses it again and nulls it.
				isRequesting = false;
			}
		});
		dialog.show();
	}

}
