/*
 * Shows the user's blacklist as a paged, searchable contact list. Pages are fetched on a worker
 * thread and handed to myHandler on the UI thread, which merges them into list and redraws. A long
 * press can remove a contact, and a result for request code 6 can add contacts; both run on worker
 * threads and report through defaultHandler, which shows and dismisses a progress dialog. Both
 * paths share the isRequesting flag, so while any request is pending, pull-to-refresh and scroll
 * loading do nothing. An activity that implements OnAssistantContactFragmentListener is told when
 * a page load starts and is given the whole list after each merge, add or removal.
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
import com.garrivik.service.http.HttpPatientService;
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

public class BackListFragment extends Fragment implements View.OnClickListener {
	/**
	 * Result codes for defaultHandler only; they differ from its 1000–1004 status codes so that
	 * both kinds can share one switch.
	 */
	private static final int MSG_ADD_SUCCESS = 1;
	private static final int MSG_REMOVE_SUCCESS = 2;
	private static final int HEADER_VIEW_COUNT = 1;// listview header总数

	private TextView foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;
	private SideBar indexBar;
	private TextView indexText;
	private EditText searchEdt;
	private Button cancelBtn;

	private PullToRefreshListview listView;
	private ContactAdapter adapter;
	private ContactAdapter search_adapter;

	/**
	 * Paging state: totalCount comes from the server, start is the first row of the next page to
	 * fetch, and end is the last row of that page, in steps of ROW_COUNT.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;
	private int start = 0;
	private int end = 999;
	/**
	 * Staging list for the latest page; it is filled and emptied in the same 1003 case, so it is
	 * empty between messages.
	 */
	private List<Contact> tempList = new ArrayList<Contact>();
	private List<Contact> list = new ArrayList<Contact>();
	private List<Contact> search_list = new ArrayList<Contact>();
	/**
	 * Set when any request starts and cleared by whichever handler processes its reply or timeout;
	 * workers check it before posting, so a cleared flag discards their result.
	 */
	private boolean isRequesting = false;
	private boolean isResume = false;
	/**
	 * Incremented for each page load; the worker tags its message with this value in arg1 so older
	 * loads can be recognised and ignored.
	 */
	private int loadSeq = 0;

	private ClientController controller;
	WindowManager windowManager;
	private String workplace;
	private String userId;

	/**
	 * Shared by list loading and its timeout. Any message of the current load cancels the pending
	 * timeout first, and isRequesting is cleared after the switch, so a worker that finishes after a
	 * timeout sees false and drops its result. Codes: 1000 no network, 1001 timeout, 1002 exception
	 * in obj, 1003 page loaded, 1004 text (or null) in obj.
	 */
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			// The timeout runnable's own message only posts 1001.
			if (msg.getCallback() == timeout)
				return;
			// Results of a load that a newer load has replaced are dropped.
			if (msg.arg1 != 0 && msg.arg1 != loadSeq)
				return;
			// Any surviving message of the current load cancels the 30-second timeout so no late
			// 1001 follows a real reply.
			removeCallbacks(timeout);
			// A reply that arrives after the fragment left its activity touches no view or resource.
			if (!isAdded())
				return;
			switch (msg.what) {
			case 1003:
				// The worker's page arrives in obj, is staged in tempList and merged into list here
				// on the UI thread. When this is replayed from onCreateView, obj is null and this
				// only redraws.
				if (msg.obj != null) {
					tempList.addAll((List<Contact>) msg.obj);
					totalCount = msg.arg2;
					// Example: after the first page start goes from 0 to 1000 and end from 999 to
					// 1999, so the next getData asks for page 1000 / 1000 + 1 = 2.
					start = end + 1;
					end += ROW_COUNT;
				}
				list.addAll(tempList);
				tempList.clear();
				loadFinish();
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				break;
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
				// The timeout toast appears only while a request is still flagged; the flag is
				// cleared at the end of this method.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// In this case obj is the exception the worker caught, and its message is appended
				// to the toast.
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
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
	 * Posted by getData with a delay; when it runs it sends a separate 1001 message that carries
	 * no callback and no sequence number.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact, container, false);
		controller = ClientController.getController(getActivity());
		workplace = getActivity().getIntent().getStringExtra("workplace");
		userId = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
		listView = (PullToRefreshListview) view.findViewById(R.id.listView);

		// 添加加载更多按钮
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		// The footer only shows progress or a retry hint; it is not meant to be tapped as a list
		// item.
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);

		indexBar = (SideBar) view.findViewById(R.id.sideBar);
		indexText = (TextView) inflater.inflate(R.layout.listview_index, null);
		indexText.setVisibility(View.INVISIBLE);

		windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		// The index letter floats in its own window above the activity; it must be removed in
		// onDestroyView or the window would outlive this view.
		windowManager.addView(indexText, lp);

		indexBar.setTextView(indexText);
		// The adapters are built over the list and search_list fields, which the rest of the code
		// changes in place before calling notifyDataSetChanged.
		adapter = new ContactAdapter(getActivity(), list, 1);
		search_adapter = new ContactAdapter(getActivity(), search_list, 1);
		listView.setAdapter(adapter);
		indexBar.setListView(listView);

		searchEdt = (EditText) view.findViewById(R.id.search_edit);
		cancelBtn = (Button) view.findViewById(R.id.search_cancel_button);
		setListener();

		// When the view is rebuilt, the list field still holds earlier rows; replaying 1003 with a
		// null obj redraws them instead of fetching again.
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
			searchEdt.setText("");
			break;
		}
	}

	private void setListener() {
		cancelBtn.setOnClickListener(this);

		searchEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Upper-casing lets a typed pinyin query match the sort keys, which are pinyin
				// head letters.
				String condition = text.toString().toUpperCase();
				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);
					// A pinyin query is matched against sort keys and anything else against names,
					// by substring; the results are rebuilt from the full list on each keystroke.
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
					// Swapping adapters switches the list between search results and the full
					// list, which is why shown() picks the list by the same empty-text test.
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				} else {
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}

		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts the one header row; the upper bound also excludes the footer, so a
				// press on either does nothing.
				final int pos = position - HEADER_VIEW_COUNT;
				if (pos > -1 && pos < shown().size()) {
					showMenuDialog(pos);
				}
				return true;
			}

		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int index = position - HEADER_VIEW_COUNT;
				if (index >= 0 && index < shown().size()) {
					Contact contact = shown().get(index);
					controller.goUserDetailActivity(getActivity(), contact);
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// More pages exist while the server total exceeds the next start row; for example,
				// with totalCount 1500 and start 1000, reaching the footer loads page 2.
				if (!isRequesting && totalCount > start) {
					boolean scrollEnd = false;
					try {
						// The footer counts as reached only when it is the last visible row; any
						// exception here is treated as not reached.
						if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition())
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
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}

		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A refresh while a request is pending is ignored; without a network it only shows
				// the no-connection state.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getActivity())) {
						list.clear();
						adapter.notifyDataSetChanged();
						// Resets paging to the first page; totalCount keeps its old value until
						// the next successful page replaces it.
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

	/** The list on screen: the search results while a search is shown. */
	private List<Contact> shown() {
		return TextUtils.isEmpty(searchEdt.getText()) ? list : search_list;
	}

	private void showMenuDialog(final int pos) {
		ListDialog.Builder builder = new ListDialog.Builder(getActivity());
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.delete));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					// The row is looked up again when the option is chosen, using whichever list
					// is on screen then.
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

	private void loadFinish() {
		// The listener receives the live list itself, after every page merge, add or removal, but
		// not after failures, so an onLoadStart may have no matching onLoadFinish.
		if (getActivity() instanceof OnAssistantContactFragmentListener) {
			((OnAssistantContactFragmentListener) getActivity()).onLoadFinish(list);
		}
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			// A reply within 30 seconds cancels this; otherwise myHandler receives 1001 and clears
			// isRequesting, which makes the late worker drop its result.
			myHandler.postDelayed(timeout, 30000);

			if (getActivity() instanceof OnAssistantContactFragmentListener) {
				((OnAssistantContactFragmentListener) getActivity()).onLoadStart();
			}

			// Captured so the worker's reply can be matched against loadSeq later.
			final int seq = ++loadSeq;
			// Converts the zero-based start row to a one-based page number: start 0 gives page 1,
			// start 1000 gives page 2.
			final int pageNo = start / ROW_COUNT + 1;
			// Resource strings and preferences are read here on the UI thread and passed to the
			// worker as final locals.
			final String cannotConnect = getString(R.string.cannot_connection_server);
			final String userId = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
			new Thread() {

				public void run() {
					super.run();
					Message msg = new Message();
					// The default reply is the cannot-connect text, used when the server returns
					// nothing or a code other than 2.
					msg.what = 1004;
					msg.obj = cannotConnect;
					msg.arg1 = seq;
					try {
						Thread.sleep(100);
						// The page size sent as a string matches ROW_COUNT, so the paging
						// arithmetic above lines up with the server's pages.
						String result = HttpPatientService.getBlackList(userId, "1000", pageNo + "");
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Code 2 is the only reply treated as success; totalCount and the rows
							// are read only in that case.
							if (obj.getInt("code") == 2) {// search success
								msg.arg2 = obj.getJSONObject("result").getInt("totalCount");
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
								List<Contact> rows = new ArrayList<Contact>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									Contact data = new Contact();
									data.setId(resObj.getString("to_id"));
									data.setBl_id(resObj.getString("id"));
									data.setName(resObj.getString("to_name"));
									data.setImg(resObj.getString("to_imgurl"));
									data.setFriend(true);
									rows.add(data);
								}
								msg.obj = rows;

								// Sort keys are filled before sorting; the sort orders only this
								// page, and pages are appended in the order they arrive.
								for (Contact temp : rows) {// 从中文转换为拼音首字母
									temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getName()));
								}

								Collections.sort(rows);
								msg.what = 1003;// request success
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}

					// Skips posting when a timeout has already cleared the flag.
					if (isRequesting)
						myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	private void showToast(String text) {
		// Toasts are shown only between onResume and onPause, so replies that arrive in the
		// background stay silent.
		if (isResume)
			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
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
		// Registered on the activity for this fragment's whole lifetime and unregistered in
		// onDestroy.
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
			// Only broadcasts whose type extra is 2 reach the list; any other type, or a missing
			// extra (-1), is ignored.
			if (intent.getIntExtra("type", -1) == 2)
				listView.clickRefresh();
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 6 returns the selected contacts under the selects extra.
		case 6:
			if (resultCode == Activity.RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<Contact> tempList = (ArrayList<Contact>) data.getSerializableExtra("selects");

				// 过滤列表中已有联系人
				for (int i = tempList.size() - 1; i >= 0; i--) {
					if (!userId.equals(tempList.get(i).getId())) {
						loop: for (Contact item : list) {
							if (tempList.get(i).getId().equals(item.getId())) {
								tempList.remove(i);
								break loop;
							}
						}
					} else {
						tempList.remove(i);
					}
				}

				// If every selection was filtered out, no request is made and the user is told
				// they are already added.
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

	private void doRemove(final Contact contact) {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			// The dialog cannot be cancelled, so it stays up until defaultHandler dismisses it on
			// a reply, error or timeout.
			getDefaultProgressDialog(getString(R.string.removing), false);

			isRequesting = true;
			// Remove and add share a 20-second timeout that goes to defaultHandler as
			// defaultTimeoutOk.
			defaultHandler.postDelayed(defaultTimeout, 20000);
			final String cannotConnect = getString(R.string.cannot_connection_server);
			new Thread() {

				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = defaultMsg;
					msg.obj = cannotConnect;
					try {
						Thread.sleep(1000);
						String result = HttpPatientService.detBlackList(contact.getBl_id());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								// Success needs both code 2 and a detBlackList value of 1; any
								// other value yields a failure text, and a code other than 2
								// yields the server's desc.
								if (obj.getJSONObject("result").getInt("detBlackList") == 1) {
									msg.what = MSG_REMOVE_SUCCESS;
									// The contact travels in the message and the handler removes
									// it from list on the UI thread.
									msg.obj = contact;
								} else {
									msg.obj = getString(R.string.remove_failure);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = defaultException;
					}

					// A reply that arrives after the timeout cleared the flag is discarded.
					if (isRequesting)
						defaultHandler.sendMessage(msg);
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(defaultConnError);
		}
	}

	private void doAdd(final ArrayList<Contact> tempList) {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			getDefaultProgressDialog(getString(R.string.adding), false);

			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000);
			final String cannotConnect = getString(R.string.cannot_connection_server);
			new Thread() {

				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = defaultMsg;
					msg.obj = cannotConnect;
					try {
						Thread.sleep(1000);
						ArrayList<String> ids = new ArrayList<String>();
						for (Contact temp : tempList) {
							ids.add(temp.getId());
						}
						// Sends all selected ids in one call; on success the same contacts are
						// appended to list by defaultHandler.
						String result = HttpDoctorService.addHelper(userId, ids);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								if (obj.getJSONObject("result").getInt("addHelper") == 1) {
									msg.what = MSG_ADD_SUCCESS;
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
						msg.what = defaultException;
					}

					if (isRequesting)
						defaultHandler.sendMessage(msg);
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(defaultConnError);
		}
	}

	/**
	 * Status codes for defaultHandler; they reuse the values of myHandler's codes but are sent
	 * only to defaultHandler.
	 */
	private final int defaultConnError = 1000;
	private final int defaultTimeoutOk = 1001;
	private final int defaultException = 1002;
	private final int defaultMsg = 1004;

	/**
	 * The progress dialog currently shown for an add or removal, or null when none is showing.
	 */
	ProgressDialog dialog = null;

	private final Handler defaultHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			// The timeout runnable's own message only posts defaultTimeoutOk.
			if (msg.getCallback() == defaultTimeout)
				return;
			// Every real reply cancels the timeout and closes the dialog before the fragment's
			// state is checked.
			removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			// When the fragment is detached, the message is ignored and isRequesting stays as it
			// was.
			if (isAdded()) {
				switch (msg.what) {
				case MSG_REMOVE_SUCCESS:
					// Removes the first element equal to the contact; search results hold the same
					// objects as list, so a contact picked from search is found here.
					list.remove(msg.obj);
					loadFinish();
					adapter.notifyDataSetChanged();
					break;
				case MSG_ADD_SUCCESS:
					// Appends the contacts that survived the duplicate filter in onActivityResult,
					// at the end of the list without re-sorting.
					list.addAll((List<Contact>) msg.obj);
					loadFinish();
					adapter.notifyDataSetChanged();
					break;
				case defaultTimeoutOk:
					if (isRequesting) {
						showToast(getString(R.string.connection_timeout));
					}
					break;
				case defaultConnError:
					showToast(getString(R.string.no_connection));
					break;
				case defaultException:
					showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
					break;
				case defaultMsg:
					if (msg.obj != null) {
						showToast((String) msg.obj);
					}
					break;
				}
				isRequesting = false;
			}
		}

	};
	private final Runnable defaultTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = defaultTimeoutOk;
			defaultHandler.sendMessage(msg);
		}
	};

	/**
	 * Replaces the dialog field with a new dialog; if the dialog is cancelled, only the pending
	 * timeout is removed.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}

	/**
	 * Returns true only if a dialog was showing, and clears the field so a second call does
	 * nothing.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	/**
	 * Implemented by the host activity to follow page loads; the fragment checks for it with
	 * instanceof and skips it otherwise.
	 */
	public interface OnAssistantContactFragmentListener {
		void onLoadStart();

		void onLoadFinish(List<Contact> list);
	}

}
