/*
 * Lists the comments for the target given in the "id" extra, with pull-to-refresh and a footer
 * that doubles as load-more and retry status. getData fetches on a background thread after a
 * one-second pause, keeps only entries whose comment_state is 1, advances the start/end paging
 * window and posts the result to myHandler. The handler, on the main thread, cancels the 30-second
 * timeout, appends rows or shows an error and a toast, ends the refresh animation and clears
 * isRequesting. The scroll, refresh and worker paths all check isRequesting, so one request runs
 * at a time and replies after a handled timeout are dropped.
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

import com.garrivik.adapter.UserCommentAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Comment;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCommentActivity extends BaseNotifActivity implements
		View.OnClickListener {

	private static String TAG = UserCommentActivity.class.getSimpleName();

	private Button back_button;

	private UserCommentAdapter adapter;
	private PullToRefreshListview listView;

	private List<Comment> list;
	private ClientController controller;

	private TextView foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;

	/**
	 * True only between onResume and onPause; showToast stays silent otherwise, so no toast
	 * appears while the screen is in the background.
	 */
	private boolean isResume = false;
	private String target;
	private TextView empty;

	/**
	 * Compared against start to decide whether more pages exist; load-more and the footer spinner
	 * run only while totalCount is greater than start.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 10;// 每页显示的记录数
	// 定义每个分页的开始记录需翻页后在设置
	private int start = 0;// 起始位置
	/**
	 * Inclusive window of ROW_COUNT rows, so the first page is start 0 to end 9.
	 */
	private int end = start + ROW_COUNT - 1;// 结束位置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_comment);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		target = getIntent().getStringExtra("id");
		initViews();
		setListener();
		// setAdapter creates list and adapter, which the handler uses, so it must run before
		// getData can post any result.
		setAdapter();
		getData();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		// The footer is made non-clickable and disabled; loading more is driven by scrolling
		// instead.
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView); // 设置列表底部视图
		empty = (TextView) findViewById(R.id.empty);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions are shifted down by one to index list; after the shift, position 0 and
				// the footer row fall outside 0..size-1 and are ignored.
				position = position - 1;
				if (position >= 0 && position < list.size()) {
					Comment comment = list.get(position);
					Contact contact = new Contact();
					contact.setId(comment.getUid());
					controller.goUserDetailActivity(
							UserCommentActivity.this, contact);
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded first so the pull-to-refresh widget keeps tracking scroll state even
				// when no load is started.
				listView.onScrollStateChanged(view, scrollState);
				// No load while a request is in flight or while totalCount does not exceed start.
				if (isRequesting || totalCount <= start) {
					return;
				}
				boolean b = false;
				try {
					// More is fetched only when the footer is the last visible row; if the lookup
					// throws, b stays false and nothing loads.
					b = (view.getPositionForView(loadMoreView) == view
							.getLastVisiblePosition());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (b) {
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
			public void onRefresh() {
				// A pull during a running request is ignored and leaves the list as it is.
				if (isRequesting) {
					return;
				}
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					// Clearing rows and resetting the window to 0..9 before getData makes the next
					// reply the first page again; offline keeps the current rows and reports 1000.
					list.clear();
					adapter.notifyDataSetChanged();
					start = 0;
					end = start + ROW_COUNT - 1;
					getData();
				} else {
					myHandler.sendEmptyMessage(1000);
				}
			}
		});
		listView.setItemsCanFocus(true);
	}

    /**
     * 初始化listView，设置adapter
     */
	private void setAdapter() {
		list = new ArrayList<Comment>();
		adapter = new UserCommentAdapter(this, list);
		listView.setAdapter(adapter);
	}

	/**
	 * Set when a fetch starts and cleared by the handler after any message; it guards scrolling,
	 * refresh and the worker's post.
	 */
	private boolean isRequesting = false;

	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// The one-second pause delays every fetch, the first page included, before
						// the request is sent.
						Thread.sleep(1000);
						String json = HttpPatientService.getCommentById2(target);
						if (json != null) {
							JSONObject map = new JSONObject(json);
							int code = map.getInt("code");
							// Code 2 is success; any other code sends the server's desc text as a
							// 1004 message, shown as a toast.
							if (code == 2) {
								JSONArray array = map.getJSONObject("result")
										.getJSONArray("result");
								List<Comment> fetched = new ArrayList<Comment>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									Comment data = new Comment();
									data.setName(obj.getString("name"));
									data.setImg(obj.getString("imgurl"));
									data.setComment(obj.getString("content"));
									data.setUid(obj.getString("user_id"));
									// Entries whose comment_state is not 1 are parsed but left
									// out, so a page may add fewer rows than the array holds.
									if(obj.getInt("comment_state")==1){
										fetched.add(data);
									}
								}
								// 记录开始和结束位置分页须用
								start = end + 1;
								end += ROW_COUNT;
								msg.obj = fetched;
								msg.what = 1003;
							} else {
								msg.obj = map.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Checked on the worker thread, so a reply after a handled timeout is never
					// posted.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	private final Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			// super is called first, then every message cancels the timeout, and isRequesting is
			// cleared after the switch whatever the code.
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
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
				// isRequesting is still true here when the timer fired during a fetch, because it
				// is cleared only after this switch.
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
				// 1003 carries the filtered page: rows are appended, the refresh header gets an
				// updated-at time, and the footer shows loading only while totalCount exceeds
				// start.
				list.addAll((List<Comment>) msg.obj);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				// An empty list after a page swaps the list for the empty view; nothing here
				// switches it back.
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

	/**
	 * Armed 30 s after each fetch starts; when it fires first, its 1001 message clears
	 * isRequesting and the worker's late reply is not posted.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
}
