/*
 * Shows the current user's groups in a pull-to-refresh list and opens a chat for a tapped group.
 * getData checks the network, marks a request as running, arms a 30-second timeout on myHandler
 * and fetches the group list on a worker thread. That thread parses the JSON into Session objects
 * and posts one result code back. myHandler runs on the UI thread, where it cancels the timeout,
 * updates list, adapter, footer and toasts, and clears isRequesting. Refresh, load-more and the
 * worker thread all check that flag, so only one request counts at a time.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.Context;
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

import com.garrivik.adapter.MyGroupAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Session;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGroupActivity extends BaseNotifActivity implements
		View.OnClickListener {
	private static String TAG = MyGroupActivity.class.getSimpleName();
	private ClientController controller;// 服务调度类
	private String userId;// 当前用户id
	private boolean isResume = false;// 界面是否处于前台
	/**
	 * Compared with start to decide whether more rows remain; load-more runs only when it is
	 * greater than start.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 10;// 每页数量
	/**
	 * Inclusive row range of the next page, starting at 0..9. Each successful result moves it on
	 * by ROW_COUNT, so start becomes end + 1 = 10 and end becomes 9 + 10 = 19. Refresh resets it
	 * to 0..9.
	 */
	private int start = 0, end = ROW_COUNT - 1;
	/**
	 * True from getData until myHandler handles a result code; it blocks overlapping refresh and
	 * load-more, and the worker thread posts its result only while it is still true.
	 */
	private boolean isRequesting = false;

	private Button back_button;
	private PullToRefreshListview listView;
	private View loadMoreView;
	private ProgressBar foot_progress;
	private TextView foot_more, empty;
	private MyGroupAdapter adapter;
	private List<Session> list;
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			// Any result, including the 1001 sent by the timeout, cancels the pending timeout so
			// it cannot fire for a request already answered.
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:// 无网络连接
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				// The footer is made visible here so the retry text shows even when no network was
				// found.
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);

				showToast(getString(R.string.no_connection));
				break;
			case 1001:// 请求超时
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();

				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// isRequesting is still true when the timeout fires for a running request, so the
				// toast appears; the flag is cleared after the switch.
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			case 1002:// 请求异常
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);

				// msg.obj is the exception caught by the worker thread, and its message is
				// appended to the error text.
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:// 请求成功
				list.addAll((List<Session>) msg.obj);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());

				// No more rows when totalCount does not exceed the new start, for example
				// totalCount 0 and start 10; the footer is then cleared, otherwise it shows the
				// loading state.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				// A success that leaves the list empty swaps the list view for the empty-state
				// text.
				if (list.size() == 0) {
					listView.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}

				break;
			case 1004:// 服务器返回错误或无法连接
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The worker sets either the unreachable-server text or the server's desc, so the
				// toast is skipped only when obj is null.
				if(msg.obj!=null)
					showToast((String)msg.obj);
				break;
			}
			// Every result message ends the current request, which re-enables refresh and load-more and
			// makes a late thread result be ignored.
			if (msg.getCallback() == null)
				isRequesting = false;
		};
	};

	/**
	 * Posted 30 seconds after a request starts and turned into a 1001 message. Its own posted
	 * message has a callback, so dispatchMessage leaves isRequesting set until the 1001 that
	 * follows.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_group);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		// Falls back to an empty id when none is stored; the id is used for the server request and
		// the SessionDB lookup.
		userId = getSharedPreferences("config", Context.MODE_PRIVATE)
				.getString("userid", "");// 获取当前用户id号
		initViews();
		setListener();
		// setAdapter creates list before getData, whose success result appends to it.
		setAdapter();
		getData();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);

		// The footer serves as the load-more and retry indicator; it is disabled so a tap on it
		// does nothing.
		loadMoreView = getLayoutInflater()
				.inflate(R.layout.listview_footer, null);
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
		// Only the first press of back finishes the screen, not auto-repeated key events.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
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

	private void showToast(String text) {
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
					int index, long id) {
				// 下拉刷新头部占据第一个位置
				int position = index - 1;
				// position equals list.size() on the footer row, so this bound excludes both
				// header and footer taps.
				if (position >= 0 && position < list.size()) {
					// A stored session for this user, group id and type is preferred; otherwise
					// the list row is used with the current time stamped on it before the chat
					// opens.
					SessionDB sessionDB = new SessionDB(getApplicationContext());
					Session session = sessionDB.get(userId, list.get(position)
							.getSid(), list.get(position).getType());
					if (session == null) {
						session = list.get(position);
						session.setTime(System.currentTimeMillis());
					}
					controller.goChatActivity(MyGroupActivity.this, session);
				}

			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded so the pull-to-refresh list still gets its own scroll handling.
				listView.onScrollStateChanged(view, scrollState);
				if (!isRequesting) {
					if (totalCount > start) {
						boolean isEnd = false;
						try {
							// The footer's adapter position equals the last visible position only
							// when the footer is on screen at the bottom; a failed lookup counts
							// as not at the end.
							if (view.getPositionForView(loadMoreView) == view
									.getLastVisiblePosition())
								isEnd = true;
						} catch (Exception e) {
							isEnd = false;
							e.printStackTrace();
						}
						if (isEnd) {
							foot_more.setText(R.string.loading);
							foot_progress.setVisibility(View.VISIBLE);
							getData();
						}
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
				// A refresh during a running request is ignored.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
						// The list is cleared only when online; offline, the old rows stay and the
						// 1000 message shows the retry footer.
						list.clear();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						myHandler.sendEmptyMessage(1000);
					}
				}
			}

		});
		listView.setItemsCanFocus(true);
	}

	private void setAdapter() {
		list = new ArrayList<Session>();
		adapter = new MyGroupAdapter(this, list);
		listView.setAdapter(adapter);
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// The timeout is armed before the thread starts, so a hung request still ends after 30
			// seconds.
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread() {
				public void run() {
					super.run();
					// msg defaults to 1004 with the unreachable-server text, which is what gets
					// sent when getGroupList returns null.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpMessageService.getGroupList(userId);
						if(result!=null){
							JSONObject obj = new JSONObject(result);
							// Only code 2 counts as success; any other code sends the server's
							// desc under 1004.
							if(obj.getInt("code")==2){
								obj = obj.getJSONObject("result");
								final JSONArray resArray = obj
										.getJSONArray("groupList");
								List<Session> groups = new ArrayList<Session>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									Session session = new Session();
									session.setUid(userId);
									session.setSid(resObj.getString("group_id"));
									session.setName(resObj.getString("group_name"));
									session.setImg(resObj.getString("img_url"));
									session.setType(resObj.getInt("group_type"));
									groups.add(session);
								}
	
								// 设置分页
								start = end + 1;
								end = end + ROW_COUNT;
								msg.obj = groups;
								msg.what = 1003;
							}else{
								msg.obj=obj.getString("desc");
							}
						}
					} catch (Exception e) {
						// JSON errors and network exceptions alike become 1002 carrying the
						// exception.
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting)
						myHandler.sendMessage(msg);
				};
			}.start();
		} else {
			// Without a network no flag or timeout is set; the 1000 message only updates the
			// footer and shows a toast.
			myHandler.sendEmptyMessage(1000);
		}
	}

}
