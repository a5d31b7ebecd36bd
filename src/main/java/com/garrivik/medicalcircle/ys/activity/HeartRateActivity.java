/*
 * Shows one patient's heart-rate readings from the last six months as a chart and a list, both
 * backed by the same `list`. `doRequest` fetches the data on a worker thread and posts the result
 * to `defalutHandler`, which refills `list` and redraws both views on the UI thread. A 20-second
 * timeout and the progress dialog's cancel both clear `isRequesting`, so a late result is dropped.
 * Scrolling the list scrolls the chart and chart callbacks scroll the list back; taps on either
 * open a popup for that reading.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.CheckHeartRateAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.LogUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.chart.MyChartView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeartRateActivity extends BaseNotifActivity implements
		View.OnClickListener {

	private static String TAG = HeartRateActivity.class.getSimpleName();

	private Button back_button, add_button; 

	private ClientController controller;

	private MyChartView chartView;

	/**
	 * True only between onResume and onPause, so showToast stays silent while the screen is in the
	 * background.
	 */
	private boolean isResume = false;

	private CheckHeartRateAdapter adapter;

	private ArrayList<CheckItem> list = new ArrayList<CheckItem>();

	private ListView listView;

	private String targetId;

	PopupWindow popupWindow;

	/**
	 * Last list scroll offset, in pixels, that was passed to the chart; it is used to skip small
	 * moves and to tell the scroll direction.
	 */
	private float historyFristPos = 0;

	private ProgressDialog dialog;

	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heart_rate);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		targetId = getIntent().getStringExtra("id");
		userId = getSharedPreferences("config", MODE_PRIVATE).getString(
				"userid", "");
		initViews();
		setListener();
		setAdapter();
		initChart();
		doRequest();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		add_button = (Button) findViewById(R.id.add_button);
		chartView = (MyChartView) findViewById(R.id.chartView);
		// Only the owner of the record may add readings; a missing "id" extra makes targetId null,
		// so equals fails and the button is hidden.
		if (!userId.equals(targetId)) {
			add_button.setVisibility(View.GONE);
		}
		listView = (ListView) findViewById(R.id.listView);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		add_button.setOnClickListener(this);
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Assumes every row has the height of the first visible child, so pixel
					// offsets convert to and from row positions.
					View subView = listView.getChildAt(0);
					if (subView != null) {
						int top = subView.getTop();
						int height = subView.getHeight();
						int position = listView.getFirstVisiblePosition();
						// Example: first visible row 3, row height 100, child top -40 gives an
						// offset of 300 + 40 = 340 px.
						float fristPos = position * height - top;//ListView第一个文字位置;
						if (fristPos < 0) {
							fristPos = 0;
						}
						if (Math.abs(fristPos - historyFristPos) > 30) { //设置一个阀值；
							// Passes the total content height, the visible pixel window and
							// whether the list moved down.
							chartView.ScrollTo(
									list.size() * height,
									fristPos,
									fristPos
											+ listView.getHeight(),
									fristPos > historyFristPos);
							historyFristPos = fristPos;
						}
					}
				}
				// Returning false lets the ListView still handle the touch and scroll itself.
				return false;
			}
		});
		chartView.setOnChartListener(new MyChartView.OnChartListener() {
			@Override
			public void onFristVisiable(float pos) {
				LogUtils.d(TAG, "onFristVisiable=" + pos);
				View subView = listView.getChildAt(0);
				if (subView != null) {
					int height = subView.getHeight();
					// pos is a fractional row index; for example, 2.25 with 80 px rows selects row
					// 2 shifted up by 20 px.
					listView.setSelectionFromTop((int) pos,
							(int) (-(pos - (int) pos) * height));
				}
			}

			@Override
			public void onLastVisiable(float pos) {
				LogUtils.d(TAG, "onLastVisiable=" + pos);
				View subView = listView.getChildAt(0);
				if (subView != null) {
					int height = subView.getHeight();
					// Subtracts the number of rows that fit on screen so the given row ends up at
					// the bottom. Example: pos 10.5, list 400 px, rows 80 px gives 10.5 - 5 = 5.5,
					// so row 5 shifted up by 40 px.
					float current_pos = pos
							- ((float) listView.getHeight() / (float) height);
					if (current_pos < 0) {
						current_pos = 0;
					}
					listView.setSelectionFromTop((int) current_pos,
							(int) (-(current_pos - (int) current_pos) * height));
				}
			}

			@Override
			public void onClick(float x, float y, int index) {
				showPopup(x, y, index);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showPopup(chartView.getIndexX(position),
						chartView.getIndexY(position), position);
			}
		});
	}

	/**
	 * index must be a valid position in list. x and y are chart coordinates; the popup is 180dp by
	 * 71dp, and only one is kept open.
	 */
	private void showPopup(float x, float y, int index) {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		int width = CommonUtils.dp2px(getApplicationContext(), 180);
		int hight = CommonUtils.dp2px(getApplicationContext(), 71);
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.popview_self_check, null);
		int i = (int) x - width / 2;
		int pos;
		// Near the left edge the popup is left-aligned, 10dp before the point, with an arrow
		// background on that side; the right edge is mirrored, and otherwise the popup is centred
		// on x.
		if (x < width / 2) {
			if (y < hight) {
				view.setBackgroundResource(R.drawable.popview_bg2_left);
			} else {
				view.setBackgroundResource(R.drawable.popview_bg_left);
			}
			pos = (int) x - CommonUtils.dp2px(getApplicationContext(), 10);
		} else if ((chartView.getWidth() - x) < width / 2) {
			if (y < hight) {
				view.setBackgroundResource(R.drawable.popview_bg2_right);
			} else {
				view.setBackgroundResource(R.drawable.popview_bg_right);
			}
			pos = (int) x - width + CommonUtils.dp2px(getApplicationContext(), 10);
		}else {
			pos = (int) x - width / 2;
			if(y < hight){
				view.setBackgroundResource(R.drawable.popview_bg2);
			}else {
				view.setBackgroundResource(R.drawable.popview_bg1);
			}
		}
		((TextView) view.findViewById(R.id.textView01)).setText(list.get(index)
				.getDate());
		((TextView) view.findViewById(R.id.textView02))
				.setText(list.get(index).getValue1() + getString(R.string.chi_mei_feng));
		popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Sets a background so that touches outside dismiss the popup on platform versions that
		// need one.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// showAsDropDown measures from the chart's bottom edge, so -(chartHeight - y) brings the
		// popup to the point's height. Points within 71dp of the top get the popup 6dp below them;
		// others get it 78dp above. Example: chart 600, y 400 gives an offset of -200 px minus
		// 78dp.
		if (y < hight) {
			popupWindow.showAsDropDown(chartView, pos,
					-(int) (chartView.getHeight() - y) + CommonUtils.dp2px(getApplicationContext(), 6));
		} else {
			popupWindow.showAsDropDown(chartView, pos,
					-(int) (chartView.getHeight() - y) - CommonUtils.dp2px(getApplicationContext(), 78));
		}
	}

	private void setAdapter() {
		adapter = new CheckHeartRateAdapter(this, list);
		listView.setAdapter(adapter);
	}

	private void initChart() {
		// The chart holds the same list instance as the adapter, so changes to list only need an
		// invalidate and notifyDataSetChanged.
		chartView.setList(list);
		chartView.setLabelsTextSize(getResources()
				.getDimension(R.dimen.dimen_13dp));
		// Three coloured bands label rates below 60, from 60 to 100, and from 100 to 200.
		chartView.addYLabel(0f, 60f, 0f, 0f, 0xff9385fd , getString(R.string.too_slow));
		chartView.addYLabel(60f, 100f, 0f, 0f, 0xff63d103 , getString(R.string.normal));
		chartView.addYLabel(100f, 200f, 0f, 0f, 0xffe42b00 , getString(R.string.overspeed));
		chartView.setyGridSpace(0.5f);
		chartView.setRange(8f, 3f);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first back press and ignores key repeats; super still runs afterwards.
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
		case R.id.add_button:
			controller.goAddHeartRateActivity(this, targetId);
			break;
		}
	}

	private void showToast(String text) {
		if (!isResume) {
			return;
		}
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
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

	private void getDefalutProgressDialog(String message, boolean cancel) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(cancel);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling stops the timeout and clears isRequesting, so the worker's result is never
		// posted.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				defalutHandler.removeCallbacks(defalutTimeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}

	private boolean isRequesting;
	/**
	 * Created during construction on the main thread, so every case below runs on the UI thread.
	 * Each message first stops the timeout and closes the dialog.
	 */
	private Handler defalutHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(defalutTimeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case 1000: // no network
				toast(getString(R.string.no_connection));
				break;
			case 1001: // timeout
				toast(getString(R.string.connection_timeout));
				break;
			case 1003: // data loaded
				list.clear();
				// Replaces the contents instead of the list object, which keeps the adapter and
				// chart bound to it.
				list.addAll((ArrayList<CheckItem>) msg.obj);
				adapter.notifyDataSetChanged();
				chartView.invalidate();
				break;
			case 1004: // request failed
				toast((String) msg.obj);
				break;
			}
			// Cleared after any outcome, so a second message from the same request is not sent.
			isRequesting = false;
		}
		
	};

	private void doRequest() {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefalutProgressDialog(getString(R.string.loading), true);
			defalutHandler.postDelayed(defalutTimeout,
					20000L);
			isRequesting = true;
			new Thread() {
				@Override
				public void run() {
					// Starts as a failure with a generic message; an empty response leaves it
					// unchanged.
					Message msg = new Message();
					msg.obj = getString(R.string.cannot_connection_server);
					msg.what = 1004;
					try {
						Thread.sleep(500);
						Calendar calendar = Calendar.getInstance(Locale
								.getDefault());
						calendar.setTimeInMillis(System.currentTimeMillis());
						// Queries the window from six months ago until now.
						calendar.add(Calendar.MONTH, -6);
						long time1 = calendar.getTimeInMillis();
						long time2 = System.currentTimeMillis();
						String resultStr = HttpPatientService.checkByType(
								targetId, 1, TimeUtils
										.fromMilliseconds(time1), TimeUtils
										.fromMilliseconds(time2));
						if (!TextUtils.isEmpty(resultStr)) {
							JSONObject object = new JSONObject(resultStr);
							int code = object.getInt("code");
							// A code of 2 means success here; any other code posts the server's
							// "desc" text as a failure.
							if (2 == code) {
								JSONArray array = object.getJSONObject(
										"result").getJSONArray(
										"checkByType");
								ArrayList<CheckItem> items = new ArrayList<CheckItem>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject item = array.getJSONObject(i);
									CheckItem checkItem = new CheckItem();
									checkItem.setDate(item.getString("time"));
									checkItem.setValue1(item
											.getString("value1"));
									items.add(checkItem);
								}
								// Reverses the server's order before display; onActivityResult
								// inserts new readings at the same front end.
								Collections.reverse(items);
								msg.obj = items;
								msg.what = 1003;
							} else {
								msg.obj = object.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = getString(R.string.contection_excption)
								+ e.getMessage();
					}
					// Skips posting if the timeout or a cancel already ended this request.
					if(isRequesting){
						defalutHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// With no network there is no dialog or timeout; the handler only shows the
			// no-connection toast.
			defalutHandler.sendEmptyMessage(1000);
		}
	}

	private final Runnable defalutTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			// Goes through the handler like a normal result, so it also closes the dialog and
			// clears isRequesting.
			defalutHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 8:
			if (resultCode == RESULT_OK) {
				// On RESULT_OK, expects a CheckItem under "data" and puts it at the front, then
				// refreshes both views.
				CheckItem item = (CheckItem) data
						.getSerializableExtra("data");
				list.add(0, item);
				chartView.invalidate();
				adapter.notifyDataSetChanged();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
