/*
 * Shows a paged list of performance records for the user whose id arrives in the launching intent,
 * fetching ten records per page through HttpDoctorService. getData runs a worker thread that
 * parses one page into Performance objects and posts the outcome to myHandler, tagged with a
 * request token. myHandler applies that outcome to list, the start/end paging counters and the
 * list footer, and ignores replies whose token is out of date. A 30-second timeout Runnable clears
 * isRequesting, so a reply that arrives after the timeout is never sent. Pull-to-refresh resets
 * paging, and bringing the footer into view loads the next page while totalCount exceeds start.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.garrivik.adapter.PerformanceAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Attachment;
import com.garrivik.bean.Performance;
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

public class MyPerformanceActivity extends BaseNotifActivity implements
		View.OnClickListener {
	private static String TAG = "MyMedicalRecordsActivity";

	private String id;
	private ClientController controller;
	private Button back_button, add_button;
	private View time_line;
	private PullToRefreshListview listView;
	private View loadMoreView;
	private TextView foot_more;
	// 滚动条
	private ProgressBar foot_progress;
	// 空
	private View empty;
	private PerformanceAdapter adapter;
	private String userId;
	private boolean isResume = false;
	/**
	 * Total reported by the server in the last successful reply; it stays 0 until the first page
	 * arrives, so scrolling cannot ask for more before then.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	/**
	 * Zero-based indices of the first and last record of the next page to fetch; start / ROW_COUNT
	 * + 1 gives the page number, so start 0 asks for page 1 and start 10 for page 2.
	 */
	private int start = 0, end = ROW_COUNT - 1;
	private List<Performance> list = new ArrayList<Performance>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_performance);
		CommonApp.getInstance().addActivity(this);
		id = getIntent().getStringExtra("id");
		controller = ClientController.getController(getApplicationContext());
		SharedPreferences sp = this.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Falls back to an empty string when no user id is stored, which never equals a real id
		// and so hides the add button.
		userId = sp.getString("userid", "");// 用户id
		initViews();
		setListener();
		setAdapter();
		getData();
	}

	private void initViews() {
		add_button = (Button) this.findViewById(R.id.add_button);
		back_button = (Button) this.findViewById(R.id.back_button);
		time_line = this.findViewById(R.id.time_line);
		listView = (PullToRefreshListview) this.findViewById(R.id.listView);
		// 底部加载更多
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		// 空
		empty = this.findViewById(R.id.empty);
		// Adding records is offered only when the list belongs to the signed-in user.
		if (!userId.equals(id))
			add_button.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press of a repeat finishes the activity, and the event is still
		// handed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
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
		case R.id.add_button:// 添加绩效考核
			controller.goAddPerformanceActivity(this, userId);
			break;
		}
	}

	/** 显示提示 */
	private void showToast(String text) {
		// Toasts are dropped while the activity is paused, so replies that land in the background
		// stay silent.
		if (isResume)
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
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

	@Override
	protected void onDestroy() {
		// Raising the token makes any reply still in flight stale, and clearing the handler drops
		// both the pending timeout and queued results before teardown.
		requestToken++;
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/** 添加监听 */
	private void setListener() {
		add_button.setOnClickListener(this);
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
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The adapter position runs one ahead of the data index, so position 1 opens
				// list.get(0); positions outside the data, such as the footer, are ignored.
				int position = arg2 - 1;
				if (position >= 0 && position < list.size()) {
					controller.goPerformanceDetailActivity(
							MyPerformanceActivity.this, list.get(position));
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// More pages are fetched only when no request is running and records remain, e.g.
				// total 25 with start 20.
				if (!isRequesting && totalCount > start) {
					boolean b = false;
					try {
						// Any failure while locating the footer counts as the footer not being
						// visible.
						b = view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (b) {
						empty.setVisibility(View.GONE);
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getData();
					}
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
				// A refresh requested while a load is running is ignored rather than queued.
				if (!isRequesting) {
					empty.setVisibility(View.GONE);
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils
							.isNetworkConnected(getApplicationContext())) {
						// Clears the data and rewinds paging so that the next reply rebuilds the
						// list from page 1.
						list.clear();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {// 网络未打开
						myHandler.sendEmptyMessage(1000);
					}
				}
			}

		});
		listView.setItemsCanFocus(true);
	}

	private void setAdapter() {
		adapter = new PerformanceAdapter(this, list);
		listView.setAdapter(adapter);
	}

	private boolean isRequesting = false;
	private int requestToken = 0;

	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// Each request gets a new token, which the handler compares with requestToken to
			// reject late replies from older requests.
			final int token = ++requestToken;
			// If no result cancels it first, the timeout fires 30 seconds after the request
			// starts.
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.arg2 = token;
					List<Performance> page = new ArrayList<Performance>();
					// Starts out as a failure reply (1004 with a generic message); it becomes 1003
					// only when the whole page parses.
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						// Reads start when the thread runs, after the one-second pause, so the
						// page number follows whatever start holds at that moment.
						String response = HttpDoctorService.findPerformance(
								id, String.valueOf(start / ROW_COUNT + 1),
								String.valueOf(ROW_COUNT));
						if (response != null) {
							JSONObject object = new JSONObject(response);
							// Any code other than 2 keeps what at 1004 and shows the server's desc
							// text.
							if (object.getInt("code") == 2) {// 返回结果正确
								msg.arg1 = object.getJSONObject("result")
										.getInt("total");
								JSONArray resArray = object.getJSONObject(
										"result").getJSONArray("perList");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									Performance data = new Performance();
									data.setId(resObj.getString("id"));// id
									data.setUserId(resObj
											.getString("user_id"));// 用户id
									data.setUserName(resObj
											.getString("user_name"));// 用户姓名
									data.setUserImg(resObj
											.getString("user_img"));// 用户头像

									data.setWriterId(resObj
											.getString("writer_id"));// 填写人id
									data.setWriterName(resObj
											.getString("writer_name"));// 填写人姓名
									data.setWriterImg(resObj
											.getString("writer_img"));// 填写人头像
									data.setTime(resObj
											.getString("d_time"));// 时间
									data.setContent(resObj
											.getString("content"));// 描述

									JSONArray filesArray = resObj.getJSONObject(
											"perfile").getJSONArray("files");
									for (int j = 0; j < filesArray.length(); j++) {
										JSONObject fileObj = filesArray
												.getJSONObject(j);
										int type = fileObj.getInt("type");
										// 类型0为图片，其余为附件
										if (type == 0) {
											data.getImgs().add(
													fileObj.getString("url"));
										} else {
											Attachment attachment = new Attachment();
											attachment.setType(type);
											attachment.setUrl(fileObj
													.getString("url"));
											attachment.setName(fileObj
													.getString("file_name"));
											attachment.setSize(fileObj
													.getLong("size"));
											data.getAttachments().add(
													attachment);
										}
									}
									page.add(data);
								}
								msg.obj = page;
								msg.what = 1003;
							} else {
								msg.obj = object.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A parse or network exception becomes a 1002 message that carries the
						// exception itself.
						msg.obj = e;
						msg.what = 1002;
					}
					// After the timeout has cleared isRequesting, the parsed reply is discarded
					// instead of sent.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	// 超时线程
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	// 消息处理
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// For the delayed post this runs the timeout Runnable, which in turn sends a separate
			// 1001 message.
			super.dispatchMessage(msg);
			// Only results from the worker thread carry a token, so messages 1000 and 1001 and the
			// Runnable's own delivery are never filtered here.
			if (msg.what >= 1002 && msg.what <= 1004 && msg.arg2 != requestToken)
				return;
			// Any handled message cancels a still-pending timeout.
			myHandler.removeCallbacks(timeout);
			switch (msg.what) {
			case 1003:// 请求成功
				totalCount = msg.arg1;
				list.addAll((List<Performance>) msg.obj);
				// Moves the paging window forward one page, e.g. start 0 and end 9 become start 10
				// and end 19.
				start = end + 1;
				end += ROW_COUNT;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				// With a total of 15, the first page leaves start at 10 and keeps the spinner; the
				// second makes start 20 and clears it.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				if (list.size() == 0) {
					time_line.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				} else {
					time_line.setVisibility(View.VISIBLE);
					empty.setVisibility(View.GONE);
				}
				break;
			case 1004:// 请求出错
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// 弹出异常
				if (msg.obj != null)
					showToast((String) msg.obj);
				break;
			case 1002:// 请求异常
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1001:// 超时
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The timeout arrives while isRequesting is still true, so the toast appears
				// unless a result has already been handled.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1000:// 网络未打开
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			}
			// The Runnable's own delivery has a callback and leaves the flag set, so the 1001
			// message that follows can still see an active request.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A successful return for request code 8 or 17 reloads the list from page 1 through a
		// pull-to-refresh.
		case 8:
			if (resultCode == RESULT_OK) {
				listView.clickRefresh();
			}
			break;
		case 17:
			if (resultCode == RESULT_OK) {
				listView.clickRefresh();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
