/*
 * Lets the user type a heart-rate reading, checks that it lies between 0 and 200, and saves it to
 * the server on a background thread. The number dialog stores the accepted digits in text02. The
 * bottom button passes them to doRequest, which shows a progress dialog, arms a 20-second timeout
 * and starts a worker that reports a result code to myHandler. On the UI thread, the handler
 * clears the timeout and the dialog and toasts the outcome. On success it returns a CheckItem to
 * the calling activity and finishes. The worker, the timeout and the handler share isRequesting,
 * so a worker result that arrives after the timeout has fired is dropped.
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

public class AddHeartRateActivity extends BaseNotifActivity implements
		View.OnClickListener {

	private static String TAG = "AddHeartRateActivity";
	private Button bottom_button, back_button;
	private LinearLayout layout01, layout02;
	private TextView textView01, textView02;
	private ClientController controller;
	private String targetId;

	/**
	 * Toggled by onResume and onPause so that showToast stays silent while the activity is not in
	 * the foreground.
	 */
	private boolean isResume = false;
	/**
	 * True from the start of a save until myHandler has handled its first outcome message.
	 */
	private boolean isRequesting = false;

	/**
	 * text02 stays null until the dialog accepts a value, so submitting before that only shows a
	 * prompt.
	 */
	private String userId, text02;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_heart_rate);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		Intent intent = getIntent();
		targetId = intent.getStringExtra("id");

		SharedPreferences preferences = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		userId = preferences.getString("userid", "");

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

		textView01.setText(TimeUtils.fromMilliseconds2(System
				.currentTimeMillis()));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking for a repeat count of 0 means holding the back key calls finish only once.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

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
				toast(getString(R.string.please_entry_heart_rate));
			} else {
				doRequest(text02);
			}
			break;
		default:
			break;
		}
	}

	private void showInputDialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.heart_rate_name);
		builder.setMessage(text);
		builder.setHitMessage(R.string.heart_rate_hint);
		builder.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.content_is_null));
						} else {
							// A parse failure, such as digits too long for an int, becomes -1 and
							// so falls into the error branch below.
							int value;
							try {
								value = Integer.parseInt(temp);
							} catch (NumberFormatException e) {
								value = -1;
							}
							// For example, "72" is accepted and "250" is rejected.
							if(value >= 0 && value <= 200){
								// The dialog closes only on a valid value, so after an error toast
								// the user can correct the input in place.
								dialog.dismiss();
								text02 = temp;
								textView02.setText(text02
										+ getString(R.string.chi_mei_feng));
							} else {
								toast(getString(R.string.heart_rete_error));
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
			getDefaultProgressDialog(getString(R.string.saving), false);
			isRequesting = true;
			// 20 * 1000 gives 20000 ms before the timeout runnable posts code 1001.
			myHandler.postDelayed(timeout, 20 * 1000);

			new Thread() {
				public void run() {
					super.run();
					// The default is 1004 with a connection-error text, which is what gets
					// reported when addCheck returns null.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);

					try {
						int type = 1;// 记录类型
						String recordDate = TimeUtils
								.fromMilliseconds(System.currentTimeMillis());// 记录时间
						String value1 = value;// 数值1
						String value2 = "";// 数值2
						String unit = "";// 单位
						String result = HttpPatientService.addCheck(userId,
								type, recordDate, value1, value2, unit);
						if (result != null) {
							JSONObject resultObj = new JSONObject(result);
							int code = resultObj.getInt("code");
							// Code 2 is the success envelope. An addCheck of 1 turns the message
							// into 1003; anything else stays 1004 with either a failure text or
							// the server's desc.
							if (code == 2) {
								JSONObject reObj = resultObj
										.getJSONObject("result");
								int insert = reObj.getInt("addCheck");
								if (insert == 1) {
									msg.what = 1003;
								} else {
									msg.obj = getString(R.string.entry_failure);
								}
							} else {
								msg.obj = resultObj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception, including a JSON parsing failure, is sent as 1002 with
						// the exception itself, and the handler appends its message.
						msg.obj = e;
						msg.what = 1002;
					}

					// If the timeout has already ended the request, the handler has cleared this
					// flag and the late result is discarded.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				};
			}.start();

		} else {
			// With no network, code 1000 is sent straight away, without a progress dialog or a
			// timeout.
			myHandler.sendEmptyMessage(1000);
		}
	}

	private void getDefaultProgressDialog(String msg, boolean can) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(can);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling removes any pending timeout, but it posts no message, so isRequesting is not
		// cleared.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	/**
	 * Returns true only if a dialog was open. Nulling the field turns repeated calls into no-ops.
	 */
	private boolean dismissProgressDialog() {
		boolean result = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			result = true;
		}
		return result;
	}

	/**
	 * The timeout posts a message rather than acting directly, so it goes through the same cleanup
	 * path in the handler.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private final Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// super.dispatchMessage already ran any posted Runnable, such as the timeout. Those
			// messages carry a callback and stop here, and only plain code messages reach the
			// switch.
			if (msg.getCallback() != null) {
				return;
			}
			// Removing the timeout first stops a finished request from also reporting a timeout
			// later.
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
				
				// The returned item uses type 1 and a fresh timestamp, so its date can differ
				// slightly from the recordDate the worker sent.
				Intent it = new Intent();
				CheckItem item = new CheckItem();
				item.setType(1);
				item.setDate(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
				item.setValue1(text02);
				it.putExtra("data", item);
				
				setResult(RESULT_OK, it);
				finish();
				
				break;
			case 1004:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;

			default:
				break;
			}
			// Cleared after every code, which lets a worker that finishes after the timeout see
			// false and skip sending.
			isRequesting = false;
		}
	};
}
