/*
 * Shows the signed-in user's helper contacts loaded from a server, with search filtering,
 * pull-to-refresh, a letter index overlay, a load-more footer, long-press delete and adding
 * helpers picked in another screen. Worker threads make the HTTP calls and post one Message to a
 * Handler, which changes the lists and views. Loads go through myHandler; add and remove go
 * through defaultHandler with a progress dialog. Each request posts a timeout runnable that its
 * handler cancels on the first result. The shared isRequesting flag blocks new loads while one
 * runs, decides whether a worker's result is delivered, and decides whether a timeout shows a
 * toast.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the search cancel button.
 */
public class AssistantFragment extends Fragment implements View.OnClickListener {

	private ClientController controller;
	private String workplace;
	private String userId;
	/**
	 * List positions count one header row before the data, so position 1 maps to index 0 in the
	 * backing list.
	 */
	private static final int HEADER_VIEW_COUNT = 1;
	private PullToRefreshListview listView;
	private SideBar indexBar;
	private TextView indexText;
	WindowManager windowManager;
	private EditText searchEdt;
	private Button cancelBtn;
	/**
	 * totalCount comes from the server's total; start and end bound the next page of ROW_COUNT
	 * rows, starting at 0 to 999.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;
	private int start = 0;
	private int end = ROW_COUNT - 1;
	/**
	 * tempList is filled by the load worker and moved into list when MSG_LOAD_FINISH is handled.
	 * list holds every loaded helper, and search_list holds the matches for the current search
	 * text.
	 */
	private List<Contact> tempList = new ArrayList<Contact>();
	private List<Contact> list = new ArrayList<Contact>();
	private List<Contact> search_list = new ArrayList<Contact>();
	private ContactAdapter adapter;
	private ContactAdapter search_adapter;
	private boolean isRequesting = false; // 标示符，目的为防止重复请求
	/**
	 * Message codes for defaultHandler; they do not overlap the 1000 to 1004 codes shared by both
	 * handlers.
	 */
	private static final int MSG_ADD_SUCCESS = 1;
	private static final int MSG_REMOVE_SUCCESS = 2;
	/**
	 * Set between onResume and onPause; showToast shows nothing while it is false.
	 */
	private boolean isResume = false;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact, container, false);
		controller = ClientController.getController(getActivity());
		workplace = getActivity().getIntent().getStringExtra("workplace");
		userId = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
		listView = (PullToRefreshListview) view.findViewById(R.id.listView);
		// The footer is not clickable; its list position is compared with the last visible
		// position to detect scrolling to the bottom.
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		indexBar = (SideBar) view.findViewById(R.id.sideBar);
		// indexText is added as its own window, not touchable and not focusable, so touches pass
		// through it; onDestroyView must remove it again.
		indexText = (TextView) inflater.inflate(R.layout.listview_index, null);
		indexText.setVisibility(View.INVISIBLE);
		windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		windowManager.addView(indexText, lp);
		indexBar.setTextView(indexText);
		// Both adapters wrap the live lists, so clearing or filling list or search_list and then
		// calling notifyDataSetChanged updates the screen.
		adapter = new ContactAdapter(getActivity(), list, 1);
		search_adapter = new ContactAdapter(getActivity(), search_list, 1);
		listView.setAdapter(adapter);
		indexBar.setListView(listView);
		searchEdt = (EditText) view.findViewById(R.id.search_edit);
		cancelBtn = (Button) view.findViewById(R.id.search_cancel_button);
		setListener();
		// list is a field, so it keeps its rows when the view is recreated; then MSG_LOAD_FINISH
		// only refreshes the views from the existing data without a network call.
		if (list.size() == 0) {
			getData();
		} else {
			myHandler.obtainMessage(MSG_LOAD_FINISH).sendToTarget();
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_cancel_button:
			// An empty text runs the else branch of onTextChanged, which puts the full-list
			// adapter back.
			searchEdt.setText("");
			break;
		}
	}

	private void setListener() {
		cancelBtn.setOnClickListener(this);
		searchEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The upper-cased text is matched against each sort key when PinYinUtils.isPinYin
				// accepts it, otherwise against the name. For example, typing "zs" searches for
				// "ZS" in the sort keys.
				String condition = s.toString().toUpperCase();
				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);
					boolean isPinYin = PinYinUtils.isPinYin(condition);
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
					// The list view's adapter is swapped on each change, so shown() and the
					// adapter on screen always refer to the same list.
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				} else {
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Converts the view position to an index, then checks it against whichever list is
				// on screen.
				int pos = arg2 - HEADER_VIEW_COUNT;
				if (pos > -1 && pos < shown().size()) {
					showMenuDialog(pos);
				}
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				int position = arg2 - HEADER_VIEW_COUNT;
				if (position >= 0 && position < shown().size()) {
					Contact contact = shown().get(position);
					controller.goUserDetailActivity(getActivity(), contact);
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Passes the event on to the list's own handler as well, so pull-to-refresh keeps
				// working alongside the load-more check.
				listView.onScrollStateChanged(view, scrollState);
				// 无网络请求 或 客户端所有项都已显示 或 服务器无更多数据
				if (!isRequesting && totalCount > start) {
					boolean scrollEnd = false;
					try {
						// The footer is the last row, so its position equals the last visible
						// position only when the list is scrolled to the bottom. Exceptions are
						// treated as "not at the end".
						if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition()) {
							scrollEnd = true;
						}
					} catch (Exception e) {
						scrollEnd = false;
						e.printStackTrace();
					}
					if (scrollEnd) {
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(android.view.View.VISIBLE);
						getData();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Refresh does nothing while a request is running. Otherwise it empties the list
				// and resets the page window to 0 to 999 before reloading.
				if (!isRequesting) {
					foot_progress.setVisibility(android.view.View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getActivity())) {
						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						// Without a network, this message ends the refresh animation and shows the
						// no-connection toast.
						myHandler.sendEmptyMessage(MSG_NO_NETWORK);
					}
				}
			}
		});

		listView.setItemsCanFocus(true);
	}

	/** The list on screen: the search results while a search is shown. */
	private List<Contact> shown() {
		return TextUtils.isEmpty(searchEdt.getText()) ? list : search_list;
	}

	/**
	 * 显示好友操作的menu dialog
	 * 
	 */
	private void showMenuDialog(final int pos) {
		// The menu has a single entry, delete, at index 0.
		ListDialog.Builder builder = new ListDialog.Builder(getActivity());
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.delete));
		builder.setOnClickListener(new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					// pos is fixed when the menu opens and indexes the list on screen.
					doRemove(shown().get(pos));
				}

			}
		});
		builder.show();
	}

	@Override
	public void onDestroyView() {
		// Pairs with the addView in onCreateView.
		windowManager.removeView(indexText);
		super.onDestroyView();
	}

	private final static int MSG_LOAD_FINISH = 1003;
	private final static int MSG_NO_NETWORK = 1000;
	private final static int MSG_NETWORK_TIMEOUT = 1001;
	private final static int MSG_NETWORK_EXCEPTION = 1002;
	private final static int MSG_CANNOT_CONNECTION_SERVER = 1004;
	/**
	 * Handles load results on the looper of the thread that constructed the fragment. Every case
	 * ends the refresh animation and hides the footer progress bar.
	 */
	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// For a posted runnable, super runs it, and the early return keeps that message from
			// being treated as a result. The timeout runnable then sends MSG_NETWORK_TIMEOUT back
			// as a normal message.
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			// Any delivered message but the posted timeout runnable cancels the pending 30 s
			// timeout. This stops a completed load from also showing a timeout toast later.
			this.removeCallbacks(timeout);
			switch (msg.what) {
			case MSG_NO_NETWORK:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case MSG_NETWORK_TIMEOUT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// A timeout that arrives after a result was handled finds isRequesting false and
				// shows no toast.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case MSG_NETWORK_EXCEPTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case MSG_LOAD_FINISH:
				// Appends the worker's rows to list and empties tempList, so a later
				// MSG_LOAD_FINISH with no new rows adds nothing.
				list.addAll(tempList);
				tempList.clear();
				loadFinish();
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + (new Date()).toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				break;
			case MSG_CANNOT_CONNECTION_SERVER:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			// Clears the flag after every handled message, including MSG_NO_NETWORK, so the next
			// refresh or load-more can start.
			isRequesting = false;
		}

	};

	/**
	 * Posted 30 seconds after a load starts and removed when the load's result is handled.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = AssistantFragment.MSG_NETWORK_TIMEOUT;
			myHandler.sendMessage(msg);
		}

	};

	/**
	 * Optional callbacks for the host activity; they are called only when the activity implements
	 * this interface.
	 */
	public interface OnAssistantContactFragmentListener {

		void onLoadStart();

		void onLoadFinish(List<Contact> list);
	}

	/**
	 * Passes the live list, not a copy.
	 */
	private void loadFinish() {
		if (getActivity() instanceof OnAssistantContactFragmentListener) {
			((OnAssistantContactFragmentListener) getActivity()).onLoadFinish(list);
		}
	}

	/**
	 * Without a network it only sends MSG_NO_NETWORK. Otherwise it marks a request as running,
	 * arms the 30 s timeout and starts a worker. If the timeout is handled first, isRequesting
	 * becomes false and the worker's later result is dropped.
	 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			if (getActivity() instanceof OnAssistantContactFragmentListener) {
				((OnAssistantContactFragmentListener) getActivity()).onLoadStart();
			}
			// Reads the string and user id before the thread starts, so the worker uses these
			// captured values.
			final String cannotConnect = getString(R.string.cannot_connection_server);
			final String userId = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
			new Thread() {
				@Override
				public void run() {
					super.run();
					// The default result is MSG_CANNOT_CONNECTION_SERVER with that text. It
					// applies when the response is null or its code is not 2.
					Message msg = new Message();
					msg.what = MSG_CANNOT_CONNECTION_SERVER;
					msg.obj = cannotConnect;
					try {
						sleep(100);
						String result = HttpDoctorService.getHelper(userId);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Only code 2 is parsed. The total and the rows both come from the
							// "result" object, whose "result" array holds the helpers.
							if (obj.getInt("code") == 2) {
								totalCount = obj.getJSONObject("result").getInt("total");
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("result");
								tempList.clear();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									Contact data = new Contact();
									data.setId(resObj.getString("helper_id"));
									data.setName(resObj.getString("helper_name"));
									data.setImg(resObj.getString("helper_imgurl"));
									data.setType(resObj.getInt("helper_type"));
									data.setFriend(true);// 小助手都是好友
									tempList.add(data);
								}
								// Moves the window one page ahead. With total 250, after the first
								// page start is 1000, which is greater than 250, so load-more
								// stops.
								start = end + 1;
								end = end + ROW_COUNT;
								for (Contact temp : tempList) {
									// Sort keys are set from each name's head characters before
									// sorting. Search uses these keys, and Collections.sort uses
									// Contact's natural ordering.
									temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getName()));
								}
								Collections.sort(tempList);
								msg.what = AssistantFragment.MSG_LOAD_FINISH;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The exception itself travels in obj; the handler shows its message.
						msg.obj = e;
						msg.what = AssistantFragment.MSG_NETWORK_EXCEPTION;
					}
					// Sent only while the request still counts as running, so a result that
					// arrives after the timeout is discarded.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(MSG_NO_NETWORK);
		}
	}

	private void showToast(String text) {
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
		// Registered on the activity here and unregistered in onDestroy; the two calls must stay
		// paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garrivik.medicalcircle.ys.action.event");
		getActivity().registerReceiver(receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("type", -1);
			// An event broadcast with type 2 starts a refresh through the list's clickRefresh.
			if (type == 2) {
				listView.clickRefresh();
			}
		}
	};

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 6 returns the picked helpers as a serializable ArrayList<Contact> under
		// "selects".
		case 6:
			// 成功添加助手
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<Contact> tempList = (ArrayList<Contact>) data.getSerializableExtra("selects");
				// 过滤自己和之前已添加进去的小助手
				for (int i = tempList.size() - 1; i >= 0; i--) {
					if (userId.equals(tempList.get(i).getId())) {
						tempList.remove(i);
						continue;
					}
					for (Contact item : list) {
						if (tempList.get(i).getId().equals(item.getId())) {
							tempList.remove(i);
							break;
						}
					}
				}
				// If every pick was the user or an existing helper, only the already-added toast
				// appears.
				if (tempList.size() == 0) {
					showToast(getString(R.string.is_added));
				} else {
					doAdd(tempList);
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a progress dialog the user cannot cancel and arms a 20 s timeout on defaultHandler.
	 * Success needs code 2 and delHelper equal to 1. Other outcomes carry remove_failure, the
	 * server's desc, or the default cannot-connect text.
	 */
	private void doRemove(final Contact contact) {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			getDefaultProgressDialog(getString(R.string.removing), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000);
			final String cannotConnect = getString(R.string.cannot_connection_server);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = MSG_CANNOT_CONNECTION_SERVER;
					msg.obj = cannotConnect;
					try {
						sleep(1000);
						String result = HttpDoctorService.delHelper(userId, contact.getId());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								if (obj.getJSONObject("result").getInt("delHelper") == 1) {
									msg.what = MSG_REMOVE_SUCCESS;
									// list is changed on the UI thread, when defaultHandler gets
									// the success message, and the adapter is notified there.
									msg.obj = contact;
								} else {
									msg.obj = getString(R.string.remove_failure);
								}
							} else {
								// A code other than 2 shows the server's own desc text.
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = MSG_NETWORK_EXCEPTION;
					}
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(MSG_NO_NETWORK);
		}
	}

	/**
	 * Sends the ids of the filtered picks in one call. Success needs code 2 and addHelper equal to
	 * 1, and failures are reported the same way as in doRemove.
	 */
	private void doAdd(final ArrayList<Contact> tempList) {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			getDefaultProgressDialog(getString(R.string.adding), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000);
			final String cannotConnect = getString(R.string.cannot_connection_server);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = MSG_CANNOT_CONNECTION_SERVER;
					msg.obj = cannotConnect;
					try {
						sleep(1000);
						ArrayList<String> ids = new ArrayList<String>();
						for (Contact temp : tempList) {
							ids.add(temp.getId());
						}
						String result = HttpDoctorService.addHelper(userId, ids);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								if (obj.getJSONObject("result").getInt("addHelper") == 1) {
									msg.what = MSG_ADD_SUCCESS;
									// The added helpers are appended unsorted, after the server
									// reports addHelper 1, when defaultHandler gets this message.
									msg.obj = tempList;
								} else {
									msg.obj = getString(R.string.add_failure);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = MSG_NETWORK_EXCEPTION;
					}
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(MSG_NO_NETWORK);
		}
	}

	/**
	 * Holds the dialog on screen; dismissProgressDialog clears it.
	 */
	ProgressDialog dialog = null;

	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog drops the pending timeout.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface log) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}

	/**
	 * Returns whether a dialog was open; a second call does nothing and returns false.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Posted 20 seconds after an add or remove starts.
	 */
	private final Runnable defaultTimeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = AssistantFragment.MSG_NETWORK_TIMEOUT;
			defaultHandler.sendMessage(msg);
		}

	};

	/**
	 * Any result cancels the timeout and closes the dialog, even when the fragment is no longer
	 * added. The lists, toasts and isRequesting change only while isAdded() is true.
	 */
	private final Handler defaultHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			defaultHandler.removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			if (isAdded()) {
				switch (msg.what) {
				case AssistantFragment.MSG_ADD_SUCCESS:
					list.addAll((ArrayList<Contact>) msg.obj);
					loadFinish();
					adapter.notifyDataSetChanged();
					break;
				case AssistantFragment.MSG_REMOVE_SUCCESS:
					// Removes the first element equal to the contact that was sent, using
					// Contact's equals.
					list.remove(msg.obj);
					loadFinish();
					adapter.notifyDataSetChanged();
					break;
				case AssistantFragment.MSG_NO_NETWORK:
					showToast(getString(R.string.no_connection));
					break;
				case AssistantFragment.MSG_NETWORK_TIMEOUT:
					// As in myHandler, a timeout after a handled result finds isRequesting false
					// and stays silent.
					if (isRequesting) {
						showToast(getString(R.string.connection_timeout));
					}
					break;
				case AssistantFragment.MSG_NETWORK_EXCEPTION:
					showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
					break;
				case AssistantFragment.MSG_CANNOT_CONNECTION_SERVER:
					if (msg.obj != null) {
						showToast((String) msg.obj);
					}
					break;
				}
				isRequesting = false;
			}
		}

	};
}
