/*
 * Fetches a contact list for the user id stored in the "config" preferences on a worker thread,
 * then shows it in a pull-to-refresh list with a letter side bar, a search filter and a load-more
 * footer. getData starts each request, arms a 30-second timeout and tags the worker's reply with a
 * request number. The worker posts one coded message to myHandler, which on the handler's thread
 * cancels the timeout, merges results into list, updates the footer and refresh header and clears
 * isRequesting. The search watcher and item clicks read list, which only the handler and the
 * refresh listener change.
 */
package com.garrivik.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.ContactAdapter;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpDoctorService;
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

public class MyServiceFragment extends Fragment implements View.OnClickListener {
	/**
	 * Offset between list view positions and list indexes; onItemClick subtracts it, so raw
	 * position 1 maps to list index 0.
	 */
	private final static int HEADER_VIEW_COUNT = 1;
	private ClientController controller;
	private EditText searchEdt;
	private Button cancelBtn;
	private PullToRefreshListview listView;
	private ContactAdapter adapter;
	private ContactAdapter search_adapter;
	private String workplace;

	/**
	 * Paging window: totalCount is the server's total from the last success, and start and end
	 * advance by ROW_COUNT on each success, so 0 to 999 becomes 1000 to 1999; the scroll listener
	 * loads more only while totalCount is greater than start.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;
	private int start = 0;
	private int end = ROW_COUNT - 1;

	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;

	private SideBar indexBar;
	WindowManager windowManager;
	private TextView indexText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_contact, container, false);
		controller = ClientController.getController(getActivity());
		workplace = getActivity().getIntent().getStringExtra("workplace");

		listView = (PullToRefreshListview) view.findViewById(R.id.listView);

		// The footer shows loading progress or a retry hint; it is disabled and not clickable, and
		// the scroll listener checks its position to decide whether to load more.
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);

		indexBar = (SideBar) view.findViewById(R.id.sideBar);
		indexText = (TextView) inflater.inflate(R.layout.listview_index, null);
		indexText.setVisibility(View.INVISIBLE);
		windowManager = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		// Not focusable and not touchable, so the floating index text never takes keys or touches
		// from the list beneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		// The overlay lives in its own window rather than the fragment layout, so it is removed in
		// onDestroyView and each view creation adds one fresh overlay.
		windowManager.addView(indexText, lp);
		indexBar.setTextView(indexText);

		adapter = new ContactAdapter(getActivity(), list, 1);
		// One adapter per list; the search watcher swaps which adapter the list view uses instead
		// of rebuilding either.
		search_adapter = new ContactAdapter(getActivity(), search_list, 1);
		listView.setAdapter(adapter);
		indexBar.setListView(listView);

		searchEdt = (EditText) view.findViewById(R.id.search_edit);
		cancelBtn = (Button) view.findViewById(R.id.search_cancel_button);

		setListener();

		// When the view is rebuilt while list still holds contacts, no request is made: a 1003
		// message with no obj and arg1 0 just redraws and leaves the paging window unchanged.
		if (list.size() == 0) {
			getData();
		} else {
			myHandler.obtainMessage(1003).sendToTarget();
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_cancel_button:
			// Clearing the text fires the search watcher with empty text, which restores the full
			// list and hides this button.
			searchEdt.setText("");
			break;

		default:
			break;
		}

	}

	private void setListener() {
		cancelBtn.setOnClickListener(this);
		searchEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// If the upper-cased text passes PinYinUtils.isPinYin it is matched against each
				// contact's sort key built by getPinYinHeadChar, otherwise against the name; a
				// contact matches when that field contains the text anywhere.
				String condition = s.toString().toUpperCase();
				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);
					boolean isPinYin = PinYinUtils.isPinYin(condition);
					// Rebuilt from scratch on every change and filled in list order, so matches
					// keep the sorted order.
					search_list.clear();
					for (Contact temp : list) {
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
					// Empty text shows the full list again; search_list keeps its last matches but
					// is no longer displayed.
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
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
		searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int rawPosition, long id) {
				return false;
			}

		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int rawPosition, long id) {
				// The bounds check below skips the header row (position -1) and the footer
				// (position equal to the list size).
				int position = rawPosition - HEADER_VIEW_COUNT;
				// while a search is shown, positions refer to the search results
				List<Contact> shown = TextUtils.isEmpty(searchEdt.getText()) ? list
						: search_list;
				if (position >= 0 && position < shown.size()) {
					Contact contact = shown.get(position);
					controller.goUserDetailActivity(getActivity(), contact);
				}
			}

		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded first so the pull-to-refresh list keeps its own scroll handling.
				listView.onScrollStateChanged(view, scrollState);
				if (!isRequesting) {
					// Loads more only when idle, the server reported more rows than the window has
					// reached, and the footer is the last visible row; total 1500 with start 1000
					// qualifies, total 1000 with start 1000 does not.
					if (totalCount > start) {
						boolean loadMore = false;
						// Any exception while locating the footer is treated as the footer not
						// being reached.
						try {
							loadMore = view.getPositionForView(loadMoreView) == view
									.getLastVisiblePosition();
						} catch (Exception e) {
							e.printStackTrace();
							loadMore = false;
						}
						if (loadMore) {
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
				// Ignored while a request runs. With a network the list is emptied and the window
				// reset to 0 to 999 before refetching; without one, message 1000 ends the refresh
				// and shows the no-connection toast.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getActivity())) {
						list.clear();
						adapter.notifyDataSetChanged();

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

	@Override
	public void onDestroyView() {
		// Pairs with addView in onCreateView so the overlay does not outlive the fragment's view.
		windowManager.removeView(indexText);
		super.onDestroyView();
	}

	/**
	 * tempList stages results inside the handler before they join list; list holds every loaded
	 * contact as appended sorted batches, and search_list holds the current filter matches.
	 */
	private List<Contact> tempList = new ArrayList<Contact>();
	private List<Contact> list = new ArrayList<Contact>();
	private List<Contact> search_list = new ArrayList<Contact>();

	/**
	 * isRequesting blocks overlapping refreshes and loads and lets a late worker drop its reply;
	 * isResume gates toasts; requestId counts from 1, so arg1 0 marks a message not sent by a
	 * worker.
	 */
	private boolean isRequesting = false;
	private boolean isResume = false;
	private int requestId = 0;

	private void getData() {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			// 30 * 1000 ms is 30 seconds; if no accepted message arrives first, timeout sends
			// 1001, which ends the request in the handler.
			myHandler.postDelayed(timeout, 30 * 1000);
			if (getActivity() instanceof OnUnitContactFragmentListener) {
				((OnUnitContactFragmentListener) getActivity()).onLoadStart();
			}
			// The error text and preferences are obtained on the calling thread before the worker
			// starts.
			final String cannotConnect = getString(R.string.cannot_connection_server);
			final SharedPreferences preferences = getActivity()
					.getSharedPreferences("config", Context.MODE_PRIVATE);
			// Each request gets a fresh number, sent as arg1 with its reply, so the handler can
			// tell a reply from an earlier request.
			final int myRequest = ++requestId;
			new Thread() {
				public void run() {
					super.run();
					// The message starts as 1004 carrying the cannot-connect text and stays that
					// way if the result is null or its code is not 2.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = cannotConnect;
					msg.arg1 = myRequest;
					String userId = preferences.getString("userid", "");
					try {
						Thread.sleep(100);
						String result = HttpDoctorService.myService(userId);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Code 2 is the only code taken as success; result.total gives the
							// server's row count and result.result the rows.
							if (obj.getInt("code") == 2) {
								int total = obj.getJSONObject("result").getInt("total");
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("result");
								List<Contact> results = new ArrayList<Contact>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									Contact data = new Contact();
									data.setId(resObj.getString("p_id"));
									data.setName(resObj.getString("name"));
									data.setImg(resObj.getString("imgurl"));
									data.setType(resObj.getInt("type"));
									// Every contact from this call is marked as a friend.
									data.setFriend(true);
									results.add(data);
								}

								// Sort keys are filled in before Collections.sort, which orders by
								// Contact's own compareTo.
								for (Contact temp : results) {
									temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp
											.getName()));
								}
								Collections.sort(results);
								msg.obj = results;
								msg.arg2 = total;
								msg.what = 1003;
							}
						}
					} catch (Exception e) {
						// Any failure, JSON parsing included, becomes 1002 carrying the exception,
						// whose message the handler adds to its toast.
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout message has already cleared isRequesting, this late result is
					// dropped; a result from an earlier request is also ignored by the handler.
					if (isRequesting)
						myHandler.sendMessage(msg);
				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Created on the thread that creates the fragment, so every coded message is handled there;
	 * overriding dispatchMessage lets one shared tail run after each message.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// A posted runnable has no message code of its own, and a result from an earlier
			// request is stale; neither touches the timeout, the views or isRequesting.
			if (msg.getCallback() != null
					|| (msg.arg1 != 0 && msg.arg1 != requestId)) {
				return;
			}
			// Any accepted message ends the request, so the pending timeout is cancelled, even for
			// a 1000 sent with no request running.
			removeCallbacks(timeout);
			if (isAdded()) {
				switch (msg.what) {
				case 1000:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					showToast(getString(R.string.no_connection));
					break;
				case 1001:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					// Toasts only if a request was still marked running when the timeout fired.
					if (isRequesting) {
						showToast(getString(R.string.connection_timeout));
					}
					break;
				case 1002:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					// The toast joins the fixed prefix and the exception's own message.
					showToast(getString(R.string.contection_excption)
							+ ((Exception) msg.obj).getMessage());
					break;
				case 1003:
					// The worker's results and the paging window are merged into list only here, on
					// the handler's thread, so the adapter never sees a list being built.
					if (msg.obj != null) {
						// A first success with total 1500 leaves start 1000 and end 1999.
						totalCount = msg.arg2;
						start = end + 1;
						end = end + ROW_COUNT;
						tempList.addAll((List<Contact>) msg.obj);
					}
					list.addAll(tempList);
					tempList.clear();
					// A host activity that implements the listener receives the whole merged list
					// after each success.
					if (getActivity() instanceof OnUnitContactFragmentListener) {
						((OnUnitContactFragmentListener) getActivity())
								.onLoadFinish(list);
					}
					adapter.notifyDataSetChanged();
					// The refresh header shows the update text followed by the current local date
					// and time.
					listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ new Date().toLocaleString());
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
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
				default:
					break;
				}
				isRequesting = false;
			}
		}
	};

	/**
	 * Sends 1001 instead of touching views itself, so the timeout takes the same handler path as
	 * every other outcome.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {

			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		};
	};

	@Override
	public void onResume() {
		// Toasts are shown only between onResume and onPause.
		isResume = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		isResume = false;
		super.onPause();
	}

	/**
	 * Optional host callbacks: onLoadStart when a request begins and onLoadFinish with the full
	 * list after each merge.
	 */
	public interface OnUnitContactFragmentListener {
		public void onLoadStart();

		public void onLoadFinish(List<Contact> list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garrivik.medicalcircle.ys.action.event");
		// Registered on the activity from onCreate until onDestroy, covering the fragment's whole
		// lifetime.
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only type 2 events trigger clickRefresh; a missing type reads as -1 and is ignored.
			int type = intent.getIntExtra("type", -1);
			if (type == 2) {
				listView.clickRefresh();
			}
		}
	};
}
