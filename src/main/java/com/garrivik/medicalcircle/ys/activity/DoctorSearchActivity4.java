/*
 * Shows a paged list of hospitals fetched from the server and lets the user narrow it, either by
 * filtering the hospitals already loaded as text is typed or by a server search from the search
 * button. getData and getData2 each run a request on a worker thread, parse the JSON reply into a
 * Message and hand it to myHandler on the main thread. The handler appends the page, advances the
 * paging window and updates the footer. Only one request runs at a time: isRequesting is set when
 * a request starts and cleared by the handler, and the scroll, refresh and search handlers check
 * it first.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.HospitalAdapter;
import com.garrivik.adapter.SearchResultAdapter;
import com.garrivik.bean.Contact;
import com.garrivik.bean.Hospital;
import com.garrivik.bean.SearchResult;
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
 * 医生查询
 */
public class DoctorSearchActivity4 extends Activity implements
		View.OnClickListener {
	/**
	 * Sent by the text watcher when the box is emptied; the handler then drops the search rows and
	 * puts the hospital adapter back.
	 */
	private static final int SEARCH_NULL = 0x03;
	private static final int SUCCESS = 0x02;// 搜索成功
	/**
	 * True from the start of getData or getData2 until myHandler handles a message. Worker threads
	 * post their result only while it is still true, so a reply that arrives after the timeout has
	 * been handled is dropped.
	 */
	private boolean isRequesting = false;
	private Button back_button, search_cancel_button;
	private Button search_ok_button;
	private EditText search_edit;
	private PullToRefreshListview listView;
	private TextView empty;
	private HospitalAdapter adapter;
	private SearchResultAdapter searchAdapter;
	/**
	 * Hospitals loaded so far, shared by adapter and by getSearchData as the only source for local
	 * filtering.
	 */
	private List<Hospital> list;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;
	/**
	 * Server-reported total for the hospital list; compared with start to decide whether another
	 * page remains.
	 */
	private int totalCount = 0;
	/**
	 * 分页
	 */
	private final int ROW_COUNT = 10;
	/**
	 * Window of rows for the next hospital page; the page number sent is start / ROW_COUNT + 1, so
	 * start 0 asks for page 1 and start 10 for page 2.
	 */
	private int start = 0;
	private int end = ROW_COUNT - 1;

	/**
	 * Rows behind searchAdapter, filled either by the local filter or by server search pages.
	 */
	private List<SearchResult> search_list = new ArrayList<SearchResult>();

	/**
	 * Non-empty means the search list is active, and scroll and refresh then page through getData2
	 * instead of getData. The text watcher stores the upper-cased text; the search button stores
	 * the trimmed text as typed.
	 */
	private String searchStr = "";
	/**
	 * Paging state for server search, kept apart from the hospital paging and advanced the same
	 * way.
	 */
	private int start2 = 0;
	private int end2 = ROW_COUNT - 1;
	private int totalCount2 = 0;
	private ClientController controller;

	/**
	 * Posted 30 seconds after a request starts; if it is still pending, it sends 1001 so the
	 * handler reports a timeout.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Created with the activity on the main thread, so its messages run there and may touch views;
	 * worker threads reach the UI only through it.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler myHandler = new Handler() {

		// Runs for every message. The posted timeout Runnable only sends 1001; every other dispatch
		// cancels the pending timeout and ends with isRequesting false, so the next request can start.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Without this return, the Runnable's own dispatch would clear isRequesting before its
			// 1001 arrives, and the timeout toast would never show.
			if (msg.getCallback() == timeout) {
				return;
			}
			removeCallbacks(timeout);
			switch (msg.what) {
			case SUCCESS:
				search_list.addAll((List<SearchResult>) msg.obj);
				totalCount2 = msg.arg1;
				// Advance one page: start2 0 and end2 9 become 10 and 19, so the next request asks
				// for page 2.
				start2 = end2 + 1;
				end2 += ROW_COUNT;
				searchAdapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(
						R.string.pull_to_refresh_update) + new Date().toLocaleString());
				// With totalCount2 25, start2 reaches 30 after the third page, so the footer goes
				// blank; before that it shows the loading text.
				if (totalCount2 <= start2) {
					foot_progress.setVisibility(View.GONE);
					if (search_list.size() == 0) {
						foot_more.setText("");
					} else {
						foot_more.setText("");
					}
				} else {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.loading);
				}
				break;
			// A hospital page from getData, with the same paging and footer steps as SUCCESS but
			// on list, start, end and totalCount.
			case 1003:// 刷新数据
				list.addAll((List<Hospital>) msg.obj);
				totalCount = msg.arg1;
				start = end + 1;
				end += ROW_COUNT;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(
						R.string.pull_to_refresh_update) + new Date().toLocaleString());
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					if (list.size() == 0) {
						foot_more.setText("");
					} else {
						foot_more.setText("");
					}
				} else {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.loading);
				}
				if (list.size() == 0) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				}
				break;
			// No network: the footer stays visible with the refresh prompt.
			case 1000:// 没有连接上网络
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			// Putting the hospital adapter back also shows the hospital rows loaded earlier, which
			// the local filter never removed.
			case SEARCH_NULL:// 搜索内容为空
				search_list.clear();
				listView.setAdapter(adapter);
				break;
			// The toast shows only while the request is still flagged; clearing isRequesting
			// afterwards makes the worker discard its late reply.
			case 1001:// 请求超时
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1004:// 请求失败
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// Holds the server's desc text, or the cannot-connect text the worker set before
				// the request.
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case 1002:// 连接异常
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The exception caught in the worker thread.
				String excep = ((Exception) msg.obj).getMessage();
				showToast(getString(R.string.contection_excption) + excep);
				break;
			}
			isRequesting = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_doc);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		initViews();
		setAdapter();
		setListener();
		// First hospital page with an empty condition.
		getData("");
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		search_cancel_button = (Button) findViewById(R.id.search_cancel_button);
		search_edit = (EditText) findViewById(R.id.search_edit);
		search_ok_button = (Button) findViewById(R.id.search_ok_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		empty = (TextView) findViewById(R.id.empty);
		// Inflated without a parent and disabled, so tapping it does nothing; more rows load by
		// scrolling to it.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
	}

	private void setAdapter() {
		list = new ArrayList<Hospital>();
		adapter = new HospitalAdapter(list, this);
		listView.setAdapter(adapter);
		searchAdapter = new SearchResultAdapter(this, search_list);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		search_edit.setOnClickListener(this);
		search_ok_button.setOnClickListener(this);
		search_cancel_button.setOnClickListener(this);

		search_edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Upper-cased so it matches the upper-cased hospital fields in getSearchData.
				String condition = s.toString().toUpperCase();
				searchStr = condition;
				if (TextUtils.isEmpty(condition)) {
					search_ok_button.setVisibility(View.GONE);
					search_cancel_button.setVisibility(View.GONE);
					// Handling SEARCH_NULL also cancels a pending timeout and clears isRequesting.
					myHandler.sendEmptyMessage(SEARCH_NULL);
				} else {
					search_ok_button.setVisibility(View.VISIBLE);
					search_ok_button.setText(R.string.search);
					search_cancel_button.setVisibility(View.VISIBLE);
					search_list.clear();
					// Typing filters only the hospitals already loaded; no server request is made
					// here.
					listView.setAdapter(searchAdapter);
					loadMoreView.setVisibility(View.VISIBLE);
					foot_more.setVisibility(View.GONE);
					foot_progress.setVisibility(View.GONE);
					getSearchData(condition);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		search_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int pos = position;
				// Skips position 0 and the last position, which holds the footer added in
				// initViews.
				if (pos > 0 && pos < listView.getAdapter().getCount() - 1) {
					Object item = listView.getAdapter().getItem(pos);
					// While the search list shows, its rows are hospitals (type 0) or doctors.
					if (item instanceof SearchResult) {
						SearchResult r = (SearchResult) item;
						if (r.getType() == 0) {
							controller.goDoctorSearchActivity6(DoctorSearchActivity4.this, r.getId(), r.getName());
						} else {
							Contact contact = new Contact();
							contact.setId(r.getId());
							contact.setName(r.getName());
							controller.goUserDetailActivity(DoctorSearchActivity4.this, contact);
						}
						return;
					}
					// Otherwise the hospital list is showing; its int id is turned into a string
					// for the next screen.
					Hospital h = (Hospital) item;
					controller.goDoctorSearchActivity6(DoctorSearchActivity4.this, h.getId()
							+ "", h.getHi_vHospName());
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				if (!isRequesting) {
					// True when the server holds more rows than the active list has asked for, so
					// paging can go on.
					boolean isEnd = !TextUtils.isEmpty(searchStr) ? totalCount2 > start2
							: totalCount > start;
					if (!isEnd) {
						return;
					}
					boolean isLoadMore = false;
					try {
						// Loads more only when the footer is the last visible row; any exception
						// leaves isLoadMore false.
						isLoadMore = view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (isLoadMore) {
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(searchStr)) {
							getData2(searchStr);
						} else {
							getData("");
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
				// Resets the active list's paging and rows, then reloads page 1; without network
				// it reports 1000 instead.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
						if (!TextUtils.isEmpty(searchStr)) {
							start2 = 0;
							end2 = ROW_COUNT - 1;
							search_list.clear();
							getData2(searchStr);
						} else {
							start = 0;
							end = ROW_COUNT - 1;
							list.clear();
							getData("");
						}
					} else {
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});

		listView.setItemsCanFocus(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		case R.id.search_ok_button:
			// searchStr keeps this trimmed key, so later pages and pull-to-refresh repeat the
			// server search.
			String key = search_edit.getText().toString().trim();
			if (!TextUtils.isEmpty(key) && !isRequesting) {
				loadMoreView.setVisibility(View.VISIBLE);
				foot_more.setVisibility(View.VISIBLE);
				foot_more.setText(getResources().getString(R.string.loading));
				foot_progress.setVisibility(View.VISIBLE);
				search_list.clear();
				searchAdapter.notifyDataSetChanged();
				start2 = 0;
				end2 = ROW_COUNT - 1;
				searchStr = key;
				getData2(key);
			}
			break;
		case R.id.search_cancel_button:
			// Clearing the text fires the text watcher, which hides both buttons and sends
			// SEARCH_NULL to restore the hospital list.
			loadMoreView.setVisibility(View.GONE);
			search_edit.setText("");
			search_list.clear();
			searchAdapter.notifyDataSetChanged();
			search_ok_button.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the message as 1004 with the cannot-connect text, so a null result or a code other
	 * than 2 ends as a failure. Code 2 turns it into 1003 carrying the parsed hospitals, with
	 * totalCount in arg1; any exception, including a missing JSON field, makes it 1002.
	 */
	private void getData(final String condition) {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						SharedPreferences shared = getSharedPreferences("config",
								MODE_PRIVATE);
						String userId = shared.getString("userid", "");
						// Page size is sent as "10"; the page number comes from start, as in the
						// field example.
						String result = HttpSearchService.findDoctor3(userId,
								condition, "10", (start / ROW_COUNT + 1) + "");
						System.out.println("result----->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONObject("result")
										.getJSONArray("result");
								msg.arg1 = obj.getJSONObject("result").getInt(
										"totalCount");
								System.out.println("totalCount--------------->"
										+ msg.arg1);
								List<Hospital> items = new ArrayList<Hospital>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									Hospital item = new Hospital();
									item.setId(resObj.getInt("hospital_id"));
									item.setHi_vHospName(resObj
											.getString("hi_vHospName"));
									item.setHi_vSencondName(resObj
											.getString("Hi_vSencondName"));
									item.setHi_level(resObj
											.getString("hi_level"));
									item.setHi_prov(resObj.getString("hi_prov"));
									item.setHi_city(resObj.getString("hi_city"));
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

					// Once the timeout has been handled, isRequesting is false and this reply is
					// dropped.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Runs like getData but calls findDoctor2 with no user id, and builds SearchResult rows from
	 * type, id and name. Success is sent as SUCCESS and advances start2 and end2.
	 */
	private void getData2(final String key) {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpSearchService.findDoctor2(key, "10",
								(start2 / ROW_COUNT + 1) + "");
						System.out.println("result----->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONObject("result")
										.getJSONArray("result");
								msg.arg1 = obj.getJSONObject("result").getInt(
										"totalCount");
								List<SearchResult> items = new ArrayList<SearchResult>();
								System.out.println("totalCount--------------->"
										+ totalCount);
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									int type = resObj.getInt("type");
									String id = resObj.getString("id");
									String name = resObj.getString("name");
									SearchResult item = new SearchResult(type, id,
											name);
									items.add(item);
								}
								// Same paging step as the hospital list, kept separately in start2
								// and end2 for search results; it is applied when SUCCESS is handled.
								msg.obj = items;
								msg.what = SUCCESS;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}

					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Matches the key against hospitals already paged in, not the whole server list. A hospital
	 * matches when the key appears in its name, second name, level, or province and city joined:
	 * province X and city Y give XY, so the key XY matches. Matches become type 0 results, which
	 * open DoctorSearchActivity6 when clicked.
	 */
	private void getSearchData(String key) {
		for (int i = 0; i < list.size(); i++) {
			Hospital hospital = list.get(i);
			if (hospital.getHi_vHospName().toUpperCase().contains(key)
					|| hospital.getHi_vSencondName().toUpperCase().contains(key)
					|| hospital.getHi_level().toUpperCase().contains(key)
					|| (hospital.getHi_prov() + hospital.getHi_city())
							.toUpperCase().contains(key)) {
				search_list.add(new SearchResult(0, String.valueOf(hospital
						.getId()), hospital.getHi_vHospName()));
			}
		}
		// The list is refreshed directly, leaving any request in flight untouched.
		searchAdapter.notifyDataSetChanged();
	}
}
