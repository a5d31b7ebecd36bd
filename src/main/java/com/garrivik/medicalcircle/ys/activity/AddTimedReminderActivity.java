/*
 * Collects an event time, an optional remind time, some text and a repeat cycle, then posts them
 * on a background thread with HttpUserService.addTimerRemind. The date dialog passes its day to
 * the time dialog, which writes the combined moment into eventTime or sendTime. save checks these
 * values, shows a progress dialog that cannot be cancelled and arms a 30-second timeout. Both the
 * worker's result and the timeout end in myHandler, which clears the dialog and isRequesting, so
 * only the first of the two is acted on.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Session;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomerDatePickerDialog;
import com.garrivik.widget.CustomerTimePickerDialog;
import com.garrivik.widget.ListDialog;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Adds a common timed reminder (alert type 0) to the chat of the Session in extra "session":
 * the event time, when to remind (the event time if none is picked), the content and a repeat
 * cycle (0 none, n = R.array.repeat_reminder[n - 1]). A saved reminder returns RESULT_OK.
 */
public class AddTimedReminderActivity extends BaseNotifActivity implements View.OnClickListener {

	private Session session;
	private String userId;

	private Button back_button, save_button;
	private TextView tv_event_time, tv_send_time, tv_cycle;
	private EditText et_content;

	/**
	 * Both are formatted by TimeUtils.fromMilliseconds and stay null until their time dialog is
	 * confirmed; sendTime may stay null because save falls back to eventTime.
	 */
	private String eventTime, sendTime;
	/**
	 * Index of the row picked in the cycle dialog, sent to the server as it is; 0 means no repeat.
	 */
	private int cycle = 0;

	/**
	 * True from the start of a save until myHandler handles its result or timeout. It blocks a
	 * second save and tells the worker whether its result is still awaited.
	 */
	private boolean isRequesting = false;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_timed_reminder);
		CommonApp.getInstance().addActivity(this);
		session = (Session) getIntent().getSerializableExtra("session");
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		back_button = (Button) findViewById(R.id.back_button);
		save_button = (Button) findViewById(R.id.save_button);
		tv_event_time = (TextView) findViewById(R.id.tv_event_time);
		tv_send_time = (TextView) findViewById(R.id.tv_send_time);
		tv_cycle = (TextView) findViewById(R.id.tv_cycle);
		et_content = (EditText) findViewById(R.id.et_content);
		tv_cycle.setText(R.string.ct_no_repeat);
		back_button.setOnClickListener(this);
		save_button.setOnClickListener(this);
		findViewById(R.id.layout01).setOnClickListener(this);
		findViewById(R.id.layout02).setOnClickListener(this);
		findViewById(R.id.layout03).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.layout01:
			showDateDialog(true);
			break;
		case R.id.layout02:
			showDateDialog(false);
			break;
		case R.id.layout03:
			showCycleDialog();
			break;
		case R.id.save_button:
			save();
			break;
		default:
			break;
		}
	}

	private void showCycleDialog() {
		final String[] repeats = getResources().getStringArray(R.array.repeat_reminder);
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.ct_repeat_title);
		builder.addItem(getString(R.string.ct_no_repeat));
		for (String s : repeats) {
			builder.addItem(s);
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Row 0 is "no repeat"; row n is repeat_reminder[n - 1], as the list reads it.
				cycle = which;
				tv_cycle.setText(which == 0 ? getString(R.string.ct_no_repeat) : repeats[which - 1]);
			}
		});
		builder.show();
	}

	/**
	 * Picks a date, then a time on it, for the event (isEvent) or the reminder.
	 */
	private void showDateDialog(final boolean isEvent) {
		// The date dialog opens on today. Its date-set listener is empty because the result is
		// read from the positive button instead.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		final CustomerDatePickerDialog pickerDialog = new CustomerDatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		pickerDialog.setPermanentTitle(getString(isEvent ? R.string.ct_event_time : R.string.ct_remind_time));
		pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Calendar picked = Calendar.getInstance(Locale.getDefault());
						// Only the year, month and day of the picked moment are handed to the time
						// step; cancelling here ends the flow and stores nothing.
						picked.setTimeInMillis(pickerDialog.getTime());
						showTimeDialog(isEvent, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH),
								picked.get(Calendar.DAY_OF_MONTH));
					}
				});
		pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		pickerDialog.show();
	}

	private void showTimeDialog(final boolean isEvent, final int year, final int month, final int day) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		// Opens on the current hour and minute in 24-hour mode; the listener is empty because the
		// positive button reads getTime.
		final CustomerTimePickerDialog timePickerDialog = new CustomerTimePickerDialog(this, 0,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
		timePickerDialog.setPermanentTitle(getString(isEvent ? R.string.ct_event_time : R.string.ct_remind_time));
		timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Calendar picked = Calendar.getInstance();
						picked.setTimeInMillis(timePickerDialog.getTime());
						// The time picker's moment has its own date, so the date from the first
						// step overwrites it while the hour and minute stay. An earlier eventTime
						// or sendTime is replaced only when OK is pressed.
						picked.set(Calendar.YEAR, year);
						picked.set(Calendar.MONTH, month);
						picked.set(Calendar.DAY_OF_MONTH, day);
						String time = TimeUtils.fromMilliseconds(picked.getTimeInMillis());
						if (isEvent) {
							eventTime = time;
							tv_event_time.setText(time);
						} else {
							sendTime = time;
							tv_send_time.setText(time);
						}
					}
				});
		timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		timePickerDialog.show();
	}

	private void save() {
		if (isRequesting) {
			return;
		}
		final String content = et_content.getText().toString().trim();
		// Event time is checked before content; a missing one shows a toast and nothing is sent.
		if (TextUtils.isEmpty(eventTime)) {
			showToast(getString(R.string.time_null));
			return;
		}
		if (TextUtils.isEmpty(content)) {
			showToast(getString(R.string.content_null));
			return;
		}
		// With no remind time picked, the reminder fires at the event time.
		final String remindTime = TextUtils.isEmpty(sendTime) ? eventTime : sendTime;
		if (!NetworkUtils.isNetworkConnected(this)) {
			// Routed through myHandler like other failures, before any progress dialog or timeout
			// exists.
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
			return;
		}
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.saving));
		dialog.setCancelable(false);
		dialog.show();
		isRequesting = true;
		// If no result arrives within 30 s, the timeout runnable posts MSG_TIME_OUT, which ends
		// the request in myHandler.
		myHandler.postDelayed(timeout, 30000L);
		new Thread() {
			public void run() {
				super.run();
				Message msg = NetworkUtils.request(getApplicationContext(), new NetworkUtils.Request() {
					@Override
					public String send() throws Exception {
						// Sends the current clock as the creation time, together with the
						// session's id and type; eventTime and cycle are read when the worker
						// runs.
						return HttpUserService.addTimerRemind(userId, session.getSid(),
								TimeUtils.fromMilliseconds(System.currentTimeMillis()), eventTime,
								remindTime, session.getType(), content, cycle, 0, "");
					}

					@Override
					public void onSuccess(JSONObject obj, Message msg) throws Exception {
						// Success only when result.addTimerRemind equals 1; otherwise the message
						// keeps its default what and carries the save_failure text.
						if (obj.getJSONObject("result").getInt("addTimerRemind") == 1) {
							msg.what = Globals.MSG_SUCCESS;
						} else {
							msg.obj = getString(R.string.save_failure);
						}
					}
				});
				// If the timeout was already handled, isRequesting is false and the late result is
				// dropped, so no second toast or finish follows.
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// A posted Runnable such as timeout also passes through here. super has already run
			// it, and returning keeps it from being treated as a result.
			if (msg.getCallback() != null) {
				return;
			}
			// Whichever of the result or the timeout arrives first cancels the pending timeout and
			// dismisses the progress dialog.
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case Globals.MSG_SUCCESS:
				showToast(getString(R.string.save_success));
				setResult(RESULT_OK);
				finish();
				break;
			default:
				// A null text means there is nothing to show, so no toast appears.
				String text = NetworkUtils.getFailureText(getApplicationContext(), msg, isRequesting);
				if (text != null) {
					showToast(text);
				}
				break;
			}
			// Cleared last, so a new save can start and a later worker result is ignored.
			isRequesting = false;
		}
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(Globals.MSG_TIME_OUT);
		}
	};

	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
}
