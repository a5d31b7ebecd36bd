/*
 * Lists patients fetched from HttpDoctorService, either the current list or the history list
 * depending on the "type" intent extra, and opens a patient's detail screen on tap. getData starts
 * a worker thread that calls the service, parses the JSON into Contact rows and posts one message
 * to myHandler. The handler runs on the main thread, appends the rows or puts the footer into a
 * retry state, and then clears isRequesting. isRequesting is the shared guard: pull-to-refresh and
 * scroll-to-end do nothing while it is set, and a worker only posts its reply while it is still
 * set. A 30-second timeout runnable, posted with each request, reports a request that gets no
 * reply in time.
 */
package com.garrivik.medicalcircle.ys.activity;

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

import com.garrivik.adapter.BrListAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpDoctorService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrListActivity extends BaseNotifActivity implements
		View.OnClickListener {

	private static final String TAG = "BrListActivity";
	/**
	 * TYPE_CURRENT is the default when the intent has no "type" extra and selects getBrList;
	 * TYPE_HISTORY selects getHistoryBrList and also retitles the screen in initViews.
	 */
	private static final int TYPE_CURRENT = 0;
	private static final int TYPE_HISTORY = 1;

	private ClientController controller;

	private Button back_button;

	private TextView foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;
	private TextView empty;
	private PullToRefreshListview listView;

	private String userId;

	private boolean isResume = false;

	/**
	 * The adapter holds this same list, so every change to it is followed by notifyDataSetChanged
	 * on the main thread.
	 */
	private List<Contact> list;

	private BrListAdapter adapter;

	private int type;

	/**
	 * Compared with start: when totalCount <= start, the footer is cleared and scroll-to-end
	 * starts no load. It begins at 0.
	 */
	private int totalCount = 0;

	/**
	 * After each successful parse, start and end move forward by ROW_COUNT: from 0..9 the first
	 * success gives start 10, end 19, and the next gives 20..29. Pull-to-refresh resets them to 0
	 * and 9.
	 */
	private final int ROW_COUNT = 10;
	private int start = 0;
	private int end = 9;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_br_list);
		CommonApp.getInstance().addActivity(this);

		controller = ClientController.getController(getApplicationContext());

		userId = getSharedPreferences("config", 0).getString("userid", "");

		type = getIntent().getIntExtra("type", TYPE_CURRENT);

		// The order matters: type must be read before initViews uses it, the views must exist
		// before listeners are attached, and the list must exist before any reply from getData can
		// be appended.
		initViews();
		setListener();
		setAdapter();
		getData();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		// The footer row is built once and added below the list. It is disabled, so tapping it
		// does nothing, and its text and spinner show the load state.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		empty = (TextView) findViewById(R.id.empty);
		if (type == TYPE_HISTORY) {
			((TextView) findViewById(R.id.title))
					.setText(getString(R.string.history_br_list));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a held back key finishes the activity. The event is still
		// passed to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		}
	}

	/**
	 * 显示Toast提示信息
	 */
	private void showToast(String text) {
		// Toasts are dropped while the activity is paused, so late replies that arrive in the
		// background stay silent.
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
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

	private void setListener() {
		back_button.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;
			}

		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position is shifted down by one to index into list. Position 0, and
				// the footer at list.size() + 1, fall outside the range and are ignored.
				int index = position - 1;
				if (index >= 0 && index < list.size()) {
					controller.goUserDetailActivity(BrListActivity.this,
							list.get(index));
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// 进入正在刷新过程中了就不再处理了
				if (isRequesting) {
					return;
				}
				// 没有更多数据了
				if (totalCount <= start) {
					return;
				}

				// The bottom counts as reached only when the footer is the last visible row. Any
				// exception leaves isScrollEnd false, so no load starts.
				boolean isScrollEnd = false;
				try {
					if (view.getPositionForView(loadMoreView) == view
							.getLastVisiblePosition())
						isScrollEnd = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 已经滚动到底部了
				if (isScrollEnd) {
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
				if (isRequesting) {
					return;
				}
				// The footer is cleared first, because the pull header now shows the progress.
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					// The rows are cleared and the window is reset before fetching, because
					// REFRESH appends. Without the reset, a refresh would add a second copy of the
					// rows.
					list.clear();
					adapter.notifyDataSetChanged();
					start = 0;
					end = 9;
					getData();
				} else {
					// Rows already shown are kept.
					myHandler.sendEmptyMessage(NO_CONNECTION);
				}
			}
		});
		listView.setItemsCanFocus(true);
	}

	private void setAdapter() {
		list = new ArrayList<Contact>();
		adapter = new BrListAdapter(this, list);
		listView.setAdapter(adapter);
	}

	private boolean isRequesting = false;

	/**
	 * These are the codes myHandler handles. The worker starts each reply as REFRESH_COMPLETE_FAIL
	 * and changes it to REFRESH or EXCEPTION.
	 */
	private final int NO_CONNECTION = 1000;
	private final int CONNECTION_TIMEOUT = 1001;
	private final int EXCEPTION = 1002;
	private final int REFRESH = 1003;
	private final int REFRESH_COMPLETE_FAIL = 1004;

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// super also runs posted Runnables, so the timeout runnable passes through here. It
			// sends CONNECTION_TIMEOUT and leaves isRequesting for that message to clear.
			super.dispatchMessage(msg);
			// Every dispatched message, a result or a failure, cancels the pending timeout. Only a
			// request with no reply within 30 s produces CONNECTION_TIMEOUT.
			removeCallbacks(timeout);
			switch (msg.what) {
			case REFRESH:
				// msg.obj is the List<Contact> built by the worker. The rows are appended, so a
				// fresh load depends on the list having been emptied first, either at creation or
				// in onRefresh.
				list.addAll((List<Contact>) msg.obj);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				// The footer shows the loading state only while totalCount is above the new start.
				if (totalCount <= start) {
					// 没有更多数据，隐藏加载提示
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				
				// An empty result shows the empty-state text while the list stays pullable.
				if(list.size() == 0){
					listView.setVisibility(View.VISIBLE);
					empty.setVisibility(View.VISIBLE);
				} else {
					empty.setVisibility(View.GONE);
				}

				break;
			case REFRESH_COMPLETE_FAIL:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case NO_CONNECTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case CONNECTION_TIMEOUT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// This check runs before the reset at the end of dispatch, so it still reflects
				// the request that timed out.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case EXCEPTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			}
			// Every message dispatch clears isRequesting, including CONNECTION_TIMEOUT. A
			// worker that finishes after that finds it false and drops its result.
			if (msg.getCallback() == null) {
				isRequesting = false;
			}
		}
	};

	/**
	 * The runnable runs on the main thread through myHandler. It does not stop the worker thread;
	 * the worker keeps running and is only kept from posting its reply.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = CONNECTION_TIMEOUT;
			myHandler.sendMessage(msg);
		}
	};

	private void getData() {
		if (NetworkUtils.isNetworkConnected(BrListActivity.this)) {
			// The flag is set before the thread starts, so scroll and refresh triggers are blocked
			// at once.
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			new Thread() {

				@Override
				public void run() {
					super.run();
					// This default reply reports that the server cannot be reached. It is sent
					// unchanged when the service returns null.
					Message msg = new Message();
					msg.what = REFRESH_COMPLETE_FAIL;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// The worker waits one second before calling the service. An interrupt
						// during the wait ends up in the catch block as EXCEPTION.
						Thread.sleep(1000);
						String result = null;

						// 查询当前病人
						if (type == TYPE_CURRENT) {
							result = HttpDoctorService.getBrList(userId);
						} else {
							result = HttpDoctorService.getHistoryBrList(userId);
						}

						if (result != null) {
							JSONObject obj = new JSONObject(result);

							// 请求成功
							if (obj.getInt("code") == 2) {
								JSONObject objRes = obj.getJSONObject("result");

								JSONArray resArray = objRes
										.getJSONArray("vipPatient");

								// getString and getInt throw on a missing field, which turns the
								// whole response into EXCEPTION. Rows parsed before the failure
								// are discarded.
								List<Contact> items = new ArrayList<Contact>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									Contact item = new Contact();
									item.setId(resObj.getString("patient_id"));
									item.setName(resObj.getString("name"));
									item.setImg(resObj.getString("imgurl"));
									item.setAge(resObj.getString("age"));
									item.setVipStart(resObj
											.getString("begin_date"));
									item.setVipEnd(resObj.getString("end_date"));
									item.setType(0);// 表示返回的都是病人
									item.setVipState(resObj.getInt("status"));
									items.add(item);
								}

								// 查询起始坐标
								start = end + 1;

								// 查询终止坐标
								end += ROW_COUNT;
								msg.obj = items;
								msg.what = REFRESH;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = EXCEPTION;
					}
					// 只有未超时情况下才发送结果
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// When offline, no timeout is posted and no thread is started. Dispatching
			// NO_CONNECTION clears isRequesting.
			myHandler.sendEmptyMessage(NO_CONNECTION);
		}
	}
}
