package com.garrivik.medicalcircle.ys.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.adapter.CheckAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.CheckItem;
import com.garrivik.fragment.DateFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

/**
 * Calendar of all self-check records of the user in extra "id". DateFragment picks a day, week,
 * month or year; the records of every check type in that period are loaded with checkByType and
 * listed newest first.
 */
public class SelfCheckCalenderActivity extends BaseNotifActivity implements View.OnClickListener,
		DateFragment.OnDateSelectChangeListener {

	/** Check types 0 temperature, 1 heart rate, 2 blood pressure, 3 glucose, 4 oxygen, 5 weight. */
	private static final int TYPE_COUNT = 6;

	private Button back_button;
	private ListView listView;
	private TextView empty;
	private ProgressDialog dialog;
	private String targetId;
	private CheckAdapter adapter;
	private ArrayList<CheckItem> list = new ArrayList<CheckItem>();
	/** Tab of the period now listed; the day tab shows the time only, the others the full date. */
	private int shownTab = 0;
	/** Number of the latest request; results and timeouts of older ones are dropped. */
	private int requestNo = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_check_calender);
		CommonApp.getInstance().addActivity(this);

		targetId = getIntent().getStringExtra("id");

		back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView);
		empty = (TextView) findViewById(R.id.empty);

		adapter = new CheckAdapter(this, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				if (shownTab != 0) {
					((TextView) row.findViewById(R.id.time)).setText(list.get(position).getDate());
				}
				return row;
			}
		};
		listView.setAdapter(adapter);

		// After a re-creation the fragment manager has already restored the fragment.
		DateFragment dateFragment = (DateFragment) getSupportFragmentManager().findFragmentById(R.id.date_layout);
		if (dateFragment == null) {
			dateFragment = new DateFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.date_layout, dateFragment).commit();
		}
		dateFragment.setOnDateSelectChangeListener(this);

		doRequest(dateFragment.getSelectTab(), dateFragment.getDate());
	}

	@Override
	public void onTabChange(int tab, Date date) {
		doRequest(tab, date);
	}

	@Override
	public void onDateChange(int tab, Date date) {
		doRequest(tab, date);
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
		}
	}

	private Handler defalutHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.what != 1000 && msg.arg1 != requestNo) {
				return;
			}
			removeCallbacks(defalutTimeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case 1000:
				toast(getString(R.string.no_connection));
				break;
			case 1001:
				// A later result of this request is dropped.
				requestNo++;
				toast(getString(R.string.connection_timeout));
				break;
			case 1003:
				shownTab = msg.arg2;
				list.clear();
				list.addAll((ArrayList<CheckItem>) msg.obj);
				adapter.notifyDataSetChanged();
				empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
				break;
			case 1004:
				toast((String) msg.obj);
				break;
			}
		}
	};

	private final Runnable defalutTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = defalutHandler.obtainMessage(1001);
			msg.arg1 = requestNo;
			defalutHandler.sendMessage(msg);
		}
	};

	/**
	 * Start and end of the period of the tab (0 day, 1 week, 2 month, 3 year) that holds date.
	 */
	private long[] getRange(int tab, Date date) {
		long time = date.getTime();
		long start, end;
		switch (tab) {
		case 1:
			start = TimeUtils.getCurrentMonday(time);
			end = TimeUtils.getCurrentSunday(time);
			break;
		case 2:
			start = TimeUtils.getCurrentMonthFristDay(time);
			end = TimeUtils.getCurrentMonthLastDay(time);
			break;
		case 3:
			start = TimeUtils.getCurrentYearFristDay(time);
			end = TimeUtils.getCurrentYearLastDay(time);
			break;
		default:
			start = time;
			end = time;
			break;
		}
		return new long[] { TimeUtils.getCurrentDayFristTime(start), TimeUtils.getCurrentDayLastTime(end) };
	}

	/**
	 * Loads the records of all check types in the period of tab that holds date.
	 */
	private void doRequest(final int tab, Date date) {
		if (!NetworkUtils.isNetworkConnected(this)) {
			defalutHandler.sendEmptyMessage(1000);
			return;
		}
		final long[] range = getRange(tab, date);
		final int no = ++requestNo;
		defalutHandler.removeCallbacks(defalutTimeout);
		defalutHandler.postDelayed(defalutTimeout, 20000L);
		if (dialog == null) {
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading));
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					dialog = null;
				}
			});
			dialog.show();
		}
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				msg.arg1 = no;
				msg.arg2 = tab;
				try {
					String start = TimeUtils.fromMilliseconds(range[0]);
					String end = TimeUtils.fromMilliseconds(range[1]);
					ArrayList<CheckItem> items = new ArrayList<CheckItem>();
					boolean ok = true;
					for (int type = 0; type < TYPE_COUNT && ok; type++) {
						ok = false;
						String result = HttpPatientService.checkByType(targetId, type, start, end);
						if (!TextUtils.isEmpty(result)) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								items.addAll(CheckHistoryActivity.getCheckItems(obj, type));
								ok = true;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					}
					if (ok) {
						// "yyyy-MM-dd HH:mm:ss" sorts by time as text; newest first.
						Collections.sort(items, new Comparator<CheckItem>() {
							@Override
							public int compare(CheckItem a, CheckItem b) {
								return b.getDate().compareTo(a.getDate());
							}
						});
						msg.obj = items;
						msg.what = 1003;
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = getString(R.string.contection_excption) + e.getMessage();
				}
				defalutHandler.sendMessage(msg);
			}
		}.start();
	}
}
