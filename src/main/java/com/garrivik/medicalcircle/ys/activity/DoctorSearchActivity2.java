/*
 * Shows a pull-to-refresh list of doctors fetched from the search service, with a footer row for
 * loading more. A pull refresh resets the list and the paging window and calls getData, which
 * fetches on a worker thread and posts one message to myHandler. myHandler appends the rows or
 * reports the error, resets the header and footer, and clears isRequesting. Scrolling the footer
 * into view calls getData again while totalCount is greater than start, and tapping a row opens
 * that contact's detail screen through ClientController.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.DoctorAdapter2;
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

public class DoctorSearchActivity2 extends Activity implements View.OnClickListener {
	private final static int SHOW_NO_CONNECTION = 1000;
	private final static int SHOW_TIMEOUT = 1001;
	private final static int SHOW_EXCEPTION = 1002;
	private final static int SHOW_REFRESH = 1003;
	private final static int SHOW_ALERT = 1004;
	private ImageView img_ks, img_zc;
	private PullToRefreshListview listView;
	private DoctorAdapter2 adapter;
	private List<Contact> list;
	private Button back_button, search_button;
	private RelativeLayout rev_lay_ks, rev_lay_zc;
	private TextView empty;
	/**
	 * Stops fetches from overlapping: refresh and load-more do nothing while it is set, and the
	 * worker posts its result only if it is still set.
	 */
	private boolean isRequesting = false;
	/**
	 * Load-more runs only while this is greater than start.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	/**
	 * start and end bound a window of ROW_COUNT rows: 0 to 9 at first, 10 to 19 after one
	 * successful fetch, and back to 0 to 9 on refresh.
	 */
	private int start = 0;
	private int end = ROW_COUNT - 1;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private ClientController controller;
	/**
	 * Tracks whether the screen is in the foreground; showToast uses it to stay quiet while the
	 * activity is paused.
	 */
	private boolean isResume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_search2);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(this
				.getApplicationContext());
		initViews();
		setListener();
		setAdapter();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		search_button = (Button) findViewById(R.id.search_button);
		rev_lay_ks = (RelativeLayout) findViewById(R.id.rev_lay_ks);
		rev_lay_zc = (RelativeLayout) findViewById(R.id.rev_lay_zc);
		img_ks = (ImageView) findViewById(R.id.img_ks);
		img_zc = (ImageView) findViewById(R.id.img_zc);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		empty = (TextView) findViewById(R.id.empty);
		// Added here, before setAdapter runs in onCreate, because ListView before API 19 accepts
		// footers only before an adapter is set.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		search_button.setOnClickListener(this);
		rev_lay_ks.setOnClickListener(this);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The pull-to-refresh header takes the first row
				position = position - 1;
				// The range check also skips the footer row: with three contacts the footer
				// arrives as 4, becomes 3, and equals list.size().
				if (position >= 0 && position < list.size()) {
					Contact contact = list.get(position);
					controller.goUserDetailActivity(DoctorSearchActivity2.this,
							contact);
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded so that the pull-to-refresh header keeps tracking the scroll state.
				listView.onScrollStateChanged(view, scrollState);
				if (isRequesting) {
					return;
				}
				// Loads more only when rows remain past the current window and the footer is the
				// last visible row.
				if (totalCount > start) {
					boolean isEnd = false;
					// If getPositionForView throws, the footer is treated as not being at the end.
					try {
						isEnd = (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition());
					} catch (Exception e) {
						e.printStackTrace();
						isEnd = false;
					}
					if (isEnd) {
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
				// A refresh while a request is running is ignored.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils
							.isNetworkConnected(getApplicationContext())) {
						// Rows and window are reset before fetching, so the new page replaces the
						// old list instead of being appended to it.
						list.clear();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						myHandler.sendEmptyMessage(SHOW_NO_CONNECTION);
					}
				}
			}
		});

		listView.setItemsCanFocus(true);

	}

	private void setAdapter() {
		// The adapter holds this same list object, so changes to it show after
		// notifyDataSetChanged.
		list = new ArrayList<Contact>();
		adapter = new DoctorAdapter2(this, list);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.rev_lay_ks:
			Intent intent = new Intent(this, DoctorSearchKSActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a held back key finishes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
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

	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// 30 000 ms timeout; myHandler removes it on the first message it handles.
			myHandler.postDelayed(timeout, 1000 * 30);
			new Thread() {
				@Override
				public void run() {
					super.run();
					// The default alert covers a null response; a code other than 2 replaces the
					// text with the server's "desc".
					Message msg = new Message();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpSearchService.searchDoctor(null,
								null, null, null);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								// Expected shape is {"code":2,"result":[...]}, with id, name,
								// imgurl, workplace and information per entry; rows go into a
								// local list passed in msg.obj, so the shared list changes only on
								// the main thread.
								JSONArray resArray = obj.getJSONArray("result");
								List<Contact> items = new ArrayList<Contact>();
								Contact item = null;
								JSONObject resObj = null;
								for (int i = 0; i < resArray.length(); i++) {
									resObj = resArray.getJSONObject(i);
									item = new Contact();
									item.setId(resObj.getString("id"));
									item.setName(resObj.getString("name"));
									item.setImg(resObj.getString("imgurl"));
									item.setWorkplace(resObj
											.getString("workplace"));
									item.setIntroduce(resObj
											.getString("information"));
									// Every row from this search gets type 0.
									item.setType(0);
									items.add(item);
								}
								// The window moves forward here on the worker thread, before the
								// message is posted.
								start = end + 1;
								end += ROW_COUNT;
								msg.obj = items;
								msg.what = SHOW_REFRESH;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = SHOW_EXCEPTION;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(SHOW_NO_CONNECTION);
		}
	}

	/**
	 * Calls dispatchMessage directly instead of posting, so SHOW_TIMEOUT is handled at once,
	 * inside the timeout callback on the main thread.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = SHOW_TIMEOUT;
			myHandler.dispatchMessage(msg);
		}
	};

	private final Handler myHandler = new Handler() {

		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			// The posted timeout Runnable also passes through here: super runs it, which handles
			// SHOW_TIMEOUT, and then the Runnable's own message, whose what is 0, falls to
			// default.
			myHandler.removeCallbacks(timeout);
			switch (msg.what) {
			case SHOW_NO_CONNECTION:
				// Each failure ends the refresh animation and puts retry text in the footer; only
				// SHOW_NO_CONNECTION also makes the footer visible.
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case SHOW_TIMEOUT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// No toast when the request had already finished before the timeout fired.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case SHOW_EXCEPTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case SHOW_ALERT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case SHOW_REFRESH:
				// Rows are appended; a refresh clears the list first, so after a refresh it holds
				// only the new page.
				list.addAll((List<Contact>) msg.obj);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				// The footer keeps a loading prompt while rows remain past start, and is blank
				// otherwise.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				// An empty result replaces the list with the empty text.
				if (list.size() == 0) {
					listView.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
			// Cleared after every message, so a worker that finishes after the timeout does not
			// post its result.
			DoctorSearchActivity2.this.isRequesting = false;
		}
	};

	private void showToast(String text) {
		// Toasts are dropped while the activity is paused, and those shown use the application
		// context.
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
		}
	}

}
