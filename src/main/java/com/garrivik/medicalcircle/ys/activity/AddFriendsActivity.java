/*
 * Searches for users to befriend. Typing shows the search and cancel buttons, and the search
 * button runs a lookup on a worker thread whose results refill the list, where each row opens that
 * user's detail screen. Each search takes a new requestId carried in msg.arg1, and myHandler drops
 * worker messages from older searches. A 20-second timeout runnable and isRequesting together
 * decide whether a result is shown at all. The list footer acts as a loading indicator while a
 * search runs. A RESULT_OK from any screen started from here is passed on to this screen's caller.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.FriendsAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddFriendsActivity extends BaseNotifActivity implements
		View.OnClickListener {
	private static String TAG = AddFriendsActivity.class.getSimpleName();

	private Button back_button;
	private ListView listView;
	private Button searchBtn, cancelBtn;
	private EditText searchEdt;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private boolean isResume = false;
	private ClientController controller;
	private List<Contact> list;
	private FriendsAdapter adapter;
	private String userId;
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	private int start = 0;
	private int end = ROW_COUNT - 1;

	private boolean isRequesting = false;
	/**
	 * Raised by one for each search. Worker messages carry the value they started with, and the
	 * handler ignores codes 1002 and up whose arg1 no longer matches.
	 */
	private int requestId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friends);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		userId = getSharedPreferences("config", MODE_PRIVATE).getString(
				"userid", "");
		initViews();
		setListener();
		setAdapter();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		listView = (ListView) findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		// The footer is only a progress indicator: it is not clickable, is added as
		// non-selectable, and stays hidden except while a search runs.
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		// The footer is added here, before setAdapter runs in onCreate, as older ListView versions
		// require.
		listView.addFooterView(loadMoreView, null, false);
		loadMoreView.setVisibility(View.GONE);
		searchEdt = (EditText) findViewById(R.id.search_edit);
		cancelBtn = (Button) findViewById(R.id.search_cancel_button);
		searchBtn = (Button) findViewById(R.id.search_ok_button);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.search_ok_button:
			// Taps are ignored while a search is in flight. A key that is only whitespace clears
			// the field; the text watcher then hides both buttons and empties the list.
			if (!isRequesting) {
				String key = searchEdt.getText().toString().trim();
				if (TextUtils.isEmpty(key)) {
					searchEdt.setText("");
				} else {
					getData(key);
				}
			}
			break;
		case R.id.search_cancel_button:
			searchEdt.setText("");
			break;
		default:
			break;
		}
	}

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

	private void setListener() {
		searchBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		searchEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The upper-cased copy is used only for the emptiness test. list and adapter come
				// from setAdapter, which runs after this listener is registered but before any
				// text can change.
				String e = s.toString().toUpperCase();
				if (TextUtils.isEmpty(e)) {
					cancelBtn.setVisibility(View.GONE);
					searchBtn.setVisibility(View.GONE);
					list.clear();
					adapter.notifyDataSetChanged();
				} else {
					cancelBtn.setVisibility(View.VISIBLE);
					searchBtn.setVisibility(View.VISIBLE);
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
		back_button.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view,
					int position, long id) {
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// position indexes list directly; the footer comes after the rows and cannot be
				// selected.
				Contact contact = list.get(position);
				controller.goUserDetailActivity(AddFriendsActivity.this, contact);
			}
		});
	}

	private void setAdapter() {
		list = new ArrayList<Contact>();
		adapter = new FriendsAdapter(this, list);
		listView.setAdapter(adapter);
	}

	private void getData(final String key) {
		if (!NetworkUtils.isNetworkConnected(this)) {
			myHandler.sendEmptyMessage(1000);
			return;
		}
		// Old results are cleared before the request starts, so the list stays empty while a
		// search runs and when it fails.
		list.clear();
		adapter.notifyDataSetChanged();
		loadMoreView.setVisibility(View.VISIBLE);

		isRequesting = true;
		// The id is captured for the worker, so its messages can be matched against the newest
		// search.
		final int reqId = ++requestId;
		myHandler.postDelayed(timeout, 20000);
		new Thread() {
			@Override
			public void run() {
				super.run();
				Message msg = new Message();
				// Defaults to 1004 with the cannot-connect text, which is kept for a null result
				// and for any code other than 2; exceptions become 1002. Every path keeps arg1 as
				// reqId.
				msg.what = 1004;
				msg.arg1 = reqId;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					sleep(1000);
					String result = HttpUserService.getSearchFriend(userId, key);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							JSONObject resObj = obj.getJSONObject("result");
							JSONArray resArray = resObj.getJSONArray("result");
							// The results are read from the "result" array inside "result" and
							// passed with 1003, which refills the list on the UI thread.
							List<Contact> found = new ArrayList<Contact>();
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject baseObj = resArray.getJSONObject(i);
								Contact data = new Contact();
								data.setId(baseObj.getString("id"));
								data.setName(baseObj.getString("name"));
								data.setImg(baseObj.getString("imgurl"));
								data.setType(baseObj.getInt("isDoctor"));
								data.setFriend(baseObj.getBoolean("isFriend"));
								found.add(data);
							}
							msg.obj = found;
							msg.what = 1003;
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
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Codes 1000 and 1001 carry arg1 0 and always pass. Example: search 1 times out,
			// clearing isRequesting, then search 2 starts and sets it again; if worker 1 then
			// posts with arg1 1 while requestId is 2, its message is dropped here.
			if (msg.what >= 1002 && msg.arg1 != requestId) {
				return;
			}
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			// Any plain message that passes the filter cancels the pending timeout, so the timeout
			// cannot fire after a result is handled.
			removeCallbacks(timeout);

			switch (msg.what) {
			case 1000:
				loadMoreView.setVisibility(View.GONE);
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				loadMoreView.setVisibility(View.GONE);
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				loadMoreView.setVisibility(View.GONE);
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				list.clear();
				// obj holds the List<Contact> built by the worker for code 1003; the rows are
				// swapped in on the UI thread.
				list.addAll((List<Contact>) msg.obj);
				adapter.notifyDataSetChanged();
				loadMoreView.setVisibility(View.GONE);
				break;
			case 1004:
				loadMoreView.setVisibility(View.GONE);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			// Cleared after every handled code, so once a result or the timeout is handled, any
			// later worker message for that search is not sent.
			isRequesting = false;
		};
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK, the returned data is passed on as this screen's own result and this screen
		// closes; other result codes leave it open.
		if(resultCode==Activity.RESULT_OK){
			setResult(Activity.RESULT_OK,data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
