/*
 * Shows one patient's blood pressure readings from the last six months as a list and a chart that
 * scroll together. onCreate reads the target id from the intent and the user id from preferences,
 * then wires the views, binds one shared list to both the adapter and the chart, and starts a
 * request. A worker thread fetches and parses the records and posts a single Message to
 * defalutHandler, which dismisses the progress dialog, cancels the 20-second timeout and updates
 * the list on the UI thread. The isRequesting flag makes sure a result arriving after a cancel or
 * timeout is dropped. A record created in the add screen comes back through onActivityResult and
 * goes in at the head of the list.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.garrivik.adapter.CheckBloodPressureAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.LogUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.SelfCheckUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.chart.MyChartView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BloodPressureActivity extends BaseNotifActivity implements View.OnClickListener{

	private static String TAG = "BloodPressureActivity";
	private Button back_button;
	private Button add_button;
	private MyChartView chartView;

	private ListView listView;
	private ClientController controller;
	private ProgressDialog dialog;
	private String targetId;
	private String userId;
	/**
	 * Volatile because the UI thread writes it (handler, cancel listener) and the worker thread
	 * reads it before posting its result.
	 */
	private volatile boolean isRequesting;
	PopupWindow popupWindow;
	private CheckBloodPressureAdapter adapter;
	/**
	 * True only between onResume and onPause, so showToast stays silent while the screen is not in
	 * the foreground.
	 */
	private boolean isResume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blood_pressure);
		CommonApp.getInstance().addActivity(this);
		
		controller = ClientController.getController(getApplicationContext());
		targetId = getIntent().getStringExtra("id");
		
		SharedPreferences sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
		userId = sp.getString("userid", "");
		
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
		
		// The add button shows only when viewing the user's own records; a null targetId also
		// fails equals, and an absent preference yields "", so either case hides it.
		if(!userId.equals(targetId)) {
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
				if(event.getAction() == MotionEvent.ACTION_MOVE) {
					View subView = listView.getChildAt(0);
					if(subView != null) {
						int top = subView.getTop();
						int height = subView.getHeight();
						int position = listView.getFirstVisiblePosition();
						// Scrolled pixel offset, assuming every row has the first row's height:
						// first visible 3, height 100, top -40 gives 300 + 40 = 340.
						float fristPos = position * height - top;
						if(fristPos < 0) fristPos = 0;
						// Syncs the chart only after more than 30 px of movement to limit redraws;
						// it passes total content height, the visible pixel range and whether
						// scrolling is downward.
						if(Math.abs(fristPos - historyFristPos) > 30) {
							chartView.ScrollTo(list.size() * height, fristPos, (fristPos + listView.getHeight()), fristPos > historyFristPos);
							historyFristPos = fristPos;
						}
					}
				}
				// Returns false so the ListView still performs its own scrolling.
				return false;
			}
		});
		
		chartView.setOnChartListener(new MyChartView.OnChartListener() {
			
			@Override
			public void onFristVisiable(float pos) {
				LogUtils.d(TAG, "onFristVisiable=" + pos);
				View subView = listView.getChildAt(0);
				if(subView != null) {
					int height = subView.getHeight();
					// pos is a fractional row index: the integer part picks the row and the
					// fraction times row height becomes a negative top offset, so 2.5 with height
					// 100 selects row 2 at -50.
					listView.setSelectionFromTop((int) pos, (int) (-(pos - (int) pos) * height));
				}
			}
			
			@Override
			public void onLastVisiable(float pos) {
				LogUtils.d(TAG, "onLastVisiable=" + pos);
				
				View subView = listView.getChildAt(0);
				if(subView != null) {
					int height = subView.getHeight();
					// Converts the last visible row into the first by subtracting how many rows
					// fit in the list: pos 10, list height 400, row height 100 gives 6; a negative
					// result is clamped to 0.
					pos = pos - ((float)listView.getHeight() / height);
					
					if(pos < 0) pos = 0;
					listView.setSelectionFromTop((int) pos, (int) (-(pos - (int) pos) * height));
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
				// Maps the row position to its chart point so a row tap anchors the popup exactly
				// as a chart tap would.
				showPopup(chartView.getIndexX(position), chartView.getIndexY(position), position);
			}

			
		});
	}

	private void showPopup(float x, float y, int index) {
		// Only one popup exists at a time; the previous one is closed before building the next.
		if(popupWindow != null) popupWindow.dismiss();
		
		int width = CommonUtils.dp2px(getApplicationContext(), 180);
		int hight = CommonUtils.dp2px(getApplicationContext(), 71);
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popview_self_check, null);
		int pos = 0;

		// Near the left edge (x within half the popup width) the popup is left-aligned 10dp left
		// of x; near the right edge it is right-aligned; otherwise it is centred on x. With 180dp
		// at density 2 (360 px), x = 100 is under 180, so pos = 100 - 20 = 80.
		if(x < width / 2) {
			// A point closer than the popup height (71dp) to the chart top leaves no room above
			// it, so the bg2 backgrounds are used and the popup is placed below the point.
			if(y < hight) {
				view.setBackgroundResource(R.drawable.popview_bg2_left);
			}else {
				view.setBackgroundResource(R.drawable.popview_bg_left);
			}
			pos = (int) x - CommonUtils.dp2px(getApplicationContext(),10);
		}else if(chartView.getWidth() - x < width / 2) {
			if(y < hight) {
				view.setBackgroundResource(R.drawable.popview_bg2_right);
			}else {
				view.setBackgroundResource(R.drawable.popview_bg_right);
			}
			pos = (int) x - width  + CommonUtils.dp2px(getApplicationContext(),10);
		}else {
			pos = (int) x - width / 2;
			if(y < hight) {
				view.setBackgroundResource(R.drawable.popview_bg2);
			}else {
				view.setBackgroundResource(R.drawable.popview_bg1);
			}
		}
		
		TextView textView01 = (TextView) view.findViewById(R.id.textView01);
		TextView textView02 = (TextView) view.findViewById(R.id.textView02);
		textView01.setText(list.get(index).getDate());
		textView02.setText(list.get(index).getValue1() + "mmHg/" + list.get(index).getValue2() + "mmHg");
		
		
		popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// A background drawable is set so that outside touches can dismiss the popup.
		popupWindow.setBackgroundDrawable( new BitmapDrawable());

		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		if(y < hight) {
			// showAsDropDown measures from the chart's bottom edge, so subtracting (chart height -
			// y) reaches the point; 6dp then drops it below the point, while the other branch
			// lifts it 78dp above.
			popupWindow.showAsDropDown(chartView, pos, - (int)(chartView.getHeight() - y) + CommonUtils.dp2px(getApplicationContext(), 6));
		}else {
			popupWindow.showAsDropDown(chartView, pos, -(int)(chartView.getHeight() - y) - CommonUtils.dp2px(getApplicationContext(), 78));
		}
	}

	private void setAdapter() {
		// Adapter, chart and popup share this one list instance, so it must be changed in place,
		// never reassigned.
		adapter = new CheckBloodPressureAdapter(this, list);
		listView.setAdapter(adapter);
	}

	private void initChart() {
		chartView.setList(list);
		chartView.setLabelsTextSize(getResources().getDimension(R.dimen.dimen_13dp));
		// Six coloured bands, each spanning consecutive entries i to i+1 of the two level arrays,
		// using entries 0 through 6 of each.
		chartView.addYLabel(SelfCheckUtils.XUEYA1_LEVEL[0], SelfCheckUtils.XUEYA1_LEVEL[1], SelfCheckUtils.XUEYA2_LEVEL[0], SelfCheckUtils.XUEYA2_LEVEL[1], 0xFF9385FD, getString(R.string.too_low));
		chartView.addYLabel(SelfCheckUtils.XUEYA1_LEVEL[1], SelfCheckUtils.XUEYA1_LEVEL[2], SelfCheckUtils.XUEYA2_LEVEL[1], SelfCheckUtils.XUEYA2_LEVEL[2], 0xFF00D1C4, getString(R.string.ideal));
		chartView.addYLabel(SelfCheckUtils.XUEYA1_LEVEL[2], SelfCheckUtils.XUEYA1_LEVEL[3], SelfCheckUtils.XUEYA2_LEVEL[2], SelfCheckUtils.XUEYA2_LEVEL[3], 0xFF63D103, getString(R.string.normal));
		chartView.addYLabel(SelfCheckUtils.XUEYA1_LEVEL[3], SelfCheckUtils.XUEYA1_LEVEL[4], SelfCheckUtils.XUEYA2_LEVEL[3], SelfCheckUtils.XUEYA2_LEVEL[4], 0xFFE4D100, getString(R.string.light));
		chartView.addYLabel(SelfCheckUtils.XUEYA1_LEVEL[4], SelfCheckUtils.XUEYA1_LEVEL[5], SelfCheckUtils.XUEYA2_LEVEL[4], SelfCheckUtils.XUEYA2_LEVEL[5], 0xFFE48B00, getString(R.string.middle));
		chartView.addYLabel(SelfCheckUtils.XUEYA1_LEVEL[5], SelfCheckUtils.XUEYA1_LEVEL[6], SelfCheckUtils.XUEYA2_LEVEL[5], SelfCheckUtils.XUEYA2_LEVEL[6], 0xFFE42B00, getString(R.string.high));
		
		chartView.setyGridSpace(1.0f);
		chartView.setRange(8, 6);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		// Back also reaches super after finish(), so default key handling still runs.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:// 返回
			finish();
			break;
			
		case R.id.add_button:// 添加血压
			controller.goAddBloodPressureActivity(this, targetId);
			break;
		default:
			break;
		}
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
			case 1001:
				toast(getString(R.string.connection_timeout));
				break;
			case 1000:
				toast(getString(R.string.no_connection));
				break;
			case 1003:
				// The worker thread parsed the records into msg.obj; the shared list is replaced
				// here and the adapter and chart are told about it.
				list.clear();
				list.addAll((ArrayList<CheckItem>) msg.obj);
				adapter.notifyDataSetChanged();
				chartView.invalidate();
				break;
			case 1004:
				String str = (String) msg.obj;
				toast(str);
				break;
			}
			isRequesting = false;
		}
	};

	private final Runnable defalutTimeout = new Runnable() {
		@Override
		public void run() {
			// Fires 20 s after the request starts; once handled it clears isRequesting, so a later
			// worker result is discarded at the check before sending.
			Message msg = new Message();
			msg.what = 1001;
			defalutHandler.sendMessage(msg);
		}
	};

	private void getDefalutProgressDialog(String message, boolean cancel) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(cancel);
		dialog.setCanceledOnTouchOutside(false);// 不被外部取消
		// Cancelling the dialog stops the timeout and clears the flag, so the worker's eventual
		// result is not delivered.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				defalutHandler.removeCallbacks(defalutTimeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}
	
	/**
	 * Loads the blood pressure records of the last six months.
	 */
	private void doRequest() {
		if(NetworkUtils.isNetworkConnected(this)) {
			
			getDefalutProgressDialog(getString(R.string.loading), true);
			defalutHandler.postDelayed(defalutTimeout, 20000L);
			// Must be true before the thread starts, since the worker only posts while it remains
			// set.
			isRequesting = true;
			
			new Thread() {
				public void run() {
					Message msg = new Message();
					// The message defaults to a generic server error, so an empty response reaches
					// the user as that text.
					msg.obj = getString(R.string.cannot_connection_server);
					msg.what = 1004;
					try {
						Thread.sleep(500);
						
						Calendar calendar = Calendar.getInstance(Locale.getDefault());
						calendar.setTimeInMillis(System.currentTimeMillis());
						// Window runs from six months before now up to now.
						calendar.add(Calendar.MONTH, -6);
						
						long start = calendar.getTimeInMillis();
						long end = System.currentTimeMillis();
						
						String result = HttpPatientService.checkByType(targetId,2,TimeUtils.fromMilliseconds(start), TimeUtils.fromMilliseconds(end));
						if(!TextUtils.isEmpty(result)) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Only code 2 is handled as success; any other code shows the server's
							// desc text.
							if(code == 2) {
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("checkByType");
								// The list is replaced only on success, so earlier data stays shown
								// after a failure.
								ArrayList<CheckItem> items = new ArrayList<CheckItem>();
								for(int i = 0;i < resArray.length();i ++) {
									JSONObject resObj = resArray.getJSONObject(i);
									CheckItem item = new CheckItem();
									item.setDate(resObj.getString("time"));
									// org.json getString throws when a key is missing, which sends
									// the whole response to the catch branch; value3 alone goes
									// through the JsonUtils helper.
									item.setValue1(resObj.getString("value1"));
									item.setValue2(resObj.getString("value2"));
									item.setValue3(JsonUtils.getJSONString(resObj, "value3"));
									items.add(item);
								}
								// Reverses the server order; onActivityResult adds new records at
								// index 0, so the head of the list is treated as the newest end.
								Collections.reverse(items);
								msg.obj = items;
								msg.what = 1003;
							}else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Parse and network failures are shown with the exception message
						// appended.
						msg.obj = BloodPressureActivity.this.getString(R.string.contection_excption) + e.getMessage();
					}
					
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}
				};
			}.start();
		}else {
			// No network means no thread, dialog or timeout; the handler just shows the offline
			// message.
			defalutHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Read and mutated only on the UI thread; the worker builds a separate list and hands it over
	 * in the message.
	 */
	private ArrayList<CheckItem> list = new ArrayList<CheckItem>();
	/**
	 * Offset at the last list-to-chart sync, compared against the 30 px threshold.
	 */
	private float historyFristPos = 0; 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 8:
			if(resultCode == RESULT_OK) {
				Serializable serializable = data.getSerializableExtra("data");
				CheckItem item = (CheckItem) serializable;
				// Inserted at the head to match the newest-first order, then the chart and adapter
				// are refreshed to show it.
				list.add(0, item);
				chartView.invalidate();
				adapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
