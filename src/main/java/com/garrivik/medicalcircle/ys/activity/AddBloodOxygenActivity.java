/*
 * Records one blood oxygen percentage: a dialog collects and range-checks the value, and the save
 * button sends it to the server on a worker thread. The worker turns the reply into a message code
 * for myHandler, where 1003 returns a CheckItem with RESULT_OK and finishes, and other codes show
 * toasts. A 20-second timeout runnable races each request, and isRequesting, cleared after
 * whichever message is handled first, stops the later one from acting. text02 carries the accepted
 * value from the dialog to the request and the result.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.InputDialog;

import org.json.JSONObject;

public class AddBloodOxygenActivity extends BaseNotifActivity implements View.OnClickListener {
	private static String TAG = "AddBloodOxygenActivity";
	private LinearLayout layout01, layout02;
	private TextView textView01, textView02;
	private Button bottom_button, back_button;
	/**
	 * Accepted percentage exactly as typed; null until the dialog accepts a value, which blocks
	 * saving.
	 */
	private String text02;
	private ClientController controller;
	/**
	 * Tracks whether the screen is between onResume and onPause, so toasts from late results are
	 * suppressed.
	 */
	private boolean isResume = false;
	private String targetId, userId;
	private ProgressDialog dialog;
	/**
	 * True from request start until myHandler handles a message; the worker sends its result only
	 * while it is still set.
	 */
	private boolean isRequesting = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_blood_oxygen);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		targetId = getIntent().getStringExtra("id");
		SharedPreferences prefs = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// An empty string is used when no user id is stored.
		userId = prefs.getString("userid", "");
		initViews();
		setListener();
	}

	private void initViews() {
		bottom_button = (Button) findViewById(R.id.bottom_button);
		back_button = (Button) findViewById(R.id.back_button);
		textView01 = (TextView) findViewById(R.id.textView01);
		textView02 = (TextView) findViewById(R.id.textView02);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		textView01
				.setText(TimeUtils.fromMilliseconds2(System.currentTimeMillis()));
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
			if (TextUtils.isEmpty(text02)) {
				toast(getString(R.string.please_entry_blood_oxygen));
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
		builder.setTitle(R.string.blood_oxygen);
		builder.setMessage(text);
		builder.setHitMessage(R.string.blood_oxygen_hint);
		// Digits and a decimal point are allowed, yet the text is still parsed and range-checked.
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
						toast(getString(R.string.blood_oxygen_error));
						return;
					}
					// Range is 0 to 100 inclusive: 97.5 is stored and shown as 97.5%, while 101
					// shows the error toast and dismiss is not called.
					if (value < 0 || value > 100) {
						toast(getString(R.string.blood_oxygen_error));
					} else {
						dialog.dismiss();
						// The raw string is kept, so it is sent and returned exactly as entered.
						text02 = temp;
						textView02.setText(text02 + "%");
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
	}

	private void doRequest(final String value) {
		if (NetworkUtils.isNetworkConnected(this)) {
			// Not cancelable, so the dialog stays until myHandler dismisses it.
			getDefaultProgressDialog(getString(R.string.saving), false);
			isRequesting = true;
			// If nothing is handled within 20000 ms, timeout sends code 1001.
			myHandler.postDelayed(timeout, 20000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// Code 1004 with the cannot-connect text is what gets sent when addCheck
					// returns null.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// The one-second wait comes before the request, so each save takes at
						// least that long and counts toward the 20-second timeout.
						Thread.sleep(1000);
						// Sends type 4, the current time and the typed value, with empty strings
						// for the other two fields.
						String result = HttpPatientService.addCheck(userId, 4, TimeUtils.fromMilliseconds(System.currentTimeMillis()), value, "", "");
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Success needs code 2 and result.addCheck equal to 1; otherwise the
							// entry-failure text or the server's desc text is shown.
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
					// Skipped once the timeout has been handled, because that cleared
					// isRequesting.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}

			}.start();
		} else {
			// No network: code 1000 is handled at once, with no dialog or timeout to clean up.
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	private final Handler myHandler = new Handler() {

		// Each message but the posted timeout runnable cancels the timeout, closes the progress
		// dialog and clears isRequesting after being handled.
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
				// Guarded so the timeout toast shows only if no result has been handled yet.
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
				// Only value1 is filled, since this reading has no state selection.
				data.setType(4);
				data.setDate(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
				data.setValue1(text02);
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
	 * Sends code 1001 rather than acting directly, so the dialog and flags are reset in one place.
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
	 * Returns whether a dialog was open; the field is nulled so repeated calls do nothing.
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
