/*
 * Loads one timed reminder, picked by the "id" intent extra, from the server and shows its event
 * time and content, with buttons to call or text its mobile number. getData runs the request on a
 * worker thread, which fills the event fields and reports to myHandler. On success the handler
 * swaps the loading layout for the content; on failure it turns the loading text into a retry
 * control. A 20 s timeout runnable and the isRequesting flag decide whether a late result is still
 * shown, and onDestroy clears both.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

/**
 * 定时提醒详情界面
 * 
 */
public class TimedReminderDetailActivity extends BaseNotifActivity implements
		View.OnClickListener {

	/** 获取日志标记 */
	private static final String TAG = TimedReminderDetailActivity.class
			.getSimpleName();

	/** 控制器 */
	private ClientController controller;

	/** 事件id */
	private String id;

	/** 用户id */
	private String userId;

	/** 事件时间、内容及联系电话 */
	private String event_time;
	private String event_content;
	private String phoneNumber;

	/** 返回按钮 */
	private Button backBtn;
	private TextView textView01;
	private TextView textView02;
	private ImageView phone_img;
	private ImageView mail_img;

	/** 进度条布局 */
	private View loadingLayout;

	/** 进度条文本 */
	private TextView loadingTextView;

	/** 进度条Progress */
	private ProgressBar loadingProgressBar;

	/** 内容布局 */
	private View contentLayout;

	/** 是否在请求中 */
	private boolean isRequesting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timed_reminder_detail);
		controller = ClientController.getController(this);
		id = getIntent().getStringExtra("id");
		userId = getSharedPreferences("config", 0).getString("userid", "");
		initViews();
		setListener();
		getData();
	}

	private void initViews() {
		contentLayout = findViewById(R.id.scrollView);
		loadingLayout = findViewById(R.id.loading_layout);
		loadingTextView = (TextView) loadingLayout
				.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout
				.findViewById(R.id.listview_foot_progress);

		// The content stays hidden until a 1003 message fills it, so only the loading layout shows
		// at first.
		contentLayout.setVisibility(View.GONE);

		backBtn = (Button) findViewById(R.id.back_button);
		textView01 = (TextView) findViewById(R.id.textView01);
		textView02 = (TextView) findViewById(R.id.textView02);
		phone_img = (ImageView) findViewById(R.id.phone_img);
		mail_img = (ImageView) findViewById(R.id.mail_img);
	}

	private void setListener() {
		// The loading text works as the retry control once a failure sets it to the reload prompt.
		loadingTextView.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		phone_img.setOnClickListener(this);
		mail_img.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.phone_img:
			// Calling and texting both need the mobile number from a successful load; it is null
			// before one.
			if(phoneNumber == null || "".equals(phoneNumber))
				toast(getString(R.string.no_phone));
			else{
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ phoneNumber));
				startActivity(intent);
			}
			break;
		case R.id.mail_img:
			if(phoneNumber == null || "".equals(phoneNumber))
				toast(getString(R.string.no_phone));
			else{
				// Opens an SMS compose screen for the number with an empty body.
				Uri uri = Uri.parse("smsto:" + phoneNumber);
				Intent intent2 = new Intent(Intent.ACTION_SENDTO, uri);
				intent2.putExtra("sms_body", "");
				startActivity(intent2);
			}
			break;
		case R.id.listview_foot_more:
			// A retry is ignored while a request is running.
			if (!isRequesting) {
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;
		}
	}

	private void dataToView() {
		textView01.setText(event_time);
		textView02.setText(event_content);
	}

	/** 获取数据 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 20000L);

			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// After a 100 ms wait the reminder is fetched by id; a null response keeps
						// the default 1004 with the cannot-connect text.
						Thread.sleep(100);
						String result = HttpUserService.getTimerRemindById(id);
						if (result != null) {
							JSONObject jo = new JSONObject(result);
							// Code 2 always ends as 1003, but the fields change only when
							// getTimerRemind is 1, so otherwise earlier values, or nulls on the
							// first load, are shown; any other code toasts the server's desc as
							// 1004.
							if (jo.getInt("code") == 2) {
								if (jo.getJSONObject("result").getInt(
										"getTimerRemind") == 1) {
									JSONObject resObj = jo.getJSONObject(
											"result").getJSONObject("list");
									// Written on the worker thread and read by dataToView only
									// after the handler receives 1003.
									event_time = JsonUtils.getJSONString(resObj,
											"event_time");
									event_content = JsonUtils.getJSONString(
											resObj, "content");
									phoneNumber = JsonUtils.getJSONString(
											resObj, "mobile");
								}
								msg.what = 1003;
							} else {
								msg.obj = jo.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// A result that arrives after the timeout or onDestroy cleared isRequesting is
					// dropped.
					if (isRequesting)
						myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/** 显示提示信息 */
	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/** 响应界面操作Handler */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Any handled message cancels the 20 s timeout. isRequesting is cleared after every
			// case, but not by the timeout runnable itself, so its 1001 can still show the toast.
			removeCallbacks(timeout);
			if (msg.getCallback() != null)
				return;
			switch (msg.what) {
			case 1000:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.no_connection));
				break;
			case 1003:
				dataToView();
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				break;
			case 1002:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1001:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			case 1004:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			default:
				break;
			}
			isRequesting = false;
		}
	};

	/** 请求等待超时 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		// Clearing isRequesting stops a running worker from posting, and removing all callbacks
		// and messages cancels the timeout and any queued result.
		isRequesting = false;
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event finishes the activity; the event is still passed on.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
