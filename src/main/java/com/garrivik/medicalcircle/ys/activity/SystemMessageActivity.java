/*
 * Shows the current user's system messages, the ones stored under session id "0" in MessageDB, as
 * a pull-to-refresh list. It pages through local rows and fetches more from the server when the
 * local store runs short. Page loads and onActivityResult reread the list from the database.
 * loadingNetworkData runs the HTTP call on a worker thread, stores the rows and reports to
 * myHandler, which updates the adapter, footer and counters on the UI thread. A 20 s timeout
 * runnable and the isRequesting flag keep one request in flight and drop late results.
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

import com.garrivik.adapter.SystemMessageAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统消息界面
 * 
 */
public class SystemMessageActivity extends BaseNotifActivity implements
		View.OnClickListener {

	/** 获取日志标记 */
	private static String TAG = SystemMessageActivity.class.getSimpleName();

	/** 页数 */
	private static int MsgPagerNum = 0;

	/** 每页显示10条 */
	private static int MsgPagerSize = 10;

	/** 是否在前台显示 */
	private boolean isResume = false;

	/** 返回按钮 */
	private Button back_button;

	/** 下拉刷新控件 */
	private PullToRefreshListview listView;

	/** listview底部"更多"部分 */
	private View loadMoreView;

	/** 底部更多 */
	private TextView foot_more;

	/** 底部进度条 */
	private ProgressBar foot_progress;

	/** 数据集 */
	private List<MsgItem> list = new ArrayList<MsgItem>();

	/** 适配器 */
	private SystemMessageAdapter adapter;

	/** 控制器 */
	private ClientController controller;

	/** 是否在请求中 */
	private boolean isRequesting = false;

	/** 是否加载全部 */
	private boolean isLoadingFinish = false;

	/** 用户id */
	private String userId;

	private TextView empty;

	private final static int MSG_LOAD_MORE_SUCCESS = 1;

	/** 本地消息总数 */
	private int totalCount = 0;

	/**
	 * Created in setAdapter, which must run before any load, because every page read and every
	 * network insert uses it.
	 */
	private MessageDB mMsgDB;

	private Session session;

	/**
	 * Index into list of the last tapped type-16 row; onActivityResult updates that row for
	 * request code 23, so it only means something after such a tap.
	 */
	private int pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message);
		CommonApp.getInstance().addActivity(SystemMessageActivity.this);
		session = (Session) getIntent().getSerializableExtra("session");
		controller = ClientController.getController(getApplicationContext());
		userId = getSharedPreferences("config", 0).getString("userid", "");
		// Views must exist before listeners are attached, and setAdapter must set mMsgDB and
		// totalCount before loadingFristPage reads them.
		initViews();
		setListener();
		setAdapter();
		loadingFristPage();
	}

	/**
	 * totalCount starts as the number of local system messages and grows by each stored batch in
	 * the 1003 handler; loadingNextPage compares it with the rows one more page would need.
	 */
	private void setAdapter() {
		mMsgDB = new MessageDB(this);
		totalCount = mMsgDB.getTotal(userId, "0");
		adapter = new SystemMessageAdapter(this, list);
		listView.setAdapter(adapter);
	}

	/**
	 * Replaces list with a new list read for the current page number and page size, then reverses
	 * it; callers then hand the new list to the adapter through setList in the handler.
	 */
	private void loadingLocationData() {
		list = mMsgDB.get(userId, "0", MsgPagerNum, MsgPagerSize);
		Collections.reverse(list);
	}

	/**
	 * Resets paging to page 1 and re-enables scroll loading. A first page with fewer than
	 * MsgPagerSize local rows, e.g. 7, triggers a server fetch; otherwise a 1003 message just
	 * redraws.
	 */
	private void loadingFristPage() {
		// 加载最近MsgPagerSize条数据
		MsgPagerNum = 1;
		isLoadingFinish = false;
		loadingLocationData();
		if (list.size() < MsgPagerSize)
			loadingNetworkData();
		else
			myHandler.obtainMessage(1003).sendToTarget();
	}

	/**
	 * With totalCount 25 and MsgPagerNum 2, 25 < 3 * 10, so the server is asked; with totalCount
	 * 30 the page advances to 3 and is read locally.
	 */
	public void loadingNextPage() {
		// 加载更早的MsgPagerSize条数据
		if (totalCount < ((MsgPagerNum + 1) * MsgPagerSize)) {
			loadingNetworkData();
		} else {
			MsgPagerNum++;
			loadingLocationData();
			myHandler.obtainMessage(1003).sendToTarget();
		}
	}

	/**
	 * obtainMessage leaves arg2 at 0, so the handler only redraws and leaves the counters alone.
	 */
	public void loadingCurrentPage() {
		loadingLocationData();
		myHandler.obtainMessage(1003).sendToTarget();
	}

	/** 初始化控件 */
	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		// The footer is the load-more indicator; the scroll listener starts the next page when it
		// becomes the last visible item.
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
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event acts: the session is marked read and saved before finishing,
		// and the event still goes to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			SessionDB db = new SessionDB(this);
			session.setUnread(0);
			db.save(session);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			SessionDB db = new SessionDB(this);
			session.setUnread(0);
			db.save(session);
			finish();
			break;
		default:
			break;
		}
	}

	/** 显示提示 */
	private void showToast(String text) {
		// Toasts are dropped while the activity is paused, since onResume and onPause toggle
		// isResume.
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
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// 减去下拉刷新头部
				int position = index - 1;
				// index counts the pull-to-refresh header as 0, so index - 1 is the row in list;
				// taps on the header or footer fall outside the range and are ignored.
				if (position >= 0 && position < list.size()) {
					MsgItem data = list.get(position);
					// Rows are routed by message type; types 14 and 16 use the extra field as the
					// contact id, and any other type opens the message text.
					if (data.getType() == 6) {
						controller.goFriendRequsetActivity(
								SystemMessageActivity.this, data);
					} else if (data.getType() == 11) {
						controller.goInviteDoctorActivity(
								SystemMessageActivity.this, data);
					} else if (data.getType() == 14) {
						Contact c = new Contact();
						c.setId(data.getExtra());
						controller.goUserDetailActivity(
								SystemMessageActivity.this, c);
					} else if (data.getType() == 16) {
						// pos is kept so onActivityResult can mark this row; state 4 opens the
						// review variant of the user detail screen.
						pos = position;
						Contact c = new Contact();
						c.setId(data.getExtra());
						if (data.getState() == 4)
							controller.goUserDetailActivityForReview(
									SystemMessageActivity.this, c);
						else
							controller.goUserDetailActivity(
									SystemMessageActivity.this, c);
					} else {
						controller.goTextContentActivity(
								SystemMessageActivity.this, data.getMsg());
					}
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);

				// No page starts while a request runs or after a short batch marked the end.
				if (isRequesting || isLoadingFinish) {
					return;
				}
				boolean isScrollEnd = false;
				try {
					// The footer being the last visible position means the list is at its bottom;
					// an exception here counts as not at the end.
					if (view.getPositionForView(loadMoreView) == view
							.getLastVisiblePosition()) {
						isScrollEnd = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					isScrollEnd = false;
				}

				if (isScrollEnd) {
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(View.VISIBLE);
					loadingNextPage();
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
				if (!isRequesting) {
					loadingFristPage();
				}
			}
		});

		listView.setItemsCanFocus(true);
	}

	private void loadingNetworkData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// After 20 s the timeout produces a 1001 unless a result message reaches the handler
			// first, because the handler removes it for every result.
			myHandler.postDelayed(timeout, 20000L);

			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// Stays 1004 with the cannot-connect text when the server returns null.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// After a 1 s wait, asks for up to MsgPagerSize messages, keyed by the
						// oldest locally stored system message time.
						Thread.sleep(1000);
						String result = HttpMessageService.getSystemMessage(
								userId, TimeUtils.fromMilliseconds(mMsgDB
										.getOldestMessageTime(userId, "0")),
								String.valueOf(MsgPagerSize));
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Only code 2 stores rows and sets arg2 = 1; any other code still ends
							// as 1003 with arg2 0, which just redraws.
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONArray("result");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									resObj.getInt("tType");
									int type = resObj.getInt("type");
									String content = resObj
											.getString("content");
									String ttime = resObj.getString("ttime");
									String from_id = resObj.getString("from_id");
									String from_name = resObj
											.getString("from_name");
									String from_img = JsonUtils.getJSONString(
											resObj, "from_img");
									JsonUtils.getJSONString(resObj, "to_id");
									JsonUtils.getJSONString(resObj, "to_name");
									JsonUtils.getJSONString(resObj, "to_img");
									String extra = JsonUtils.getJSONString(
											resObj, "extra");

									// Each row is stored as an incoming message of session "0"
									// with state 9, a locally generated id and the server time in
									// milliseconds.
									MsgItem item = new MsgItem();
									item.setUid(userId);
									item.setSid("0");
									item.setTime(TimeUtils.toMilliseconds(ttime));
									item.setIncome(true);
									item.setMid(ChatUtils.getMessageId());
									item.setState(9);
									item.setSender(from_id);
									item.setName(from_name);
									item.setImg(from_img);
									item.setType(type);
									item.setMsg(content);
									item.setExtra(extra);

									// Only the first appendix entry is kept; a missing appendix
									// key throws, giving 1002 after earlier rows of the batch were
									// already inserted.
									JSONArray appendixs = resObj
											.getJSONArray("appendix");
									if (appendixs != null
											&& appendixs.length() > 0) {
										JSONObject file = appendixs
												.getJSONObject(0);
										item.setFileUrl(file
												.getString("file_url"));
										item.setFileName(file
												.getString("file_name"));
										item.setFileSize(file
												.getLong("file_size"));
									}
									mMsgDB.insert(item);
								}
								// The handler applies the batch size to the counters and
								// reloads the list on the UI thread.
								msg.arg1 = resArray.length();
								msg.arg2 = 1;
							}
							msg.what = 1003;
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout has already cleared isRequesting, the late result is dropped
					// unless it carries newly stored rows.
					if (isRequesting || msg.arg2 == 1)
						myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 23 with RESULT_OK sets the row at pos to state 5 and saves it; in every case the
		// current page is reread and redrawn.
		if (requestCode == 23 && resultCode == RESULT_OK) {
			list.get(pos).setState(5);
			mMsgDB.update(list.get(pos));
		}
		loadingLocationData();
		adapter.setList(list);
		adapter.notifyDataSetChanged();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 响应界面操作Handler */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// super.dispatchMessage runs posted runnables such as timeout; those return here
			// without clearing isRequesting, so their 1001 still sees it set and shows the toast.
			super.dispatchMessage(msg);
			if (msg.getCallback() != null)
				return;
			// Every message other than a posted runnable cancels the pending timeout, and
			// isRequesting is cleared at the end for every case.
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case 1003:
				if (msg.arg2 == 1) {
					// A stored batch grows totalCount and advances the page so the reread includes
					// it; a batch shorter than a page, e.g. 4 of 10, marks loading finished.
					totalCount += msg.arg1;
					if (msg.arg1 < MsgPagerSize) {
						isLoadingFinish = true;
					}
					MsgPagerNum++;
					loadingLocationData();
				}
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				// An empty list swaps in the empty view and skips the footer update.
				if (list.size() == 0) {
					empty.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					break;
				}
				if (isLoadingFinish) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				break;
			case 1002:
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1001:
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			case 1004:
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			default:
				break;
			}
			isRequesting = false;
		}

	};

	/** 请求等待超时 */
	private final Runnable timeout = new Runnable() {
		// Runs through myHandler after 20 s and only turns the timeout into a 1001 message, so the
		// handler's shared cleanup applies.
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
}
