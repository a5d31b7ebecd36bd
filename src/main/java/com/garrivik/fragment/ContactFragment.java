/*
 * Shows the user's contacts in a pull-to-refresh list with a letter side bar and a live search
 * box. getData fetches the list on a background thread, builds and sorts Contact rows there, and
 * posts the result to myHandler. On the UI thread the handler fills list, sets up the workplace
 * header and ends the request. A 30 s timeout runnable and the requestId counter let the handler
 * ignore late or stale replies. The scroll and refresh paths start a request only while
 * isRequesting is false, and the search box switches the list between adapter (list) and
 * search_adapter (search_list).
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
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
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFragment extends Fragment implements View.OnClickListener {

	/**
	 * Number of list positions above the first contact: 2 without the workplace header, 3 after
	 * the handler adds header3. Item clicks and both adapters subtract it.
	 */
	private int HEADER_VIEW_COUNT = 2;
	private PullToRefreshListview listView;
	private ClientController controller;
	/**
	 * Total reported by the server in the last reply; the scroll listener loads more only while it
	 * exceeds start.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;
	/**
	 * start and end move forward by ROW_COUNT on each reply that carries rows: 0..999, then
	 * 1000..1999. A refresh resets them.
	 */
	private int start = 0;
	private int end = ROW_COUNT - 1;
	/**
	 * Raised by each getData call. The reply carries it in arg2, so the handler can drop replies
	 * from requests older than the newest one.
	 */
	private int requestId = 0;
	
	private SideBar indexBar;
	private TextView indexText;
	WindowManager windowManager;
	
	/**
	 * Staging list the handler fills from a reply and then empties into list.
	 */
	private List<Contact> tempList = new ArrayList<Contact>();
	private List<Contact> list = new ArrayList<Contact>();
	private List<Contact> search_list = new ArrayList<Contact>();
	private ContactAdapter adapter;
	private ContactAdapter search_adapter;
	
	private View loadMoreView;
	private ProgressBar foot_progress;
	private TextView foot_more;
	
	private EditText searchEdt;
	private Button cancelBtn;
	
	/**
	 * Set by getData and cleared by the handler after any result message, the timeout included.
	 */
	private boolean isRequesting = false;
	/**
	 * Toasts are shown only between onResume and onPause.
	 */
	private boolean isResume = false;
	private String workplace = null;
	private View header3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact, container, false);
		controller = ClientController.getController(getActivity());
		listView = (PullToRefreshListview) view.findViewById(R.id.listView);

		// The footer cannot be clicked; its text and progress bar only show the loading state.
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView)loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar)loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		
		View header2 = inflater.inflate(R.layout.header_my_group, null);
		// Inflated once but added only by the handler, and only when a reply names a workplace.
		header3 = inflater.inflate(R.layout.header_my_workplace, null);
		listView.addHeaderView(header2);
		

		indexBar = (SideBar) view.findViewById(R.id.sideBar);
		indexText = (TextView) inflater.inflate(R.layout.listview_index, null);
		indexText.setVisibility(View.INVISIBLE);
		
		// indexText is a window overlay, not part of this view tree. It takes no focus or touches,
		// so input reaches the views beneath it. onDestroyView must remove it.
		windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				LayoutParams.TYPE_APPLICATION, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(indexText, lp);
		indexBar.setTextView(indexText);
		
		adapter = new ContactAdapter(getActivity(), list, HEADER_VIEW_COUNT);
		search_adapter = new ContactAdapter(getActivity(), search_list, HEADER_VIEW_COUNT);
		listView.setAdapter(adapter);
		indexBar.setListView(listView);
		
		
		
		searchEdt = (EditText)view.findViewById(R.id.search_edit);
		cancelBtn = (Button)view.findViewById(R.id.search_cancel_button);
		
		setListener();
		
		// If the view is rebuilt while the fragment still holds list, an empty 1003 message (obj
		// null, arg2 0) redraws the list and headers without a new request.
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
		case R.id.search_cancel_button: {
			// Clearing the text fires onTextChanged with empty text, which puts back the full
			// adapter.
			searchEdt.setText("");
		}
		default:
			break;
		}
	}
	
	private void setListener() {
		cancelBtn.setOnClickListener(this);
		
		searchEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text is upper-cased once. Pinyin input is matched as a substring of each
				// sort key, other input as a substring of the name.
				String condition = s.toString().toUpperCase();
				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);
					boolean isPinYin = PinYinUtils.isPinYin(condition);
					
					search_list.clear();
					Iterator<Contact> it = list.iterator();
					while (it.hasNext()) {
						Contact temp = it.next();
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
					// The adapter is swapped on every change, so the list always shows either the
					// full list or the current matches.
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

		searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});


		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				return false;
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 counts header rows. Position 1 is header2, and position 2 is header3 only
				// when it is present. With HEADER_VIEW_COUNT 3, a tap at 5 opens shownList index
				// 2.
				if (arg2 == 1) {
					controller.goMyGroupActivity(getActivity());
				} else if (HEADER_VIEW_COUNT == 3 && arg2 == 2) {
					controller.goUnitContactActivity(getActivity(), workplace);
				} else {
					// while a search is active the list shows the search results
					List<Contact> shownList = TextUtils.isEmpty(searchEdt.getText()) ? list : search_list;
					int position = arg2 - HEADER_VIEW_COUNT;
					// A tap on the footer lands at HEADER_VIEW_COUNT + size, which falls outside
					// this range and is ignored.
					if (position >= 0 && position < shownList.size()) {
						Contact contact = shownList.get(position);
						controller.goUserDetailActivity(getActivity(), contact);
					}
				}
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				
				// After the first reply start is 1000. With a reported total of 1500, reaching the
				// footer starts another request.
				if (!isRequesting && totalCount > start) {
					boolean scrollEnd = false;
					try {
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						// Any failure while locating the footer is treated as not being at the
						// end.
						scrollEnd = false;
						e.printStackTrace();
					}
					if (scrollEnd) {
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getData();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh during a request is ignored. Otherwise it empties the list and resets
				// the paging window before fetching.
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
						// Offline, the refresh header is still closed, through message 1000.
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});
		
		listView.setItemsCanFocus(true);
	}
	
	@Override
	public void onDestroyView() {
		// Matches the addView in onCreateView; without it the overlay stays attached to the
		// window.
		windowManager.removeView(indexText);
		super.onDestroyView();
	}

	@SuppressWarnings("deprecation")
	private void getData() {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			// The flag and the 30 s timeout are set before the thread starts. If the timeout fires
			// first, the handler clears the flag and the thread's reply is never sent.
			isRequesting = true;
			final int myId = ++requestId;
			myHandler.postDelayed(timeout, 30000L);
			// The string and the user id are read here while the fragment is attached, so the
			// thread uses only these final copies.
			final String cannotConnect = getString(R.string.cannot_connection_server);
			final String userId = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE)
					.getString("userid", "");
			new Thread() {
				@Override
				public void run() {
					super.run();
					// The default 1004 message with the connection text covers a null result and
					// any code other than 2.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = cannotConnect;
					try {
						Thread.sleep(100);
						
						String result = HttpUserService.getContactList(userId);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								msg.getData().putString("workplace", JsonUtils.getJSONString(obj.getJSONObject("result"), "workplace"));
								msg.arg1 = obj.getJSONObject("result").getInt("total");
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("result");
								
								// Rows are built in this request's own list off the UI thread. The
								// handler moves them into tempList and list on the UI thread.
								List<Contact> items = new ArrayList<Contact>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									Contact data = new Contact();
									data.setId(resObj.getString("contact_id"));
									data.setName(resObj.getString("contact_name"));
									data.setImg(resObj.getString("imgurl"));
									data.setType(resObj.getInt("type"));
									data.setFriend(true);
									items.add(data);
								}
								
								Iterator<Contact> it = items.iterator();
								while (it.hasNext()) {
									Contact temp = it.next();
									// Sort keys are set before sorting and are what the search box
									// matches pinyin input against.
									temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getName()));
								}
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
					// Results that arrive after the 30 s timeout are not delivered; the handler drops
					// a reply of a request other than the current one.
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
	
	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
		}
	}

	// 1000: no connection, 1001: timeout, 1002: exception, 1003: loaded, 1004: server error
	private final Handler myHandler = new Handler() {
		// A reply of an earlier request is dropped. Every other message but the posted timeout
		// runnable cancels the pending timeout and ends the current request.
		public void dispatchMessage(android.os.Message msg) {
			// If request 3 started after request 2 timed out, a late reply with arg2 2 is dropped.
			// Messages 1000, 1001 and the empty 1003 from onCreateView carry arg2 0 and always
			// pass.
			if (msg.arg2 != 0 && msg.arg2 != requestId) {
				return;
			}
			super.dispatchMessage(msg);
			// The posted timeout runnable arrives as a callback message. It has already sent a
			// 1001 message, which does the cleanup.
			if (msg.getCallback() != null) {
				return;
			}
			
			myHandler.removeCallbacks(timeout);
			// A detached fragment has no resources to read; only the request ends.
			if (!isAdded()) {
				isRequesting = false;
				return;
			}
			
			switch(msg.what) {
			case 1000: {
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
			}
				break;
			case 1001: {
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The timeout toast appears only if a request was still open.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
			}
				break;
			case 1002: {
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// For 1002 the thread put the caught exception in obj, and its message is added to
				// the toast.
				showToast(getString(R.string.contection_excption) + ((Exception)msg.obj).getMessage());
			}
				break;
			case 1004: {
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String)msg.obj);
				}
			}
				break;
			case 1003: {
				// getAllLinkMan sends every contact at once, so a reply replaces the list.
				if (msg.obj != null) {
					list.clear();
					tempList.addAll((List<Contact>) msg.obj);
					workplace = msg.getData().getString("workplace");
					totalCount = msg.arg1;
					// Paging moves on only for a reply with rows, e.g. start 0 and end 999 become
					// start 1000 and end 1999.
					start = end + 1;
					end += ROW_COUNT;
				}
				// For the empty 1003 from onCreateView, tempList is empty, so list keeps its
				// current rows.
				list.addAll(tempList);
				tempList.clear();
				adapter.notifyDataSetChanged();
				
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				
				// header3 is removed before it may be added again, so repeated replies never add
				// it twice, and a reply without a workplace drops it.
				HEADER_VIEW_COUNT = 2;
				listView.removeHeaderView(header3);
				if (!TextUtils.isEmpty(workplace)) {
					((TextView) header3.findViewById(R.id.name)).setText(workplace);
					HEADER_VIEW_COUNT = 3;
					listView.addHeaderView(header3);
				}
				
				// Both adapters get the new count so positions stay aligned whichever one is
				// shown.
				adapter.setHeaderViewCount(HEADER_VIEW_COUNT);
				search_adapter.setHeaderViewCount(HEADER_VIEW_COUNT);
			}
				break;
			}
			
			// Reached by every result message, so the scroll and refresh paths can start a new
			// request.
			isRequesting = false;
		};
	};
	
	/**
	 * Sends 1001 with arg2 left at 0, so the request-id check in dispatchMessage never drops it.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("type", -1);
			// Type 2 starts the same refresh path as pulling the list down.
			if (type == 2) {
				listView.clickRefresh();
			}
		}
	};
	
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
	    // Registered for the fragment's whole lifetime; onDestroy unregisters it.
	    getActivity().registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}
}
