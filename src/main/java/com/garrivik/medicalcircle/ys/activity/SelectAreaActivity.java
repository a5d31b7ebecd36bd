/*
 * Shows a single-choice list for one of several pickers (province, city, department, profession,
 * doctor title, other qualifications) chosen by the integer "type" extra, and ends with RESULT_OK
 * and the picked text as the "data" extra. onCreate builds the views, listeners and an empty
 * adapter, then getData fills rows on a worker thread from string-array resources, the local
 * CommonDB or HttpSearchService, and sends the outcome to myHandler, which updates the shared list
 * and footer on the main thread. Each request is stamped with requestId and guarded by
 * isRequesting and a 30-second timeout runnable. Picks that need a second level open another
 * instance of this activity, whose OK result is passed straight back up.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import com.garrivik.adapter.TextAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Location;
import com.garrivik.db.CommonDB;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpSearchService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.PullToRefreshListview.OnRefreshListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectAreaActivity extends BaseNotifActivity implements
		OnClickListener {

	private static String TAG = SelectAreaActivity.class.getSimpleName();

	/**
	 * Request codes double as the picker type read from the "type" extra; each value selects a
	 * title in initViews, a data source in getData and a click rule in the item listener.
	 */
	public static final int REQUEST_PROVINCE = 1;

	public static final int REQUEST_CITY = 2;

	public static final int REQUEST_PERFESSIONAL = 3;

	public static final int REQUEST_TITLE = 4;

	public static final int REQUEST_DEPARTMENT = 5;
	
	public static final int REQUEST_DEPARTMENT2 = 6;
	
	public static final int REQUEST_PERFESSIONAL2 = 7;
	
	public static final int REQUEST_OTHER_QUAL = 8;

	// 控件
	private TextView title;
	private Button back_button;
	private PullToRefreshListview listView;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;

	private TextAdapter adapter;
	private ClientController controller;

	private List<String> list;

	private CommonDB commonDB;

	private boolean isResume = false;

	// 总数量
	private int totalCount = 0;
	/**
	 * Size of the inclusive row window start..end; a successful HTTP load moves it forward, e.g.
	 * from 0..999 to 1000..1999.
	 */
	final private int ROW_COUNT = 1000;
	/**
	 * Picker kind from the intent; it stays 0 when the extra is absent, which matches no constant,
	 * so getData falls to its last branch and loads departments over HTTP.
	 */
	int type;
	/**
	 * Value passed in by the parent picker, e.g. the province for the city list or the department
	 * for the profession list; it is also prepended to most picked values.
	 */
	String data;
	private int start = 0;
	private int end = 999;

	/**
	 * True from getData until myHandler handles a non-callback message; it blocks overlapping
	 * loads and lets a late worker thread drop its result after a timeout.
	 */
	private boolean isRequesting = false;

	/**
	 * Incremented on each getData call and copied into arg1 of the worker's messages so myHandler
	 * can ignore replies from superseded requests.
	 */
	private int requestId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_area);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		type = getIntent().getIntExtra("type", type);
		data = getIntent().getStringExtra("data");
		commonDB = new CommonDB(this.getApplicationContext());
		initViews();
		setListener();
		setAdapter();
		// Views, listeners and the adapter must exist first, because getData's result is delivered
		// into list and adapter on the main thread.
		getData();
	}

	private void initViews() {
		title = (TextView) findViewById(R.id.title);
		back_button = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		LayoutInflater inflater = getLayoutInflater();
		// The footer serves as both load-more indicator and status line; the scroll listener
		// compares its position with the last visible row to decide when to load more.
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);

		// REQUEST_PROVINCE and REQUEST_CITY have no branch here, so those pickers leave the title
		// text untouched.
		if (type == REQUEST_PERFESSIONAL || type==REQUEST_PERFESSIONAL2) {
			title.setText(getString(R.string.select_professional));
		} else if (type == REQUEST_TITLE) {
			title.setText(getString(R.string.select_doctor_title));
		} else if (type == REQUEST_DEPARTMENT || type==REQUEST_DEPARTMENT2) {
			title.setText(getString(R.string.select_department));
		} else if(type==REQUEST_OTHER_QUAL){
			title.setText(getString(R.string.other_qualifications));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press finishes; repeats fall through to the default
		// handling.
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
		}
	}

	/**
	 * Toasts are skipped while the activity is not in the foreground, so failures reported after
	 * onPause stay silent.
	 */
	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(this.getApplicationContext(), text,
					Toast.LENGTH_LONG).show();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A nested picker opened from the item listener ends with RESULT_OK and the final "data"
		// extra; relaying that intent and finishing collapses the chain back to the first caller.
		// Other result codes leave this picker open.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Ends the picker with the chosen text as the "data" extra; an empty string is passed for the
	 * rows that mean no choice.
	 */
	private void exitSelect(String data) {
		Intent it = new Intent();
		it.putExtra("data", data);
		setResult(RESULT_OK, it);
		finish();

	}

	private void setListener() {
		back_button.setOnClickListener(this);

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;

			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Position 0 is the pull-to-refresh header, so the index is shifted by one; header
				// and footer rows fall outside 0..size-1 and are ignored.
				position = (int) position - 1;
				if (position < 0 || position >= list.size()) {
					return;
				}
				// Province: with no stored locations, or one whose city is empty, the province
				// itself is returned; otherwise a city picker opens with the province as its data,
				// e.g. two stored cities open REQUEST_CITY.
				if (type == REQUEST_PROVINCE) {
					List<Location> locations = commonDB.get(list.get(position));
					if (locations.size() == 0) {
						exitSelect(list.get((int) position));
					} else if (locations.size() == 1) {
						if(TextUtils.isEmpty(locations.get(0).getCity())){
							exitSelect(list.get((int) position));
						}else{
							controller.goSelectAreaActivity(
									SelectAreaActivity.this, REQUEST_CITY,
									list.get((int) position));
						}
					} else {

						controller.goSelectAreaActivity(SelectAreaActivity.this,
								REQUEST_CITY, list.get((int) position));
					}

				} else if(type==REQUEST_DEPARTMENT2){
					// Row 0 is the "nothing" entry that getData puts first for this type, so
					// choosing it returns an empty string.
					if(position==0){
						exitSelect("");
					}else{
					// A department without professions, or with only one empty profession, is
					// returned directly; otherwise the profession picker opens with the department
					// name as its data.
					List<String> professions = commonDB.getProfessionList(list.get(position));
					if (professions.size() == 0) {
						exitSelect(list.get((int) position));
					} else if(professions.size()==1 && TextUtils.isEmpty(professions.get(0))) {
						exitSelect(list.get((int) position));
					} else {
						controller.goSelectAreaActivity(SelectAreaActivity.this,
								REQUEST_PERFESSIONAL2, list.get((int) position));
					}
					}
				} else if(type==REQUEST_PERFESSIONAL2){
					// Row 0 is again the "nothing" entry and returns only the department passed
					// in; other rows return department and profession joined with no separator.
					if(position==0){
						exitSelect(data);
					}else{
						exitSelect(data+list.get((int) position));
					}
				}else if(type == REQUEST_OTHER_QUAL){
					// Here row 0 returns an empty string, while other rows are prefixed with data
					// like the remaining types.
					if(position==0){
						exitSelect("");
					}else{
						exitSelect(data+list.get((int) position));
					}
					
				} else if(type==REQUEST_TITLE){
					if(position==0){
						exitSelect("");
					}else{
						exitSelect(data+list.get((int) position));
					}
				}	else {
					// City, the HTTP-loaded lists and any other type return data followed by the
					// row text; for a city this is the province name directly followed by the city
					// name.
					exitSelect(data + list.get((int) position));
				}

			}
		});

		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// The pull-to-refresh list needs these scroll events forwarded to keep its own
				// header state.
				listView.onScrollStateChanged(view, scrollState);

				// 数据已经全部加载，或数据为空时，或正在加载，不处理滚动事件
				if (isRequesting || totalCount <= start) {
					return;
				}
				// The next window is loaded only when the footer is the last visible row; any
				// exception from the position lookup counts as not at the end.
				boolean scrollEnd = false;
				try {
					if (view.getPositionForView(loadMoreView) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					e.printStackTrace();
					scrollEnd = false;
				}

				if (scrollEnd) {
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

		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 正在请求数据，不处理
				if (isRequesting) {
					return;
				}
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					// Clearing the list and resetting the window to 0..999 makes the next getData
					// start from scratch; without a network, message 1000 ends the refresh and
					// shows the retry text.
					list.clear();
					adapter.notifyDataSetChanged();
					start = 0;
					end = 999;
					getData();
				} else {
					myHandler.sendEmptyMessage(1000);
				}
			}
		});

		listView.setItemsCanFocus(true);
	}

	private void setAdapter() {
		list = new ArrayList<String>();

		// The adapter wraps the same list instance that myHandler appends to, so
		// notifyDataSetChanged is enough to show new rows.
		adapter = new TextAdapter(this, list);
		listView.setAdapter(adapter);
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// The id is captured before the thread starts so its messages can be matched against
			// requestId later.
			final int id = ++requestId;
			// The timeout fires after 30 seconds unless myHandler removes it when the first reply
			// arrives.
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					// The message starts as code 1004 with the cannot-connect text, so a null HTTP
					// result or a code other than 2 reports that text; 1003 is set only on success
					// and 1002 on an exception.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					msg.arg1 = id;
					List<String> rows = new ArrayList<String>();
					String result;
					try {
						Thread.sleep(500);
						if (type == REQUEST_PROVINCE) {
							String[] province = getResources().getStringArray(
									R.array.province);
							for (String s : province) {
								rows.add(s);
							}
							msg.what = 1003;
						}else if(type==REQUEST_DEPARTMENT2){
							String[] departments = getResources().getStringArray(R.array.departments_and_professional);
							// The "nothing" row is prepended so that row 0 in the click listener
							// means no choice.
							rows.add(getString(R.string.nothing));
							for (String s : departments) {
								rows.add(s);
							}
							msg.what = 1003;
						} else if (type == REQUEST_CITY) {
							// Cities come from CommonDB keyed by the province in data; a province
							// with no entries yields an empty list.
							List<Location> cities = commonDB.get(data);
							for (Location s : cities) {
								rows.add(s.getCity());
							}
							msg.what = 1003;
						} else if(type==REQUEST_PERFESSIONAL2){
								List<String> professions = commonDB.getProfessionList(data);
								rows.add(getString(R.string.nothing));
								rows.addAll(professions);
								msg.what = 1003;
						} else if (type == REQUEST_TITLE) {
							String[] titles = getResources().getStringArray(
									R.array.doctor_title);
							for (String s : titles) {
								rows.add(s);
							}
							msg.what = 1003;
						}  else if(type==REQUEST_OTHER_QUAL){
							String[] others = getResources().getStringArray(R.array.other_qualifications);
							for(String s : others){
								rows.add(s);
							}
							msg.what = 1003;
						}else if (type == REQUEST_PERFESSIONAL) {
							result = HttpSearchService.getProfession();
							if (result != null) {
								JSONObject json = new JSONObject(result);
								int code = json.getInt("code");
								if (code == 2) {
									JSONArray array = json
											.getJSONArray("result");
									int count = array.length();
									JSONObject item;
									for (int i = 0; i < count; i++) {
										item = array.getJSONObject(i);
										String perfessional = item
												.getString("profession");
										if (!TextUtils.isEmpty(perfessional)) {
											rows.add(perfessional);
										}

									}
									// Advances the window by ROW_COUNT after a successful page,
									// e.g. 0..999 becomes 1000..1999; onRefresh resets it.
									start = end + 1;
									end += ROW_COUNT;
									msg.what = 1003;
								}
							}
						} else {
							// REQUEST_DEPARTMENT, and any type not matched above including 0,
							// loads the department list over HTTP.
							result = HttpSearchService.getDepartment();
							if (result != null) {
								JSONObject json = new JSONObject(result);
								int code = json.getInt("code");
								if (code == 2) {
									JSONArray array = json
											.getJSONArray("result");
									int count = array.length();
									JSONObject item;
									for (int i = 0; i < count; i++) {
										item = array.getJSONObject(i);
										String department = item
												.getString("dept");
										if (!TextUtils.isEmpty(department)) {
											rows.add(department);
										}
									}
									start = end + 1;
									end += ROW_COUNT;
									msg.what = 1003;
								}
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Rows are attached only on success; otherwise obj keeps the error text or the
					// exception.
					if (msg.what == 1003) {
						msg.obj = rows;
					}
					// Once a timeout has cleared isRequesting, the late result is dropped.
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
		@Override
		public void dispatchMessage(Message msg) {
			// Worker replies carry the request id in arg1, so codes 1002 to 1004 with an older id
			// are discarded; the timeout's 1001 carries no id and is not filtered.
			if (msg.what >= 1002 && msg.what <= 1004 && msg.arg1 != requestId) {
				return;
			}
			// super runs the callback of posted runnables; the timeout runnable arrives this way,
			// sends 1001 and then returns here without touching state.
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			// Any real reply cancels the pending timeout, so a result that beats 30 seconds never
			// produces code 1001.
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
				// Warns only while the request is still marked open; isRequesting is cleared at
				// the end of this method.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				// Rows are appended to the shared list, which is why a refresh clears it first to
				// avoid duplicates.
				list.addAll((List<String>) msg.obj);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());

				// The footer shows the loading state only when more rows remain beyond start.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if(msg.obj!=null){
					showToast((String)msg.obj);
				}
				break;
			}
			// Every handled message, including errors and timeouts, ends the request so the next
			// scroll or refresh can start one.
			isRequesting = false;
		}

	};

	/**
	 * 超时
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			// Sent through the handler so timeout handling runs on the main thread like every
			// other reply.
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
}
