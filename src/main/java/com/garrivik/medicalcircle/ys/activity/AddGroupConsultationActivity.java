/*
 * A form screen for submitting a group consultation. The initiator and patient come from intent
 * extras. The user picks a date and then a time through two chained picker dialogs, enters a phone
 * number through an input dialog and types the content. Submitting snapshots the three values,
 * rejects any empty one, then sends them with the intent ids on a worker thread. The worker and a
 * 20-second timeout runnable report through myHandler on the main thread, which closes the
 * progress dialog, shows a toast and clears isRequesting. Tapping the patient row opens that
 * user's detail page through ClientController.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomerDatePickerDialog;
import com.garrivik.widget.CustomerTimePickerDialog;
import com.garrivik.widget.InputDialog;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class AddGroupConsultationActivity extends Activity implements
		View.OnClickListener {

	private Button back_button, sub_button;
	private ClientController controller;
	private String userId;
	/**
	 * Filled once from the intent extras in getIntentDate; the user ids and group_id are sent to
	 * the server unchanged.
	 */
	private String fq_name, fq_user_id, br_name, br_user_id, group_id;
	/**
	 * Snapshots taken in dataToView just before submitting. The worker thread reads these fields
	 * rather than the views, so it sends exactly the values that passed validation.
	 */
	private String et_content_str, tv_time_str, tv_mobile_str;
	private TextView tv_fq_name, tv_br_name, tv_mobile, tv_time;
	private EditText et_content;
	private LinearLayout layout01, layout02, layout04;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_group_consultation);
		userId = getSharedPreferences("config", Context.MODE_PRIVATE)
				.getString("userid", "");
		controller = ClientController.getController(getApplicationContext());

		getIntentDate();
		initViews();
		setListener();

	}

	/**
	 * Requires the launching intent to carry an extras Bundle, because getExtras() is dereferenced
	 * directly; a missing key only yields null.
	 */
	private void getIntentDate() {
		fq_name = this.getIntent().getExtras().getString("fq_name");
		fq_user_id = this.getIntent().getExtras().getString("fq_user_id");
		br_name = getIntent().getExtras().getString("br_name");
		br_user_id = this.getIntent().getExtras().getString("br_user_id");
		group_id = this.getIntent().getExtras().getString("group_id");
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		sub_button = (Button) findViewById(R.id.sub_button);
		tv_fq_name = (TextView) findViewById(R.id.tv_fq_name);
		et_content = (EditText) findViewById(R.id.et_content);
		tv_mobile = (TextView) findViewById(R.id.tv_mobile);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		layout04 = (LinearLayout) findViewById(R.id.layout04);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_br_name = (TextView) findViewById(R.id.tv_br_name);
		tv_fq_name.setText(fq_name);
		tv_br_name.setText(br_name);

	}

	private void setListener() {
		back_button.setOnClickListener(this);
		sub_button.setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout04.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.layout01:
			showDateSetDialog();
			break;
		case R.id.layout02:
			// A Contact with only its id set is enough for the controller to open the patient's
			// detail page.
			Contact c = new Contact();
			c.setId(br_user_id);
			controller.goUserDetailActivity(this, c);
			break;
		case R.id.layout04:
			showInputMobileDialog();
			break;
		case R.id.sub_button:
			dataToView();
			break;
		default:
			break;
		}
	}

	private void showDateSetDialog() {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		// Left empty because the chosen date is read from pickerDialog.getTime() in the
		// positive-button handler instead.
		DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
			}
		};
		// The picker opens on today's date, taken from the default-locale calendar.
		final CustomerDatePickerDialog pickerDialog = new CustomerDatePickerDialog(
				this, onDateSetListener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		pickerDialog.setPermanentTitle(getString(R.string.set_time));
		pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Calendar calendar = Calendar.getInstance(Locale
								.getDefault());
						calendar.setTimeInMillis(pickerDialog.getTime());
						// These hour and time fields are normalised, but only the year, month and
						// day are passed on, so they do not reach the final value.
						calendar.set(Calendar.HOUR_OF_DAY, 9);
						calendar.set(Calendar.MINUTE, 00);
						calendar.set(Calendar.SECOND, 00);
						calendar.set(Calendar.MILLISECOND, 00);
						// Calendar.MONTH is zero-based, so index 2 means the third month;
						// showTimeDialog sets the same index back unchanged, so no adjustment is
						// needed.
						showTimeDialog(calendar.get(Calendar.YEAR),
								calendar.get(Calendar.MONTH),
								calendar.get(Calendar.DAY_OF_MONTH));
					}
				});
		pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		pickerDialog.show();
	}

	private void showTimeDialog(final int year, final int month,
			final int day) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			}
		};
		// Opens on the current hour and minute; the final true selects the 24-hour view.
		final CustomerTimePickerDialog timePickerDialog = new CustomerTimePickerDialog(
				this, 0, timePickerListener, calendar
						.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				true);
		timePickerDialog.setPermanentTitle(getString(R.string.set_time));
		timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Starts from the picker's time, which supplies the hour and minute, then
						// overwrites the year, month and day with the date chosen earlier. For
						// example, 14:30 picked after a date with month index 2 gives 14:30 on
						// that day.
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(timePickerDialog.getTime());
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, month);
						calendar.set(Calendar.DAY_OF_MONTH, day);
						// Whatever text TimeUtils produces here is what dataToView later reads and
						// sends to the server as the time.
						tv_time.setText(TimeUtils.fromMilliseconds(calendar
								.getTimeInMillis()));
					}
				});
		timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		timePickerDialog.show();
	}

	/**
	 * Set when a submit starts and cleared after any handled message; the worker sends its result
	 * only while it is still true.
	 */
	private boolean isRequesting = false;
	private ProgressDialog dialog;

	// 线程处理启始 ---------------------------------------------------------

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// super.dispatchMessage has already run a posted runnable; the timeout's own 1001
			// message arrives separately and is handled below.
			if (msg.getCallback() != null) {
				return;
			}
			// Every message but the posted timeout runnable cancels the pending timeout and
			// closes the progress dialog.
			// isRequesting is cleared at the end, so a timeout arriving after a result shows
			// nothing.
			this.removeCallbacks(timeout);
			dismissProgressDialog();

			switch (msg.what) {
			case 1000: // 网络不可用
				showToast(getString(R.string.no_connection));
				break;
			case 1001: // 超时
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002: // 连接异常
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003: // 正常返回结果
				// The screen stays open after success, and the form keeps its values.
				showToast(getString(R.string.sub_success));

				break;
			case 1004: // 服务端有消息返回
				if (msg.obj != null) {
					showToast((String) msg.obj);

				}
				break;
			}
			isRequesting = false;
		}
	};

	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Unlike a foreground-gated toast, this one shows even when the screen is paused.
	 */
	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	private void addConsultation() {
		if (NetworkUtils.isNetworkConnected(this)) {
			// 显示获取中的对话框
			getDefaultProgressDialog(getString(R.string.subing), false);
			isRequesting = true;
			myHandler.postDelayed(timeout, 20 * 1000);
			// 线程调用
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// The preset outcome is the generic "cannot connect" text, which is kept when
					// the server returns null.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {// 服务器请求
						String result = HttpPatientService.addConsultation(
								fq_user_id, br_user_id, et_content_str,
								tv_time_str, group_id, tv_mobile_str);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Success needs both code 2 and result.addConsultation equal to 1. A
							// different addConsultation value shows the failure text, and any
							// other code shows the server's desc.
							if (code == 2) {
								JSONObject object = obj.getJSONObject("result");

								if (object.getInt("addConsultation") == 1) {
									msg.what = 1003;
								} else {
									msg.obj = getString(R.string.sub_failue);

								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						// Also reached for JSON parse errors or missing keys such as "code",
						// "result" or "desc", not only for network failures.
						msg.obj = e;
						msg.what = 1002;
					}

					// When the timeout has already been handled, isRequesting is false and this
					// result is discarded.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}

			}.start();

		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * The checks run in the order time, mobile, content; only the first empty field is reported,
	 * and the request starts only when all three are filled.
	 */
	private void dataToView() {
		tv_time_str = tv_time.getText().toString();
		et_content_str = et_content.getText().toString();
		tv_mobile_str = tv_mobile.getText().toString();
		if (TextUtils.isEmpty(tv_time_str)) {
			showToast(getString(R.string.time_null));
		} else if (TextUtils.isEmpty(tv_mobile_str)) {
			showToast(getString(R.string.mobile_null));
		} else if (TextUtils.isEmpty(et_content_str)) {
			showToast(getString(R.string.content_null));
		} else {
			addConsultation();
		}
	}

	// 线程处理结束------------------------------------------------------

	/*
	 * 加载对话框
	 * --------------------------------------------------------------
	 */
	private void getDefaultProgressDialog(String msg, boolean canCancel) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(canCancel);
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
	 * Returns whether a dialog was open; clearing the field makes repeated calls from the handler
	 * harmless.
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
	 * The input type only selects a phone keyboard. The sole check is for non-empty text, and
	 * dismiss is called only after a non-empty number has been copied into tv_mobile.
	 */
	private void showInputMobileDialog() {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.phone_number);
		builder.setInputType(InputType.TYPE_CLASS_PHONE);
		builder.setHitMessage(R.string.input_mobile);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputDialog dlg = (InputDialog) dialog;
				String temp = dlg.getInput();
				if (TextUtils.isEmpty(temp)) {
					showToast(getString(R.string.mobile_null));
				} else {
					tv_mobile.setText(temp);
					dialog.dismiss();
				}
			}
		});

		builder.show();
	}
}
