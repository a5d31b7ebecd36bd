/*
 * Lets the user record one blood-pressure reading: tapping either row opens a numeric InputDialog,
 * and the confirmed value is kept in text02 (systolic) or text03 (diastolic) and shown with an
 * mmHg suffix. The bottom button validates the pair and calls doRequest. doRequest shows a
 * progress dialog, arms a 20-second timeout on myHandler and submits the reading from a worker
 * thread. The worker, the timeout runnable and the offline branch all report through myHandler
 * with codes 1000 to 1004, and isRequesting decides which of the worker result and the timeout is
 * acted on. On success a CheckItem of type 2 is returned in the "data" extra with RESULT_OK and
 * the activity finishes.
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

public class AddBloodPressureActivity extends BaseNotifActivity
		implements View.OnClickListener{
	private static String TAG = "AddBloodPressureActivity";
	
	/**
	 * Progress dialog shown while a save runs; it is null whenever none is open, and
	 * dismissProgressDialog relies on that.
	 */
	private ProgressDialog dialog;
	private ClientController controller;
	private Button back_button;
	private Button bottom_button;
	private TextView textView01;
	private TextView textView02;
	private TextView textView03;
	private LinearLayout layout01;
	private LinearLayout layout02;
	private LinearLayout layout03;

	private String c_id;
	private String p_id;
	/**
	 * Systolic value exactly as confirmed in its dialog; it is null until the first confirmation
	 * and is sent as the first value of the check.
	 */
	private String text02;
	/**
	 * Diastolic value, kept the same way as text02 and sent as the second value.
	 */
	private String text03;
	/**
	 * True only between onResume and onPause, so showToast stays silent while the screen is not in
	 * front.
	 */
	private boolean isResume = false;
	/**
	 * Set when a request starts and cleared once myHandler handles its first coded message, so
	 * whichever of the worker result and the timeout arrives first is acted on and the other is
	 * dropped or muted.
	 */
	private boolean isRequesting = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_blood_pressure);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		c_id = getIntent().getStringExtra("id");
		// The stored user id is the first argument of addCheck; if none is stored, the request
		// goes out with an empty string.
		p_id = getSharedPreferences("config",0).getString("userid", "");
		initViews();
		setListener();

	}

	private void initViews() {
		bottom_button = (Button) findViewById(R.id.bottom_button);
		back_button = (Button) findViewById(R.id.back_button);
		textView01 = (TextView) findViewById(R.id.textView01);
		textView02 = (TextView) findViewById(R.id.textView02);
		textView03 = (TextView) findViewById(R.id.textView03);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		layout03 = (LinearLayout) findViewById(R.id.layout03);
		// This row only displays the time; the date submitted and returned is taken again from the
		// clock when the request runs.
		textView01.setText(TimeUtils.fromMilliseconds2(System.currentTimeMillis()));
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
			showInput2Dialog(text02);
			break;
		case R.id.layout03:
			showInput3Dialog(text03);
			break;
		case R.id.bottom_button:
			// Checks stop at the first failure: 80/120 fails the rule that systolic must not be
			// below diastolic, and 210/90 fails the 200 ceiling, while 120/80, 120/120 and 200/90
			// all reach doRequest.
			if (TextUtils.isEmpty(text02)) {
				toast(getString(R.string.please_input_systolic_pressure));
			} else if (TextUtils.isEmpty(text03)) {
				toast(getString(R.string.please_input_diastolic_pressure));
			} else if(Double.parseDouble(text02)<Double.parseDouble(text03)){
				toast(getString(R.string.blood_pressure_error));
			}else if(Double.parseDouble(text02)>200){
				toast(getString(R.string.blood_pressure_large_error));
			}else {
				doRequest(text02, text03);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Passes the current value to the dialog and dismisses it only on non-empty input, which is
	 * then stored in text03 and shown.
	 */
	private void showInput3Dialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.diastolic_pressure_title);
		builder.setMessage(text);
		builder.setHitMessage(R.string.diastolic_pressure_hint);
		builder.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.content_is_null));
						} else {
							dialog.dismiss();
							text03 = temp;
							textView03.setText(text03 + "mmHg");
						}
					}
				});
		builder.show();
	}

	/**
	 * Same flow as showInput3Dialog, but the confirmed value goes to text02.
	 */
	private void showInput2Dialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.systolic_pressure_title);
		builder.setMessage(text);
		builder.setHitMessage(R.string.please_input_systolic_pressure);
		builder.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.content_is_null));
						} else {
							dialog.dismiss();
							text02 = temp;
							textView02.setText(text02 + "mmHg");
						}
					}
				});
		builder.show();
	}

	private void showToast(String text){
		if (isResume){
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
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
		layout03.setOnClickListener(this);
	}
	
	
	///增加体检单项
	private void doRequest(final String value1,final String value2) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.saving), false);
			isRequesting = true;
			myHandler.postDelayed(timeout, 20000); // 设置超时
			
			new Thread(){
				public void run() {
					super.run();
					// Defaults to 1004 with the cannot-connect text, which is what gets reported
					// when addCheck returns null.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj =getString(R.string.cannot_connection_server);
					try {
						// Type 2 is the same type set on the CheckItem returned on success;
						// systolic and diastolic go in as the two values and the third is empty.
						String json = HttpPatientService.addCheck(p_id, 2, TimeUtils.fromMilliseconds(System.currentTimeMillis()), value1, value2, "");
						if(json!=null){
							JSONObject object = new JSONObject(json);
							// Success needs code 2 and result.addCheck equal to 1; any other
							// addCheck value reports entry_failure, and any other code reports the
							// server's desc text.
							if(object.getInt("code")==2){
								JSONObject result = object.getJSONObject("result");
								int code =result.getInt("addCheck");
								if(code==1){
									msg.what = 1003;
								}else{
									msg.obj = getString(R.string.entry_failure);
								}
							}else{
								msg.obj = object.getString("desc");					
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj=e;
						msg.what = 1002;
					}
					
					// If the timeout was already handled, isRequesting is false and this late
					// result is dropped.
					if(isRequesting)
						myHandler.sendMessage(msg);
					
				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// Every message except the posted timeout runnable, including 1000 when offline,
			// cancels the pending timeout and closes the progress dialog before the switch runs.
			super.dispatchMessage(msg);
			// A message with a callback is the posted timeout runnable, which has just run and
			// sent its own 1001; returning keeps isRequesting set until that 1001 is handled.
			if (msg.getCallback() != null)
				return;
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			///无网络连接
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			///连接超时
			case 1001:
				// A 1001 queued behind a result that was already handled finds isRequesting false
				// and shows nothing.
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			///连接异常
			case 1002:
				showToast(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
				break;
			///添加成功
			case 1003:
				showToast(getString(R.string.entry_success));
				// The returned item reuses text02 and text03 and stamps the time afresh, so its
				// date is when the result is handled, not when the request was sent.
				Intent it = new Intent();
				CheckItem checkItem = new CheckItem();
				checkItem.setType(2);
				checkItem.setDate(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
				checkItem.setValue1(text02);
				checkItem.setValue2(text03);
				it.putExtra("data", checkItem);
				setResult(RESULT_OK, it);
				AddBloodPressureActivity.this.finish();
				break;
			///添加失败
			case 1004:
				if(msg.obj!=null) showToast((String) msg.obj);
				break;
			}
			// Reached for every coded message, so only the first result or timeout of a request is
			// acted on.
			isRequesting = false;
		}

	};
	
	/**
	 * Armed for 20 seconds by doRequest and removed by any handled coded message or by cancelling
	 * the progress dialog; when it fires, it reports code 1001 through myHandler.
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
	 * Stores the new dialog in the dialog field; cancelling it, which is possible only when
	 * cancelable is true, disarms the timeout but leaves isRequesting set.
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
	 * Returns true only if a dialog was open; a second call after it is gone does nothing and
	 * returns false.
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
