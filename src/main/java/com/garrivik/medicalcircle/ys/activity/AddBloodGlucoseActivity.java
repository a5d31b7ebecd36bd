/*
 * Records one blood glucose reading: a dialog collects and range-checks the value, a list lets the
 * user pick a state, and the save button sends both to the server on a worker thread. The worker
 * turns the reply into a message code for myHandler, where 1003 returns a CheckItem to the caller
 * with RESULT_OK and finishes, and other codes show toasts. A 20-second timeout runnable races
 * each request, and isRequesting, cleared after whichever message is handled first, stops the
 * later one from acting.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.SelfCheckStateAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.InputDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddBloodGlucoseActivity extends BaseNotifActivity implements View.OnClickListener {
	private static String TAG = "AddBloodGlucoseActivity";
	private LinearLayout layout01, layout02;
	private TextView textView01, textView02;
	private Button bottom_button, back_button;
	private ListView listView;
	private SelfCheckStateAdapter adapter;
	/**
	 * Last value accepted by the input dialog, kept exactly as typed; it stays null until a value
	 * passes the range check, and saving is refused until then.
	 */
	private String text02;
	private ClientController controller;
	/**
	 * True only between onResume and onPause, so showToast stays silent for results that arrive
	 * while the screen is hidden.
	 */
	private boolean isResume = false;
	private String targetId, userId;
	private ProgressDialog dialog;
	/**
	 * Set when a request starts and cleared after myHandler handles any message; the worker posts
	 * its result only while it is still true, so a reply after the timeout is dropped.
	 */
	private boolean isRequesting = false;
	/**
	 * Rows for the state list, one map per entry with keys img and name.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_blood_glucose);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		targetId = getIntent().getStringExtra("id");
		SharedPreferences prefs = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Falls back to an empty string when no user id is stored; the value is sent with every
		// save.
		userId = prefs.getString("userid", "");
		initViews();
		setListener();
		setAdapter();
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.listView);
		bottom_button = (Button) findViewById(R.id.bottom_button);
		back_button = (Button) findViewById(R.id.back_button);
		textView01 = (TextView) findViewById(R.id.textView01);
		textView02 = (TextView) findViewById(R.id.textView02);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		textView01
				.setText(TimeUtils.fromMilliseconds2(System.currentTimeMillis()));
	}
	
	private void setAdapter() {
		String[] names = getResources().getStringArray(R.array.blood_glucose_state);
		// Each name in the string array becomes a row with img set to -1.
		for (int i = 0; i < names.length; i++) {
			addItem(-1, names[i]);
		}
		adapter = new SelfCheckStateAdapter(this, list);
		listView.setAdapter(adapter);
	}
	
	public void addItem(int img, String name) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("img", img);
		map.put("name", name);
		list.add(map);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
		case R.id.layout02:
			showInputDialog(text02);
			break;
		case R.id.bottom_button:
			// Only the typed value is required; the state selection is sent as it stands.
			if (TextUtils.isEmpty(text02)) {
				toast(getString(R.string.please_entry_blood_glucose));
				return;
			}
			doRequest(text02);
			break;
		default:
			break;
		}

	}

	private void showInputDialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.blood_glucose);
		builder.setMessage(text);
		builder.setHitMessage(R.string.blood_glucose_hint);
		// The keyboard allows digits and a decimal point, but the text is still parsed and
		// range-checked below.
		builder.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String temp = ((InputDialog) dialog).getInput();
				if (TextUtils.isEmpty(temp)) {
					toast(getString(R.string.content_is_null));
				} else {
					float value;
					try {
						value = Float.parseFloat(temp);
					} catch (NumberFormatException e) {
						toast(getString(R.string.blood_glucose_error));
						return;
					}
					// Accepted range is 0 to 20 inclusive: 5.6 is stored and shown as 5.6mmol/L,
					// while 25 or -1 shows the error toast and dismiss is not called.
					if (value < 0 || value > 20) {
						toast(getString(R.string.blood_glucose_error));
					} else {
						dialog.dismiss();
						// The typed string, not the parsed float, is kept, so it is sent and
						// returned exactly as entered.
						text02 = temp;
						textView02.setText(text02 + "mmol/L");
					}
				}
			}
		});
		builder.show();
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
		bottom_button.setOnClickListener(this);
		back_button.setOnClickListener(this);
		layout02.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The tapped row index becomes the selection, which is sent as the state when
				// saving.
				adapter.setSelectPosition(arg2);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void doRequest(final String value) {
		if (NetworkUtils.isNetworkConnected(this)) {
			// Not cancelable, so the dialog stays until myHandler dismisses it.
			getDefaultProgressDialog(getString(R.string.saving), false);
			isRequesting = true;
			// If no result message is handled within 20000 ms, timeout sends code 1001.
			myHandler.postDelayed(timeout, 20000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					// Defaults to code 1004 with the cannot-connect text, which is what gets sent
					// when addCheck returns null.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Sends type 3, the current time, the typed value and the selected state
						// position as a string.
						String result = HttpPatientService.addCheck(userId, 3, TimeUtils.fromMilliseconds(System.currentTimeMillis()), value, String.valueOf(adapter.getSelectPosition()), "");
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Success needs code 2 and result.addCheck equal to 1; code 2 with
							// another addCheck value gives the entry-failure text, and any other
							// code passes the server's desc text through.
							if (code == 2) {
								JSONObject sub = obj.getJSONObject("result");
								int isSuccess = sub.getInt("addCheck");
								if (isSuccess == 1) {
									msg.what = 1003;
								} else {
									msg.obj = getString(R.string.entry_failure);
								}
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
			// Without a network, code 1000 goes straight to the handler with no dialog or timeout.
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Built without a looper argument, so it runs on the thread that creates the activity, which
	 * lets it update views and dialogs.
	 */
	private final Handler myHandler = new Handler() {

		// Every message, of any type, but the posted timeout runnable cancels the pending
		// timeout, closes the progress dialog and ends the request, after the normal handling
		// runs.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				showToast(getString(R.string.entry_success));
				Intent it = new Intent();
				CheckItem data = new CheckItem();
				// Repeats the type sent to the server, but stamps its own current time, which can
				// differ slightly from the time that was sent.
				data.setType(3);
				data.setDate(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
				data.setValue1(text02);
				data.setValue2(String.valueOf(adapter.getSelectPosition()));
				it.putExtra("data", data);
				setResult(RESULT_OK, it);
				finish();
				break;
			case 1004:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			isRequesting = false;
		}
	};
	
	/**
	 * Turns the delay into an ordinary 1001 message so it passes through the common cleanup in
	 * myHandler.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
        dialog = new ProgressDialog(this);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
        dialog.show();
	}
	
	/**
	 * Returns whether a dialog was open; nulling the field makes a second call a no-op.
	 */
	private boolean dismissProgressDialog() {
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}
}
