/*
 * Shows a medicine dictionary that is downloaded from a server, with a side letter index, a text
 * filter, pull-to-refresh and a footer that loads more. onCreate builds the views, wires the
 * listeners and calls getData. getData runs the HTTP request on a worker thread, turns the JSON
 * into MedicineDic entries with pinyin head-char sort keys, sorts them and posts the outcome to
 * myHandler. A 30-second timeout posts its own message if nothing arrives first. Whatever message
 * myHandler dispatches cancels the timeout, resets the list and footer UI, and clears
 * isRequesting.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.MedicineDicAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.MedicineDic;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMedicineDicService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedicineDictionaryActivity extends BaseNotifActivity implements
		View.OnClickListener {
	private static String TAG = "MedicineDictionaryActivity";
	private boolean isResume = false;
	private Button back_button;
	private View loadMoreView;
	private Button cancelBtn;
	private EditText searchEdt;
	private TextView indexText;
	private TextView foot_more;
	private SideBar indexBar;
	WindowManager windowManager;
	private ProgressBar foot_progress;
	private PullToRefreshListview listView;
	private MedicineDicAdapter mdAdapter, search_adapter;
	private List<MedicineDic> list = new ArrayList<MedicineDic>();
	private List<MedicineDic> search_list = new ArrayList<MedicineDic>();
	/**
	 * Set by getData and cleared after each handled message; it blocks load-more and refresh, and
	 * the worker only sends its result while it is still true.
	 */
	private boolean isRequesting = false;
	/**
	 * The server's reported total, compared with start to decide whether the footer may trigger
	 * another load.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;
	/**
	 * The row window moves forward by ROW_COUNT after each successful load: 0..999 becomes
	 * 1000..1999, then 1100... no, 2000..2999.
	 */
	private int start = 0, end = 999;
	private ClientController controller;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine_dictionary);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		context = getApplicationContext();
		initViews();
		setListener();
		if (list.size() == 0) {
			getData();
		} else {
			// A 1003 message with a null obj skips the list replacement and only refreshes the
			// adapter and footer.
			myHandler.obtainMessage(1003)
					.sendToTarget();
		}
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		indexBar = (SideBar) findViewById(R.id.sideBar);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView); // 添加底部视图 必须在setAdapter前

		View header1 = getLayoutInflater().inflate(R.layout.find_drugs, null);
		View header2 = getLayoutInflater().inflate(R.layout.brand_zone, null);
		listView.addHeaderView(header1);
		listView.addHeaderView(header2);

		// A floating overlay in its own window, not focusable and not touchable so touches pass
		// through it, handed to the side bar; onDestroy must remove it from the WindowManager.
		indexText = (TextView) getLayoutInflater().inflate(
				R.layout.listview_index, null);
		indexText.setVisibility(View.INVISIBLE);
		windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(indexText, lp);
		indexBar.setTextView(indexText);

		// list and search_list are only ever cleared and refilled in place and never reassigned,
		// so these adapters keep working on the same instances.
		mdAdapter = new MedicineDicAdapter(this, list);
		search_adapter = new MedicineDicAdapter(this, search_list);
		listView.setAdapter(mdAdapter);

		indexBar.setListView(listView);
		searchEdt = (EditText) findViewById(R.id.search_edit);
		cancelBtn = (Button) findViewById(R.id.search_cancel_button);
	}

	private void setListener() {
		back_button.setOnClickListener(this);

		cancelBtn.setOnClickListener(this);

		searchEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Input is upper-cased before matching, so "ab" is searched as "AB". Pinyin input
				// is matched against each sort key and anything else against the name, both as
				// substrings.
				String condition = s.toString().toUpperCase();
				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);
					boolean isPinYin = PinYinUtils.isPinYin(condition);
					// The results are rebuilt from the full list on every change, and the search
					// adapter is swapped in; clearing the text swaps the main adapter back.
					search_list.clear();
					for (MedicineDic temp : list) {
						if (isPinYin) {
							if (temp.getSortKey().contains(condition)) {
								search_list.add(temp);
							}
						} else {
							if (temp.getName().contains(condition)) {
								search_list.add(temp);
							}
						}
					}
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				} else {
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(mdAdapter);
					mdAdapter.notifyDataSetChanged();
				}
			}
		});
		searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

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
				if (index == 1) {
					controller.goFindDrugsActivity(MedicineDictionaryActivity.this);
				} else if (index == 2) {
					controller.goBrandZoneActivity(MedicineDictionaryActivity.this);
				} else {
					// Indexes count the header views first: 1 and 2 are the two inflated headers,
					// and index - 4 + 1 maps index 3 to entry 0 and index 5 to entry 2. Index 0
					// gives -3, which the range check drops.
					int position = index - 4 + 1;
					// the search results are shown while the search box has text
					List<MedicineDic> shown = TextUtils.isEmpty(searchEdt.getText()) ? list : search_list;
					if (position >= 0 && position < shown.size()) {
						MedicineDic md = shown.get(position);
						System.out.println("id----" + md.getId());
						controller.goDrugsDetailActivity(MedicineDictionaryActivity.this, md.getId());
						
					}
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The list's own onScrollStateChanged is called first so it still receives scroll
				// state changes alongside the load-more check.
				listView.onScrollStateChanged(view, scrollState);
				// Loads more only when no request is running and the server's total exceeds start.
				// For example, with totalCount 1500 and start 1000 after the first load, reaching
				// the footer fetches again.
				if (!isRequesting && totalCount > start) {
					boolean scrollEnd = false;
					// Any exception from locating the footer is treated as not having reached the
					// end.
					try {
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition()) {
							scrollEnd = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						scrollEnd = false;
					}
					if (scrollEnd) {
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						// 发送请求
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
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE); // 进度条不可见
					foot_more.setText(""); // 文字不可见
					boolean isNetworkConnected = NetworkUtils
							.isNetworkConnected(context);
					if (isNetworkConnected) {
						// Refresh empties the list and resets the window to 0..999 before
						// fetching; without a network it posts 1000 instead.
						list.clear();
						mdAdapter.notifyDataSetChanged();
						start = 0;
						end = 999;
						getData();
					} else {
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});
		listView.setItemsCanFocus(true);
	}

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first press only, ignoring key repeats, and still passes the key to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		case R.id.search_cancel_button:
			searchEdt.setText("");
			break;
		default:
			break;
		}
	}

	/**
	 * Toasts appear only between onResume and onPause, so nothing is shown while the activity is
	 * in the background.
	 */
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

	@Override
	protected void onDestroy() {
		windowManager.removeView(indexText);
		super.onDestroy();
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			// The timeout is posted before the thread starts; myHandler removes it when any
			// message is dispatched.
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {
				public void run() {
					super.run();
					// The message defaults to 1004 with the cannot-connect text and stays that way
					// when the result is null or the code is not 2.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = HttpMedicineDicService.findAll();
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// A code of 2 is the only response this method parses as a success.
							if (obj.getInt("code") == 2) {
								totalCount = obj.getJSONObject("result").getInt("totalCount");
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("findAll");
								List<MedicineDic> loaded = new ArrayList<MedicineDic>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									MedicineDic md = new MedicineDic();
									md.setName(resObj.getString("name"));
									md.setId(resObj.getInt("id"));
									loaded.add(md);
								}
								// The window moves forward only after a successful parse, so a
								// failed load leaves start and end unchanged.
								start = end + 1;
								end = end + ROW_COUNT;
								for (MedicineDic temp : loaded) {
									// Sort keys are set before sorting and are also what the
									// pinyin search matches against.
									temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getName()));
								}
								Collections.sort(loaded);
								msg.obj = loaded;
								msg.what = 1003;
							}
						}
					} catch (Exception e) {
						// Any failure while fetching or parsing becomes 1002, with the exception
						// carried in obj for the handler's toast text.
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout has already been handled and isRequesting was cleared, the
					// late result is dropped and never replaces the list.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	private void toastInfo(String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Posts 1001 when no result has arrived within 30 seconds of getData starting.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Created as an activity field, this Handler is bound to the main thread's looper, so every
	 * branch below updates views on the UI thread.
	 */
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			switch (msg.what) {
			// A successful load replaces the whole list with the new batch rather than appending
			// to it, then stamps the refresh header with the current time.
			case 1003: {
				if (msg.obj != null) {
					list.clear();
					list.addAll((List<MedicineDic>) msg.obj);
				}
				mdAdapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date(System.currentTimeMillis()).toLocaleString());
				foot_progress.setVisibility(View.GONE); // 进度条不可见
				foot_more.setText(""); // 文字不可见
				break;
			}
			// isRequesting is still true here because it is cleared only at the end of dispatch,
			// so the timeout toast appears for a request that was really in flight.
			case 1001: {
				mdAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();// 恢复列表
				foot_progress.setVisibility(View.GONE); // 进度条恢复
				foot_more.setText(R.string.rerefresh);
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			}
			case 1002: {
				mdAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();// 恢复列表
				foot_progress.setVisibility(View.GONE); // 进度条恢复
				foot_more.setText(R.string.rerefresh);
				// obj holds the exception that the worker caught, so its message is appended to
				// the toast.
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			}
			// Sent when getData or onRefresh finds no network.
			case 1000: {
				mdAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();// 恢复列表
				foot_progress.setVisibility(View.GONE); // 进度条恢复
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			}
			// Shows the server failure text that the worker placed in obj.
			case 1004:
				mdAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();// 恢复列表
				foot_progress.setVisibility(View.GONE); // 进度条恢复
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			default:
				break;
			}
			// Runs after every message, including the timeout, which is what makes a late worker
			// result be discarded.
			isRequesting = false;
		}
	};
}
