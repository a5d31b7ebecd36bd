/*
 * Shows doctors matching the city, profession, department and position filters passed in the
 * launching Intent, in a pull-to-refresh list with a load-more footer. getData runs the search on
 * a background thread, parses the JSON into Contact items and hands them to myHandler on the main
 * thread, which appends them, advances the start/end row window by ROW_COUNT and updates the
 * footer. Scrolling the footer into view calls getData again, pull-to-refresh clears the list and
 * resets the window, and tapping a row opens that contact's detail screen through
 * ClientController. The timeout Runnable and isRequesting let one outcome close each request.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.DoctorAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpSearchService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 医生搜索结果页
 * 
 */
public class DoctorSearchResultActivity extends BaseNotifActivity implements
		View.OnClickListener {
	private static String TAG = DoctorSearchResultActivity.class
			.getSimpleName();

	private Button back_button;
	private PullToRefreshListview listView;
	private ProgressBar foot_progress;
	private TextView foot_more;
	private View loadMoreView;
	/**
	 * Compared with start to decide whether rows remain; both the load-more check and the 1003
	 * footer update read it.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	/**
	 * Row window ROW_COUNT rows wide: it begins at 0..9, and each successful reply moves it on to
	 * 10..19, then 20..29.
	 */
	private int start = 0;
	private int end = start + ROW_COUNT - 1;
	/**
	 * Set when a request starts and cleared by myHandler after any result message; it blocks
	 * load-more and pull-to-refresh while a request is open and lets the worker drop late replies.
	 */
	private boolean isRequesting = false;

	private DoctorAdapter adapter;
	private List<Contact> list;
	private ClientController controller;
	private TextView empty;
	/**
	 * True only between onResume and onPause; showToast checks it so toasts appear only while the
	 * screen is in front.
	 */
	private boolean isResume = false;
	
	/**
	 * Each filter comes from an Intent extra and is null when that extra is absent; all four go
	 * unchanged to searchDoctor.
	 */
	private String city;//搜索条件：城市
	private String profession;//搜索条件：科室
	private String department;//搜索条件：部门
	private String position;//搜索条件：职位

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_search_result);
		CommonApp.getInstance().addActivity(DoctorSearchResultActivity.this);
		controller = ClientController.getController(this
				.getApplicationContext());
		Intent intent = getIntent();
		city = intent.getStringExtra("city");
		profession = intent.getStringExtra("profession");
		department = intent.getStringExtra("department");
		position = intent.getStringExtra("position");

		// Views must be found before setListener attaches listeners to back_button and listView.
		initViews();
		setListener();
		setAdapter();
		getData();
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);

		listView = (PullToRefreshListview) findViewById(R.id.listView);
		loadMoreView = this.getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		empty = (TextView) findViewById(R.id.empty);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Finishes only on the first press, not on repeats of a held key; the event still goes to
		// the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		}
	}

	/**
	 * 提示信息
	 * 
	 * @param text
	 */
	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected void onResume() {
		isResume = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isResume = false;
		super.onPause();
	}

	/**
	 * 设置适配器
	 */
	private void setAdapter() {
		list = new ArrayList<Contact>();
		adapter = new DoctorAdapter(this, list);
		listView.setAdapter(adapter);
	}

	/**
	 * 
	 * 设置相关控件的事件监听
	 */
	private void setListener() {
		back_button.setOnClickListener(this);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 counts the pull-to-refresh header as 0, so the adapter index is one less,
				// e.g. arg2 3 opens list.get(2); taps on the header or footer fall outside the
				// range and are ignored.
				int position = arg2 - 1;
				if (position >= 0 && position < list.size()) {
					controller.goUserDetailActivity(
							DoctorSearchResultActivity.this, list.get(position));
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwards the event so the pull-to-refresh list keeps its own scroll state before
				// load-more is decided.
				listView.onScrollStateChanged(view, scrollState);
				// No load while a request is open, or when totalCount does not exceed start,
				// meaning no rows remain.
				if (isRequesting || totalCount <= start) {
					return;
				}
				int lastPosition = -1;
				boolean isLastRow = false;
				try {
					// If the footer lookup throws, isLastRow stays false and nothing loads.
					lastPosition = view.getPositionForView(loadMoreView);
					isLastRow = lastPosition == view.getLastVisiblePosition();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Loads only when the footer is the last visible row, i.e. the user has scrolled
				// to the end.
				if (isLastRow) {
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(View.VISIBLE);
					getData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull during an open request is ignored rather than starting a second request.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
						// Clearing the list and resetting the window to 0..9 before getData makes
						// the reply replace the old rows instead of being appended after them.
						list.clear();
						start = 0;
						end = start + ROW_COUNT - 1;
						getData();
					} else {
						myHandler.sendEmptyMessage(1000);
					}
				}

			}
		});
		listView.setItemsCanFocus(true);// 设置item可以获得焦点，响应被点击

	}

	/**
	 * 取得数据
	 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// The timeout is armed before the thread starts; myHandler removes it when any result
			// message arrives.
			myHandler.postDelayed(timeout, 1000 * 30);
			Thread thread = new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// Starts as 1004 with a cannot-connect text, so a null reply still ends the
					// request with a toast.
					msg.what = 1004;
					msg.obj = DoctorSearchResultActivity.this
							.getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						// Only the Intent filters are sent; the start/end window is not part of
						// the call.
						String result = HttpSearchService.searchDoctor(city,
								profession, department, position);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Only code 2 counts as success; any other code keeps what 1004 and
							// shows the server's desc text.
							if (code == 2) {
								JSONArray resArray = obj
										.getJSONArray("result");
								List<Contact> items = new ArrayList<Contact>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									Contact item = new Contact();
									item.setId(resObj.getString("id"));
									item.setName(resObj.getString("name"));
									item.setImg(resObj.getString("imgurl"));
									item.setWorkplace(resObj
											.getString("workplace"));
									item.setIntroduce(resObj
											.getString("information"));

									item.setType(0);

									items.add(item);
								}
								msg.obj = items;
								msg.what = 1003;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout has already been handled, isRequesting is false and this late
					// result is dropped.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			};
			thread.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Posted with postDelayed; when it runs it sends a separate 1001 message, which the switch
	 * handles.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Every message but the posted timeout Runnable, which only sends 1001, first cancels
			// the pending timeout and ends with isRequesting = false, so one message closes one
			// request.
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			this.removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				// 显示无网络
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// Shows the timeout toast only if no other message has closed the request first.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				list.addAll((List<Contact>) msg.obj);
				// Advances the window by ROW_COUNT: 0..9 becomes 10..19, and 10..19 becomes
				// 20..29.
				start = end + 1;
				end = end + ROW_COUNT;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());

				// With no rows beyond start the footer is blanked; otherwise it shows the loading
				// state for the next scroll.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}

				// An empty result hides the list and shows the empty text view in its place.
				if (list.size() == 0) {
					listView.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			isRequesting = false;
		}
	};

}
