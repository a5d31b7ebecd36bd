/*
 * Records one body-weight entry. The user taps the weight row to enter a value in a number dialog,
 * and the bottom button checks that a height is stored before sending weight and height to the
 * server on a worker thread. Outcomes come back as numbered Messages to myHandler, which closes
 * the progress dialog and shows a toast; on success it returns a CheckItem to the caller and
 * finishes. A 20-second timeout runnable on the same handler races the worker, and isRequesting
 * lets only the first of the two reach the user. With no valid height, a dialog offers to open the
 * user info screen.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.InputDialog;

import org.json.JSONObject;

public class AddBodyWeightActivity extends BaseNotifActivity implements View.OnClickListener {
	private static String TAG = AddBodyWeightActivity.class.getSimpleName();

	private TextView textView01, textView02;

	private Button back_button, bottom_button;
	private LinearLayout layout01, layout02;
	/**
	 * Set by onResume and cleared by onPause; showToast drops every toast while this is false, so
	 * results that arrive while paused are not shown.
	 */
	private boolean isResume = false;
	/**
	 * True from doRequest until myHandler handles its first message; the worker posts its result
	 * only while this holds, so a result that comes after the timeout was handled is dropped.
	 */
	private boolean isRequesting = false;
	private ProgressDialog dialog;
	private ClientController controller;
	private String userId;
	/**
	 * Last weight text accepted by the input dialog, kept as typed; null until then, which blocks
	 * saving. It is sent as the first value and copied into the returned CheckItem.
	 */
	private String text02;
	private String targetId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_body_weight);
		CommonApp.getInstance().addActivity(this);
		controller =ClientController.getController(getApplicationContext());
		targetId=getIntent().getStringExtra("id");
		
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		userId = sp.getString("userid", "");
		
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

		// This label only shows the current time; the date sent and returned is taken again when
		// the request runs and when it succeeds.
		textView01.setText(TimeUtils.fromMilliseconds2(System.currentTimeMillis()));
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
		case R.id.layout02:
			showInputDialog(text02);
			break;
		case R.id.bottom_button:
			// Saving needs a weight from the dialog and a height from the "config" preferences; a
			// missing or invalid height opens the tip dialog instead of a request.
			if (TextUtils.isEmpty(text02)) {
				toast(getString(R.string.please_entry_weight));
				return;
			}
			String height = getHeight();
			if (checkHeight(height)) {
				doRequest(text02, height);
			} else {
				showTipDialog();
			}
			break;
		default:
			break;
		}
	}

	private void showInputDialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.weight);
		builder.setMessage(text);
		builder.setHitMessage(R.string.weight_hint);
		builder.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder.setNegativeButton(R.string.cancel, null);
		// The dialog is dismissed only when the input is accepted, so on empty, unparsable or
		// out-of-range input it stays open after the toast. For example "72.5" is accepted and
		// shown as "72.5kg", while "250" or "-1" is rejected; the bounds 0 and 200 are both
		// allowed.
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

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
								toast(getString(R.string.weight_error));
								return;
							}
							if (value < 0 || value > 200) {
								toast(getString(R.string.weight_error));
							} else {
								dialog.dismiss();
								text02 = temp;
								textView02.setText(text02 + "kg");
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

	private void doRequest(final String value, final String value2) {
		if (!NetworkUtils.isNetworkConnected(this)) {
			// With no network, 1000 goes straight to the handler without a progress dialog or
			// timeout, and the handler shows only the no-connection toast.
			myHandler.sendEmptyMessage(1000);
			return;
		}
		getDefaultProgressDialog(getString(R.string.saving), false);
		isRequesting = true;
		// If neither a worker result nor a cancel arrives within 20000 ms, timeout posts 1001,
		// which shows the timeout toast and clears isRequesting.
		myHandler.postDelayed(timeout, 20000);
		new Thread() {
			@Override
			public void run() {
				super.run();
				// Defaults to 1004 with the cannot-connect text, which is kept when the service
				// returns null. A code other than 2 replaces the text with the server's "desc",
				// addCheck other than 1 gives the entry-failure text, and any exception, JSON
				// errors included, becomes 1002 carrying the exception.
				Message msg = new Message();
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					// A one-second pause runs before the service call, on this worker thread only.
					sleep(1000);
					// Sends userId, the check type 5 (also set on the returned CheckItem), the
					// current time, the weight text, the height text and an empty last argument.
					String result = HttpPatientService.addCheck(userId, 5,
							TimeUtils.fromMilliseconds(System.currentTimeMillis()), value, value2, "");
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							JSONObject resObj = obj.getJSONObject("result");
							if (resObj.getInt("addCheck") == 1) {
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
	}

	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		// The cancel listener stops the pending timeout, though with cancelable false here the
		// dialog cannot be cancelled by the user.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	/**
	 * Null-safe so the handler can call it for every message, including 1000, where no dialog was
	 * shown; it returns whether a dialog was closed.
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

	private String getHeight() {
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		return sp.getString("height", "");
	}

	/**
	 * Accepts only whole numbers strictly between 0 and 300. For example "175" passes, while "0",
	 * "300" and "175.5" fail; the last fails because parseInt throws.
	 */
	private boolean checkHeight(String height) {
		if (!TextUtils.isEmpty(height)) {
			try {
				int h = Integer.parseInt(height);
				if (h > 0 && h < 300) {
					return true;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private void showTipDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.height_tip1);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only opens the user info screen through the controller; this activity
						// stays open, so the user can save again after returning.
						controller.goUserInfoActivity(AddBodyWeightActivity.this);
					}
				});
		CustomDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private final Handler myHandler = new Handler() {
		@Override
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
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				showToast(getString(R.string.entry_success));
				Intent intent = new Intent();
				// The returned item uses the time of success, not the time sent, and re-reads the
				// height from preferences.
				CheckItem data = new CheckItem();
				data.setType(5);
				data.setDate(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
				data.setValue1(text02);
				data.setValue2(getHeight());
				intent.putExtra("data", data);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case 1004:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			// Clearing this after any code means the worker result and the timeout cannot both be
			// shown; whichever is handled first wins.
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
}
