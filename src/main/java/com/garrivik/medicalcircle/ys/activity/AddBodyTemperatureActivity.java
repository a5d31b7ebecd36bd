/*
 * Lets the user record one body temperature: tapping the row opens a decimal InputDialog that
 * accepts only values from 35 to 42, and the confirmed text is kept in temperature and shown with
 * a ℃ suffix. The bottom button calls doRequest once a value exists. doRequest shows a progress
 * dialog, arms a 20-second timeout and submits the reading from a worker thread. Results, the
 * timeout and the offline case reach myHandler as codes 1000 to 1004, and isRequesting decides
 * whether the worker result or the timeout is acted on. On success a CheckItem of type 0 is
 * returned in the "data" extra with RESULT_OK and the activity finishes.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class AddBodyTemperatureActivity extends BaseNotifActivity
		implements View.OnClickListener {
	private static String TAG = "AddBodyTemperatureActivity";
	
	/**
	 * Progress dialog shown while a save runs; it is null whenever none is open.
	 */
	private ProgressDialog dialog;
	private ClientController controller;
	private Button back_button;
	private Button bottom_button;
	private TextView textView01;
	private TextView textView02;
	private LinearLayout layout01;
	private LinearLayout layout02;
	
	private String targetId;
	private String userId;
	/**
	 * Temperature text as confirmed; it is null until a value from 35 to 42 is accepted, and it is
	 * the only value sent.
	 */
	private String temperature;
	private boolean isResume = false;
	/**
	 * Set when a request starts and cleared once myHandler handles a coded result or timeout
	 * message, so the first of them wins.
	 */
	private boolean isRequesting = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_body_temperature);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		targetId = getIntent().getStringExtra("id");
		userId = getSharedPreferences("config", 0).getString(
				"userid", "");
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
		// Finishes on the first back press, ignoring auto-repeated key events, and still passes
		// the event on to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_button:
			this.finish();
			break;
		case R.id.layout02:
			showInputDialog(temperature);
			break;
		case R.id.bottom_button:
			// The range was already checked when the dialog was confirmed, so only presence is
			// tested here.
			if (TextUtils.isEmpty(temperature)) {
				toast(getString(R.string.please_entry_temperature));
			} else {
				doRequest(temperature);
			}
			break;

		default:
			break;
		}
	}

	private void showInputDialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.temperature_title);
		builder.setMessage(text);
		builder.setHitMessage(R.string.temperature_hint);
		builder.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.content_is_null));
						} else {
							// Unparsable text and values outside 35 to 42 leave the stored value
							// unchanged and show an error toast: 36.5 and 42 are accepted, while
							// 34.9 and 42.1 are rejected.
							float value;
							try {
								value = Float.parseFloat(temp);
							} catch (NumberFormatException e) {
								toast(getString(R.string.temperature_error));
								return;
							}
							if (value < 35 || value > 42) {
								toast(getString(R.string.temperature_error));
							} else {
								dialog.dismiss();
								temperature = temp;
								textView02.setText(temperature + "℃");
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

	/// 体温添加
	private void doRequest(final String value) {
		// Offline, it only posts code 1000. Online, the dialog and timeout are set up before the
		// worker starts, so a fast result still finds both to clear.
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.saving), false);
			isRequesting = true;
			myHandler.postDelayed(timeout, 20000); // 20s连接超时
			new Thread() {
				public void run() {
					super.run();

					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// The one-second wait counts against the 20-second timeout armed above.
						Thread.sleep(1000);
						// Type 0 matches the CheckItem type returned on success; only the first
						// value is filled.
						String json = HttpPatientService.addCheck(userId,
								0,
								TimeUtils.fromMilliseconds(System
										.currentTimeMillis()), value, "", "");
						if (json != null) {
							JSONObject object = new JSONObject(json);
							// Success needs code 2 and result.addCheck equal to 1; otherwise the
							// toast shows entry_failure or the server's desc text, and a null
							// reply keeps the cannot-connect text.
							if (object.getInt("code") == 2) {
								JSONObject result = object
										.getJSONObject("result");
								int code = result.getInt("addCheck");
								if (code == 1) {
									msg.what = 1003;
								} else {
									msg.obj = getString(R.string.entry_failure);
								}
							} else {
								msg.obj = object.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}

					// A result finishing after the timeout was handled finds isRequesting false
					// and is dropped.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}

				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// The timeout runnable's own message also continues past this call: it closes the
			// progress dialog at that moment, and its what is 0, so no case below matches.
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			// 无网络连接
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			// 连接超时
			case 1001:
				// A 1001 queued behind an already handled result finds isRequesting false and
				// shows no toast.
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			// 连接异常
			case 1002:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			// 添加成功
			case 1003:
				showToast(getString(R.string.entry_success));
				Intent it = new Intent();
				CheckItem checkItem = new CheckItem();
				checkItem.setType(0);
				checkItem.setDate(TimeUtils.fromMilliseconds(System
						.currentTimeMillis()));
				// The returned item carries the confirmed temperature and a freshly stamped time.
				checkItem.setValue1(temperature);
				it.putExtra("data", checkItem);
				setResult(RESULT_OK, it);
				AddBodyTemperatureActivity.this.finish();
				break;
			// 或缺添加结果
			case 1004:
				if (msg.obj != null)
					showToast((String) msg.obj);
				break;
			}
			// Skipping the runnable's message keeps isRequesting set until its 1001 is handled.
			// For example, if a result is queued ahead of that 1001, the result clears the flag
			// and the later timeout stays silent.
			if (msg.getCallback() == null)
				isRequesting = false;
		}

	};

	/**
	 * Armed for 20 seconds by doRequest and removed by any handled message or by cancelling the
	 * dialog; when it fires, it reports code 1001 through myHandler.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Stores the dialog in the dialog field; cancelling it, which is possible only when cancelable
	 * is true, disarms the timeout but leaves isRequesting set.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	/**
	 * Returns true only if a dialog was open; a second call does nothing and returns false.
	 */
	private boolean dismissProgressDialog() {
		boolean isDismissed = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			isDismissed = true;
		}
		return isDismissed;
	}

}
