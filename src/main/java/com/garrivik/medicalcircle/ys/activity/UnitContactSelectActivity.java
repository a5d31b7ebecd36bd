/*
 * Lets the user pick one or several contacts of a workplace and hands them back to the caller in
 * the "selects" extra. onCreate reads the mode bitmask, workplace, title and preselected contacts
 * from the intent, wires the views, then calls getData. getData's worker thread fetches and
 * filters the contacts and posts a coded message to myHandler, which fills list and clears
 * isRequesting. Taps on the full or search list toggle a Contact's selected flag and mirror it
 * into selectList, which is also shown as a row of head images. selectList keeps a placeholder
 * contact with id "0" as its last entry, removed just before a result is set.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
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

import com.garrivik.adapter.ContactSelectAdapter;
import com.garrivik.adapter.HeadimgSelectAdapter;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择好友
 */
public class UnitContactSelectActivity extends Activity implements View.OnClickListener {

	private PullToRefreshListview listView;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private ContactSelectAdapter adapter;
	private HeadimgSelectAdapter selectAdapter;
	private SideBar indexBar;
	private TextView indexText;
	private EditText searchEdt;
	private Button cancelBtn, backBtn, countBtn;
	private LinearLayoutForListView selectListView;
	private String workplace;

	/**
	 * Only the check totalCount > start in the scroll listener reads this range; a successful load
	 * moves it from 0..999 to 1000..1999.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;
	private int start = 0;
	private int end = start + ROW_COUNT - 1;
	/**
	 * search_list holds the same Contact objects as list, so toggling a contact in search mode
	 * also changes it in list.
	 */
	private List<Contact> list = new ArrayList<Contact>();
	private List<Contact> search_list = new ArrayList<Contact>();
	private ContactSelectAdapter search_adapter;
	
	/**
	 * Set by getData before the worker starts and cleared by myHandler after each handled message;
	 * it blocks overlapping refreshes and loads.
	 */
	private boolean isRequesting = false;
	private boolean isResume = false;
	private ClientController controller;
	
	private String title;
	/**
	 * Bit flags combined in type: 7 is 1|2|4 (both contact types, single choice) and 11 is 1|2|8
	 * (both types, multiple choice).
	 */
	public static final int TYPE_ONLY_YS = 1;
	public static final int TYPE_ONLY_BR = 2;
	public static final int TYPE_SINGLE = 4;
	public static final int TYPE_MULTI = 8;
	public static final int TYPE_SINGLE_ALL = 7;
	public static final int TYPE_MULTI_ALL = 11;
	  
	private int type;
	
	/**
	 * Holds the chosen contacts followed by the placeholder, so its size is always one more than
	 * the real count.
	 */
	private ArrayList<Contact> selectList = new ArrayList<Contact>();
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_select);
		controller = ClientController.getController(this);
		workplace = this.getIntent().getStringExtra("workplace");
		type = this.getIntent().getIntExtra("type", TYPE_MULTI_ALL);
		// The caller must supply this list, because the placeholder is appended to it at once.
		selectList = (ArrayList<Contact>)this.getIntent().getSerializableExtra("selects");
		title = this.getIntent().getStringExtra("title");
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		indexBar = (SideBar) findViewById(R.id.sideBar);
		indexText = (TextView) getLayoutInflater().inflate(
				R.layout.listview_index, null);
		indexText.setVisibility(View.INVISIBLE);
		// indexText floats over the window as an overlay that takes no touch or focus, so the
		// letter shown by the SideBar does not block the list.
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// Paired with removeView in onDestroy.
		windowManager.addView(indexText, lp);
		indexBar.setTextView(indexText);
		adapter = new ContactSelectAdapter(this, list);
		search_adapter = new ContactSelectAdapter(this, search_list);
		listView.setAdapter(adapter);
		indexBar.setListView(listView);
		searchEdt = (EditText) findViewById(R.id.search_edit);
		cancelBtn = (Button) findViewById(R.id.search_cancel_button);
		backBtn = (Button) findViewById(R.id.back_button);
		countBtn = (Button) findViewById(R.id.count_button);
		selectListView = (LinearLayoutForListView) findViewById(R.id.hListView);
		TextView t = (TextView) findViewById(R.id.title);
		t.setText(title);
		// Placeholder that stays last in selectList; every method that inserts or returns contacts
		// depends on it being there.
		Contact contact = new Contact();
		contact.setId("0");
		selectList.add(contact);
		selectAdapter = new HeadimgSelectAdapter(this, selectList);
		selectListView.setAdapter(selectAdapter);
		showCount();
		setListener();
		getData();
	}

	/**
	 * Compares by id only, so a fresh Contact from the server matches a preselected one passed in
	 * the intent.
	 */
	private boolean isSelect(Contact c) {
		for (Contact temp : selectList) {
			if (temp.getId().equals(c.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Subtracts the placeholder, e.g. two chosen contacts plus the placeholder show "(2)".
	 */
	public void showCount() {
		countBtn.setText(this.getString(R.string.ok) +  "(" + (selectList.size()-1) + ")");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.count_button:
			// A size of 1 means only the placeholder is present.
			if (selectList.size() == 1) {
				showToast(getString(R.string.please_select));
			} else {
				// Drops the placeholder so the caller receives only real contacts.
				selectList.remove(selectList.size() - 1);
				Intent it = new Intent();
				it.putExtra("selects", selectList);
				this.setResult(RESULT_OK, it);
				finish();
			}
			break;
		case R.id.search_cancel_button:
			searchEdt.setText("");
			break;
		case R.id.back_button:
			selectList.remove(selectList.size() - 1);
			Intent it1 = new Intent();
			it1.putExtra("selects", selectList);
			this.setResult(RESULT_CANCELED, it1);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back returns the current choices with RESULT_CANCELED, the same as the back button.
			selectList.remove(selectList.size() - 1);
			Intent it = new Intent();
			it.putExtra("selects", selectList);
			this.setResult(RESULT_CANCELED, it);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Skips an id already present and inserts before the placeholder, e.g. [A, p] becomes [A, B,
	 * p].
	 */
	private void addToSelectList(Contact contact) {
		for (Contact temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				return;
			}
		}
		selectList.add(selectList.size() - 1, contact);
	}

	/**
	 * Returns right after removing so the for-each iterator is not advanced over a changed list,
	 * which would throw ConcurrentModificationException.
	 */
	private void removeFormSelectList(Contact contact) {
		for (Contact temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				selectList.remove(temp);
				return;
			}
		}
	}

	/**
	 * Clears the flag by id in both backing lists so neither adapter still shows the contact as
	 * chosen.
	 */
	private void unselectFormList(Contact contact) {
		for (Contact temp : list) {
			if (temp.getId().equals(contact.getId())) {
				temp.setSelected(false);
				break;
			}
		}
		for (Contact temp : search_list) {
			if (temp.getId().equals(contact.getId())) {
				temp.setSelected(false);
				break;
			}
		}
	}

	private void unselectAll() {
		for (Contact temp : list) {
			temp.setSelected(false);
		}
		for (Contact temp : search_list) {
			temp.setSelected(false);
		}
		selectList.clear();
		Contact temp = new Contact();
		temp.setId("0");
		selectList.add(temp);
	}

	private void setListener() {
		selectAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last position is the placeholder; taps on it do nothing.
				if (position != (selectList.size() - 1)) {
					Contact contact = selectList.get(position);
					unselectFormList(contact);
					adapter.notifyDataSetChanged();
					search_adapter.notifyDataSetChanged();
					selectList.remove(contact);
					// The adapter is set again to redraw the head-image row after selectList
					// changes.
					selectListView.setAdapter(selectAdapter);
					showCount();
				}
			}
		});
		countBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		searchEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Input is upper-cased; text that PinYinUtils reports as pinyin is matched against
				// each sort key (pinyin initials), other text against the name.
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
					// While text is present, the list shows search_list, and the visible cancel
					// button marks search mode for the item click handler.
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
				// Shifts the clicked row down by one, so row 1 maps to index 0; rows outside the
				// data range fail the bounds check and are ignored.
				int position = arg2 - 1;
				if (cancelBtn.getVisibility() == View.VISIBLE) {
					if (position >= 0 && position < search_list.size()) {
						Contact contact = search_list.get(position);
						// In single mode (e.g. 7 & 4 = 4) everything is cleared first; tapping the
						// contact already chosen clears it, then the toggle sets it again, so it
						// stays chosen.
						if ((type & TYPE_SINGLE) > 0) {
							unselectAll();
						}
						contact.setSelected(!contact.isSelected());
						if (contact.isSelected()) {
							addToSelectList(contact);
						}else{
							removeFormSelectList(contact);
						}
						search_adapter.notifyDataSetChanged();
						selectListView.setAdapter(selectAdapter);
						showCount();	
					}
				} else {
					if (position >= 0 && position < list.size()) {
						Contact contact = list.get(position);
						if ((type & TYPE_SINGLE) > 0) {
							unselectAll();
						}
						contact.setSelected(!contact.isSelected());
						if (contact.isSelected()) {
							addToSelectList(contact);
						}else{
							removeFormSelectList(contact);
						}
						adapter.notifyDataSetChanged();
						selectListView.setAdapter(selectAdapter);
						showCount();	
					}
				}
			}

		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// With the first page starting at 0 and start at 1000 after a load, more data is
				// only requested when the server's total exceeds 1000.
				boolean more = !isRequesting &&  totalCount > start;
				if (more) {
					more = false;
					try {
						// Loads only once the footer is the last visible row; a lookup failure
						// counts as no more to load.
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition()) {
							more = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						more = false;
					}
					if (more) {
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
				// A pull while a request is running is ignored.
				if(!isRequesting ){
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(UnitContactSelectActivity.this.getApplicationContext())) {
						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = start + ROW_COUNT - 1;
						getData();
					} else {
						// Without a network connection the no-connection path of myHandler runs
						// instead of a request.
						myHandler.sendEmptyMessage(1000);
					}	
				}			
			}
		});
		listView.setItemsCanFocus(true);
	}

	WindowManager windowManager;

	@Override
	protected void onDestroy() {
		// Removes the overlay added in onCreate before the window goes away.
		windowManager.removeView(indexText);
		super.onDestroy();
	}

	/**
	 * Every message passes through here. Each one, apart from the timeout runnable itself, cancels
	 * the pending timeout and clears isRequesting once it has been handled.
	 */
	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// The delayed timeout arrives as a message whose callback is timeout; super has run
			// it, which queued 1001, so isRequesting stays set until that message is handled.
			if (msg.getCallback() == timeout) {
				return;
			}
			removeCallbacks(timeout);
			String notice = "";
			switch (msg.what) {
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				notice = getString(R.string.no_connection);
				showToast(notice);
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The timeout toast shows only while a request is still pending.
				if(isRequesting){
					notice = getString(R.string.connection_timeout);
					showToast(notice);
				}	
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				notice = getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage();
				showToast(notice);
				break;
			case 1003:
				list.clear();
				// Replaces the whole list and re-marks any contact whose id is in selectList,
				// including ones preselected through the intent.
				list.addAll((List<Contact>) msg.obj);
				for (Contact temp : list) {
					if (isSelect(temp)) {
						temp.setSelected(true);
					}
				}
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				// notice is still empty here, so the footer text is cleared.
				foot_more.setText(notice);
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// 1004 carries the server-unreachable text set in getData, shown if present.
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			default:
				break;
			}
			// Reached for every message other than the timeout runnable, so any outcome ends the
			// request.
			isRequesting = false;
		}

	};

	/**
	 * Posted with a delay by getData and cancelled by myHandler when any other message is handled.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private void getData() {
		if (NetworkUtils.isNetworkConnected(this.getApplicationContext())) {
			isRequesting = true;
			// If nothing is handled within 30 seconds, the timeout produces message 1001.
			myHandler.postDelayed(timeout, 30 * 1000);
	
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// Default outcome, kept when the response is null or its code is not 2.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					String userId = getSharedPreferences("config",MODE_PRIVATE).getString("userid", "");				
					try {
						Thread.sleep(100);
						// The short sleep runs before the blocking HTTP call for the logged-in
						// user id and the workplace.
						String result = HttpUserService.getLinkManByWork(userId,workplace);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Only code 2 counts as success; any JSON parse error lands in the
							// catch as 1002.
							if (obj.getInt("code") == 2) {
								// Written from the worker thread and read later on the UI thread
								// in the scroll listener.
								totalCount = obj.getJSONObject("result").getInt("total");
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("result");
								List<Contact> loaded = new ArrayList<Contact>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									Contact data = new Contact();
									data.setId(resObj.getString("contact_id"));
									data.setName(resObj.getString("contact_name"));	
									data.setImg(resObj.getString("imgurl"));
									data.setType(resObj.getInt("type"));
									data.setFriend(true);
									
									// Server type 1 is kept when bit 2 is set and type 0 when bit
									// 1 is set; with type 7 both kinds are kept, with type 1 only
									// type 0.
									if (data.getType() == 1 && (type & TYPE_ONLY_BR) > 0) {
										loaded.add(data);
									}
									if (data.getType() == 0 && (type & TYPE_ONLY_YS) > 0) {
										loaded.add(data);
									}
								}
								// Moves the window one page on, e.g. start 0 and end 999 become
								// 1000 and 1999.
								start = end + 1;
								end = end + ROW_COUNT;
								for (Contact temp : loaded) {
									// Sort keys must be set before sorting and before the pinyin
									// search uses them.
									temp.setSortKey(PinYinUtils
											.getPinYinHeadChar(temp.getName()));
								}
								Collections.sort(loaded);							
								msg.obj = loaded;
								msg.what = 1003;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Once the timeout has cleared isRequesting, a late result is dropped.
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
		// Toasts are skipped while the activity is paused.
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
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

	/**
	 * Marks every entry of list that has the contact's id.
	 */
	private void setListSelect(Contact contact) {
		for (Contact temp : list) {
			if (temp.getId().equals(contact.getId())) {
				temp.setSelected(true);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 6: on RESULT_OK the returned data is passed straight to this activity's caller;
		// any other result rebuilds the selection from the returned "selects" list.
		switch (requestCode) {
			case 6:
				if(resultCode == RESULT_OK){
					this.setResult(RESULT_OK, data);
					finish();
				}else{
					ArrayList<Contact> tempList = (ArrayList<Contact>)data.getSerializableExtra("selects");			
					// Resets to just the placeholder before re-adding each returned contact in
					// order.
					unselectAll();
					for (Contact contact : tempList) {
						addToSelectList(contact);
						setListSelect(contact);
					}
					adapter.notifyDataSetChanged();
					search_adapter.notifyDataSetChanged();
					selectListView.setAdapter(selectAdapter);
					showCount();	
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
