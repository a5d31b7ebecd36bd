/*
 * Shows a list of store goods fetched from a server, with pull-to-refresh and a footer that starts
 * another load when scrolled into view. getData runs the request on a worker thread, turns the
 * JSON into Goods and posts one message to myHandler; a 30-second timeout runnable posts code 1001
 * if no message arrives first. The isRequesting flag is shared by the UI and worker threads: it
 * blocks overlapping requests, and once the handler clears it a late worker result is not
 * delivered. The handler updates the list, the footer text and the refresh header for each
 * outcome.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.StoreAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Goods;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpConsultService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.PullToRefreshListview.OnRefreshListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthStoreActivity extends BaseNotifActivity implements
		OnClickListener {
	private static String TAG = HealthStoreActivity.class.getSimpleName();
	private boolean isResume = false;
	private Button back_button;
	private ClientController controller;
	private PullToRefreshListview listView;
	private TextView empty;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private List<Goods> list;
	private StoreAdapter adapter;
	private View loadMoreView;
	private String userId;
	/**
	 * totalCount is compared against start to decide whether more rows remain; while totalCount <=
	 * start, scrolling to the footer does not load more.
	 */
	private int totalCount = 0;
	/**
	 * start and end form an inclusive window of ROW_COUNT rows, so the first page is 0..999.
	 */
	private final int ROW_COUNT = 1000;
	private int start = 0, end = ROW_COUNT - 1;
	/**
	 * Set just before a request is started and cleared at the end of every handled message,
	 * including the default case.
	 */
	private boolean isRequesting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_store);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		SharedPreferences sp = this.getSharedPreferences("config",
				MODE_PRIVATE);
		userId = sp.getString("userid", "");
		// initViews must run before setListener, which attaches listeners to those views, and
		// setAdapter must run before getData because the handler fills list and notifies adapter.
		initViews();
		setListener();
		setAdapter();
		getData();

	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);

		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		// The footer is only a status line (loading, retry or blank), so it is kept from reacting
		// to taps.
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
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first press finishes the activity; the event still goes to super, whatever
			// the repeat count.
			if (event.getRepeatCount() == 0) {
				finish();
			}
			break;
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
		// A toast is shown only between onResume and onPause, so results that arrive while the
		// screen is hidden are silent.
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
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				return false;
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				// position 0 is the pull-to-refresh header
				int index = position - 1;
				// The bounds check also drops the footer: with 3 goods its position is 4, giving
				// index 3, which is not below list.size().
				if ((index >= 0) && (index < list.size())) {
					String url = list.get(index).getUrl();
					// Goods without a link open a fixed store address in an outside viewer instead
					// of the in-app WebviewActivity.
					if (TextUtils.isEmpty(url)) {
						goWebView("http://m.store.example");
					} else {
						WebviewActivity.jump(HealthStoreActivity.this, list
								.get(index).getName(), url);
					}
				}
			}
		});
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The pull-to-refresh widget needs every scroll event to track its header, so they
				// are forwarded before any load-more check.
				listView.onScrollStateChanged(view, scrollState);
				if (!isRequesting) {
					if (totalCount > start) {
						boolean scrollEnd = false;

						try {
							// More rows are fetched only when the footer is the last visible row,
							// i.e. the user has scrolled to the bottom; a failed position lookup
							// just leaves scrollEnd false.
							if (view.getPositionForView(loadMoreView) == view
									.getLastVisiblePosition())
								scrollEnd = true;
						} catch (Exception localException) {
							localException.printStackTrace();
						}
						if (scrollEnd) {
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
		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
						// A refresh empties the list and resets the window to 0..ROW_COUNT-1
						// before fetching; without a connection the list is kept and the failure
						// path runs.
						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						myHandler.sendEmptyMessage(REFRESH_FAIL);
					}
				}
			}
		});
		listView.setItemsCanFocus(true);
	}

	private final static int REFRESH_SUC = 1003;
	private final static int REFRESH_FAIL = 1000;

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Posted runnables, such as timeout itself, also pass through here; they are skipped
			// so only what-coded messages change the UI and clear isRequesting.
			if (msg.getCallback() != null) {
				return;
			}
			// Any real result cancels the pending timeout, so a reply that came in time is not
			// followed by a timeout toast.
			removeCallbacks(timeout);
			switch (msg.what) {
			case REFRESH_FAIL:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case REFRESH_SUC:
				// After a success the window moves by one page: start 0, end 999 becomes start
				// 1000, end 1999.
				list.addAll((List<Goods>) msg.obj);
				start = end + 1;
				end += ROW_COUNT;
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

				// The empty notice replaces the list only when a successful reply left no goods at
				// all.
				if (list.size() == 0) {
					listView.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The timeout toast appears only if the request was still open; a reply that
				// cleared isRequesting first means the timeout is silent.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// Code 1002 carries the worker's exception, whose message is added to the toast.
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// Code 1004 carries either the default cannot-connect text or the server's desc
				// field.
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
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private void setAdapter() {
		list = new ArrayList<Goods>();
		adapter = new StoreAdapter(this, list);
		listView.setAdapter(adapter);
	}

	private void goWebView(String url) {
		try {
			Intent it = new Intent();

			it.setAction("android.intent.action.VIEW");

			Uri content_url = Uri.parse(url);
			it.setData(content_url);

			startActivity(it);

		} catch (Exception ex) {
			// Starting the view intent can fail, for example when nothing can handle it; the error
			// message is shown through the base class's toast.
			toast(ex.getMessage());
		}
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// The timeout is scheduled before the thread starts, so it is pending by the time any
			// result can be posted.
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// The message starts as a cannot-connect failure and stays that way when
					// getShopGoods returns null.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpConsultService.getShopGoods();
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Only code 2 counts as success; any other code sends the server's
							// desc text as a 1004 failure.
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONObject(
										"result").getJSONArray("getShopGoods");
								List<Goods> items = new ArrayList<Goods>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									Goods data = new Goods();
									// A missing name, imgurl, price or link key throws, so the
									// whole reply becomes a 1002 exception message and no goods
									// are added.
									data.setName(resObj.getString("name"));
									data.setImg(resObj.getString("imgurl"));
									data.setPrice(resObj.getString("price"));
									data.setUrl(resObj.getString("link"));
									items.add(data);
								}
								msg.obj = items;
								msg.what = REFRESH_SUC;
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
					if(isRequesting){						
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(REFRESH_FAIL);
		}
	}

}
