/*
 * Loads five routine times of the user given in extra "id" on a worker thread and shows them, with
 * health_not_set for any missing one. When that id equals the stored own user id, each row opens a
 * 24-hour picker and the chosen time is sent as a single-field update. Both requests follow one
 * pattern: set isRequesting, show a progress dialog, post a 20 second timeout, then post the
 * outcome to myHandler, which dismisses the dialog, cancels the timeout and applies or toasts the
 * result.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpDoctorService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Daily routine (作息时间) of the user in extra "id": getting up, meals and going to bed, read with
 * HttpDoctorService.getHabits (findRest). The owner sets each time with a picker, saved one field
 * at a time with updateHabits (updateRest).
 */
public class HabitsActivity extends BaseNotifActivity implements View.OnClickListener {

	/** Server field of each row, in the order of ROW_IDS and TEXT_IDS. */
	private static final String[] KEYS = { "getup_time", "breakfast_time", "lunch_time", "dinner_time", "sleep_time" };
	/**
	 * Index i of KEYS, ROW_IDS and TEXT_IDS describes one row; pickTime and the save result rely
	 * on that shared index.
	 */
	private static final int[] ROW_IDS = { R.id.layout_getup, R.id.layout_breakfast, R.id.layout_lunch,
			R.id.layout_dinner, R.id.layout_sleep };
	private static final int[] TEXT_IDS = { R.id.getup_text, R.id.breakfast_text, R.id.lunch_text,
			R.id.dinner_text, R.id.sleep_text };

	private Button back_button;
	private TextView[] texts = new TextView[KEYS.length];
	/**
	 * Times by row index; replaced as a whole after a read, one entry at a time after a save.
	 */
	private String[] values = new String[KEYS.length];
	private ProgressDialog dialog;
	private String targetId;
	private String userId;
	private boolean editable;
	/**
	 * True while a read or save is running: pickTime ignores taps, and a worker posts its result
	 * only while it is still true.
	 */
	private boolean isRequesting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_habits);
		CommonApp.getInstance().addActivity(this);

		targetId = getIntent().getStringExtra("id");
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		// Only the owner edits the routine.
		editable = userId.equals(targetId);

		back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		for (int i = 0; i < KEYS.length; i++) {
			texts[i] = (TextView) findViewById(TEXT_IDS[i]);
			// Rows get no listener for other users, so their routine is read-only.
			if (editable) {
				findViewById(ROW_IDS[i]).setOnClickListener(this);
			}
		}
		showValues();
		getData();
	}

	private void showValues() {
		for (int i = 0; i < KEYS.length; i++) {
			texts[i].setText(TextUtils.isEmpty(values[i]) ? getString(R.string.health_not_set) : values[i]);
		}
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
		if (v.getId() == R.id.back_button) {
			finish();
			return;
		}
		for (int i = 0; i < ROW_IDS.length; i++) {
			if (v.getId() == ROW_IDS[i]) {
				pickTime(i);
				return;
			}
		}
	}

	/**
	 * Opens a time picker preset to the row's time ("HH:mm"), or 07:00 when it has none.
	 */
	private void pickTime(final int index) {
		if (isRequesting) {
			return;
		}
		int hour = 7, minute = 0;
		// Only an h:m text of one or two digits each is parsed: "7:5" gives 7 and 5, "07:30" gives
		// 7 and 30; anything else keeps 07:00.
		if (!TextUtils.isEmpty(values[index]) && values[index].matches("\\d{1,2}:\\d{1,2}")) {
			String[] parts = values[index].split(":");
			hour = Integer.parseInt(parts[0]);
			minute = Integer.parseInt(parts[1]);
		}
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int min) {
				// Always two digits each, with ASCII digits from Locale.US: 7 and 5 become
				// "07:05".
				update(index, String.format(Locale.US, "%02d:%02d", hourOfDay, min));
			}
		}, hour, minute, true).show();
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any outcome cancels the pending timeout first, so it cannot fire a second message
			// for the same request.
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case 1000:
				toast(getString(R.string.no_connection));
				break;
			case 1001:
				toast(getString(R.string.connection_timeout));
				break;
			case 1002:// 读取成功
				values = (String[]) msg.obj;
				showValues();
				break;
			case 1003:// 保存成功
				// arg1 carries the row index from update, obj the saved text.
				values[msg.arg1] = (String) msg.obj;
				showValues();
				toast(getString(R.string.save_success));
				break;
			case 1004:
				toast((String) msg.obj);
				break;
			}
			isRequesting = false;
		}
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// Cleared before the timeout message so the worker, when it ends later, drops its own
			// result instead of posting it.
			isRequesting = false;
			myHandler.sendEmptyMessage(1001);
		}
	};

	private void showDialog(String message) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Reads the routine of the target user.
	 */
	private void getData() {
		if (!NetworkUtils.isNetworkConnected(this)) {
			// No network: no dialog or timeout is set up; the handler only shows the toast.
			myHandler.sendEmptyMessage(1000);
			return;
		}
		isRequesting = true;
		showDialog(getString(R.string.loading));
		myHandler.postDelayed(timeout, 20000L);
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				// Default outcome: a 1004 toast with cannot_connection_server, kept when the
				// response is empty.
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					String result = HttpDoctorService.getHabits(targetId);
					if (!TextUtils.isEmpty(result)) {
						JSONObject obj = new JSONObject(result);
						// Only code 2 is read as success; any other code shows the server's desc.
						if (obj.getInt("code") == 2) {
							JSONObject sub = obj.getJSONObject("result");
							String[] read = new String[KEYS.length];
							// findRest 0: nothing saved yet, every row stays unset.
							if (sub.optInt("findRest") == 1) {
								JSONObject rest = sub.getJSONObject("result");
								for (int i = 0; i < KEYS.length; i++) {
									read[i] = JsonUtils.getJSONString(rest, KEYS[i]);
								}
							}
							msg.obj = read;
							msg.what = 1002;
						} else {
							msg.obj = obj.getString("desc");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Parse and network errors show contection_excption followed by the exception
					// message.
					msg.obj = getString(R.string.contection_excption) + e.getMessage();
				}
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Saves one field of the own routine.
	 */
	private void update(final int index, final String value) {
		if (!NetworkUtils.isNetworkConnected(this)) {
			myHandler.sendEmptyMessage(1000);
			return;
		}
		isRequesting = true;
		showDialog(getString(R.string.saving));
		myHandler.postDelayed(timeout, 20000L);
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1004;
				msg.obj = getString(R.string.save_failure);
				try {
					// Saves under userId, the signed-in user, one server field named by
					// KEYS[index].
					String result = HttpDoctorService.updateHabits(userId, KEYS[index], value);
					if (!TextUtils.isEmpty(result)) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							// Code 2 with updateRest other than 1 keeps the save_failure toast.
							if (obj.getJSONObject("result").optInt("updateRest") == 1) {
								msg.what = 1003;
								msg.arg1 = index;
								msg.obj = value;
							}
						} else {
							msg.obj = obj.getString("desc");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = getString(R.string.contection_excption) + e.getMessage();
				}
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}
}
