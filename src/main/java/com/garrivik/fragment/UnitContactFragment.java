/*
 * Loads the contacts of the workplace named in the host activity's intent from an HTTP service on
 * a background thread, and shows them in a pull-to-refresh list with a side index bar and a search
 * box. getData bumps requestId, arms a 30-second timeout and posts one result message to
 * myHandler. On the main thread the handler drops stale replies, fills list, updates the footer
 * and clears isRequesting. Typing filters list into search_list and swaps the adapter, and item
 * clicks map positions back into whichever of the two lists is shown. A broadcast whose type extra
 * is 2 starts a refresh through the list view.
 */
package com.garrivik.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.ContactAdapter;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.PullToRefreshListview.OnRefreshListener;
import com.garrivik.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnitContactFragment extends Fragment implements OnClickListener {

	private ClientController controller;

	private PullToRefreshListview listView;
	private EditText searchEdt;
	private SideBar indexBar;
	/**
	 * Hosts indexText as a floating overlay window. It is added in onCreateView and removed in
	 * onDestroyView, so those two calls must stay paired.
	 */
	WindowManager windowManager;
	private TextView indexText;
	private Button cancelBtn;

	private TextView foot_more;
	private ProgressBar foot_progress;
	/**
	 * Paging state. totalCount is the server's reported total, and start/end move forward by
	 * ROW_COUNT on each reply that carries data: 0..999 becomes start 1000, end 1999. Load-more on
	 * scroll fires only while totalCount > start.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;
	private int start = 0;
	private int end = ROW_COUNT - 1;
	/**
	 * Staging buffer, filled and drained only inside the 1003 case of myHandler.
	 */
	private List<Contact> tempList = new ArrayList<Contact>();
	private List<Contact> list = new ArrayList<Contact>();
	private List<Contact> search_list = new ArrayList<Contact>();
	private ContactAdapter adapter;
	private ContactAdapter search_adapter;
	private View loadMoreView;

	private String workplace;

	/**
	 * True from getData until myHandler handles a message while attached. While it is set, refresh
	 * and load-more are ignored, and the worker thread sends nothing once it has been cleared.
	 */
	private boolean isRequesting = false;

	/**
	 * Incremented for each network request. The worker copies it into arg2 so that myHandler can
	 * recognise replies from superseded requests.
	 */
	private int requestId = 0;

	private boolean isResume = false;

	/**
	 * List view positions count one header row before the data, so the click handler subtracts
	 * this.
	 */
	private static final int HEADER_VIEW_COUNT = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact, container,
				false);
		controller = ClientController.getController(getActivity());
		workplace = getActivity().getIntent().getStringExtra("workplace");

		listView = (PullToRefreshListview) view.findViewById(R.id.listView);

		// Inflated without a parent and disabled so that the footer does not act as a clickable
		// item; it only shows load state text and progress.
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
		// The overlay is neither touchable nor focusable, so touches still reach the list beneath
		// it.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION,
				LayoutParams.FLAG_NOT_TOUCHABLE
						| LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(indexText, lp);
		indexBar.setTextView(indexText);

		// Two adapters, one over list and one over search_list. The search watcher swaps between
		// them rather than changing one adapter's data.
		adapter = new ContactAdapter(getActivity(), list, 1);
		search_adapter = new ContactAdapter(getActivity(), search_list, 1);
		listView.setAdapter(adapter);
		indexBar.setListView(listView);

		searchEdt = (EditText) view.findViewById(R.id.search_edit);
		cancelBtn = (Button) view.findViewById(R.id.search_cancel_button);

		setListener();

		// list is a field and outlives a recreated view. If it already holds data, an empty 1003
		// message (arg2 0, obj null) only refreshes the UI: it appends the empty tempList and
		// fetches nothing.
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
			// Clearing the text fires the watcher's empty branch, which restores the full-list
			// adapter.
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
				// The query is uppercased. If PinYinUtils reports it as pinyin, it is matched as a
				// substring of each contact's sort key; otherwise it is matched as a substring of
				// the name. search_list is rebuilt from scratch on every change.
				String condition = s.toString().toUpperCase();

				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);
					boolean search_flg = PinYinUtils.isPinYin(condition);
					search_list.clear();
					for (Contact temp : list) {
						if (search_flg) {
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

		searchEdt.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return false;
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Whether the search text is empty decides the shown list, matching the watcher's
				// adapter choice. Example: arg2 1 gives index 0. The footer, at arg2 size+1, gives
				// index size and is rejected by the bounds check, as is the header at -1.
				int position = (int) arg2 - HEADER_VIEW_COUNT;
				// while searching, the list view shows the search results
				List<Contact> shown = TextUtils.isEmpty(searchEdt.getText()) ? list
						: search_list;
				if (position >= 0 && position < shown.size()) {
					Contact contact = shown.get(position);
					controller.goUserDetailActivity(getActivity(), contact);
				}
			}
		});
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);

				if (!isRequesting) {
					if (totalCount > start) {
						boolean isLoadMore = false;

						try {
							// More is loaded only when the footer is the last visible row. Any
							// exception from the position lookup is treated as "not at the end".
							if (view.getPositionForView(loadMoreView) == view
									.getLastVisiblePosition()) {
								isLoadMore = true;
							}
						} catch (Exception e) {
							isLoadMore = false;
							e.printStackTrace();
						}
						if (isLoadMore) {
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
				// Ignored while a request is in flight. Online, the list is emptied and paging is
				// reset to the first window before reloading; offline, the no-connection message
				// 1000 is sent directly.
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
		windowManager.removeView(indexText);
		super.onDestroyView();
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			// myId pins this request's identity for the worker thread. The timeout runnable fires
			// after 30 s unless a later message removes it.
			final int myId = ++requestId;
			myHandler.postDelayed(timeout, 30000L);
			if (getActivity() instanceof OnUnitContactFragmentListener) {
				((OnUnitContactFragmentListener) getActivity()).onLoadStart();
			}
			final String cannotConnect = getString(R.string.cannot_connection_server);
			// Reads the user id from the "config" preferences, defaulting to "" when absent.
			final String userId = getActivity().getSharedPreferences(
					"config", Context.MODE_PRIVATE).getString(
					"userid", "");
			new Thread() {

				@Override
				public void run() {
					super.run();
					// The message defaults to 1004 with the cannot-connect text. It stays that way
					// when the reply is null or its code is not 2, so either case shows that
					// toast.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = cannotConnect;
					try {
						sleep(100);
						String result = HttpUserService.getLinkManByWork(
								userId, workplace);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								// arg1 carries the server's total, which becomes totalCount in the
								// 1003 case.
								msg.arg1 = obj
										.getJSONObject("result")
										.getInt("total");
								JSONArray resArray = obj.getJSONObject(
										"result").getJSONArray(
										"result");
								// items belongs to this request only. The 1003 handler on the main
								// thread moves it into tempList and list, so they are changed only
								// there.
								List<Contact> items = new ArrayList<Contact>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									Contact data = new Contact();
									data.setId(resObj.getString("contact_id"));
									data.setName(resObj
											.getString("contact_name"));
									data.setImg(resObj.getString("imgurl"));
									data.setType(resObj.getInt("type"));

									data.setFriend(true);
									items.add(data);
								}

								for (Contact temp : items) {
									temp.setSortKey(PinYinUtils
											.getPinYinHeadChar(temp.getName()));
								}

								// Sort keys are set first, so the sort, which uses Contact's own
								// ordering, runs after every key exists.
								Collections.sort(items);

								msg.obj = items;
								msg.what = 1003;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// myId is at least 1, so this reply is subject to the stale check. Messages
					// with arg2 0 (1000, 1001 and the resent 1003) always pass.
					msg.arg2 = myId;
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
	 * A reply from a request other than the current one is dropped. Every other message cancels
	 * the pending timeout. UI work and clearing isRequesting happen only
	 * while the fragment is attached; a message that arrives after detach leaves isRequesting as
	 * it was.
	 */
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			// Example: request 3 times out, its 1001 clears isRequesting, and a late reply tagged
			// 3 is dropped here. It is also dropped if request 4 has already started, because 3 no
			// longer equals requestId.
			if (msg.arg2 != 0 && (msg.arg2 != requestId || !isRequesting)) {
				return;
			}
			super.dispatchMessage(msg);
			// The posted timeout runnable leaves the state alone; its 1001 message follows.
			if (msg.getCallback() != null) {
				return;
			}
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
					// A 1001 that arrives while no request is pending updates the footer but shows
					// no toast.
					if (isRequesting) {
						showToast(getString(R.string.connection_timeout));
					}
					break;
				case 1002:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					// The toast text is the generic error string followed by the exception's own
					// message.
					showToast(getString(R.string.contection_excption)
							+ ((Exception) msg.obj).getMessage());
					break;
				case 1003:
					// getLinkManByWork sends every colleague at once, so a reply replaces the list.
					if (msg.obj != null) {
						list.clear();
						tempList.clear();
						tempList.addAll((List<Contact>) msg.obj);
						totalCount = msg.arg1;
						// Advances the paging window so that totalCount > start decides whether
						// scrolling may load again.
						start = end + 1;
						end = end + ROW_COUNT;
					}
					// With obj null, tempList is empty here and list is unchanged; only the
					// listener and views are refreshed.
					list.addAll(tempList);
					tempList.clear();
					if (getActivity() instanceof OnUnitContactFragmentListener) {
						((OnUnitContactFragmentListener) getActivity())
								.onLoadFinish(list);
					}
					adapter.notifyDataSetChanged();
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
				}
				// Cleared after every handled message, including the offline 1000, so the next
				// refresh or load-more can start.
				isRequesting = false;
			}
		};
	};

	/**
	 * Runs through myHandler as a callback, which returns early and leaves the state alone, then
	 * sends 1001 with arg2 0 so the timeout case is never treated as stale.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private void showToast(String text) {
		// Toasts are shown only between onResume and onPause, so results that arrive while paused
		// are silent.
		if (isResume) {
			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		isResume = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		isResume = false;
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garrivik.medicalcircle.ys.action.event");
		// Registered on the activity here and unregistered in onDestroy; the two calls must stay
		// paired.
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
			// Broadcasts without a type extra read as -1 and are ignored.
			if (intent.getIntExtra("type", -1) == 2) {
				listView.clickRefresh();
			}
		}
	};

	/**
	 * Optional callbacks for the host activity. onLoadStart is called when each network request
	 * begins, and onLoadFinish receives the whole list after every 1003 message.
	 */
	public interface OnUnitContactFragmentListener {
		/**
		 * 需要重新加载好友数据的时候触发
		 */
		public void onLoadStart();

		/**
		 * 好友加载完成时触发
		 * 
		 * @param list
		 *            好友列表
		 */
		public void onLoadFinish(List<Contact> list);
	}

}
