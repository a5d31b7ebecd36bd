/*
 * Shows five statistics fetched from HttpDoctorService. A loading panel is visible first; getData
 * fetches the values on a worker thread, and myHandler on the main thread either fills the five
 * text views and shows the content, or turns the loading panel into a tap-to-reload prompt.
 * isRequesting blocks a reload while a request is running and decides whether the worker posts its
 * reply. A 20-second timeout runnable, cancelled by any dispatched message, reports a request that
 * gets no reply in time. The five rows open patient lists or order lists through ClientController.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpDoctorService;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

public class BrStatisticsActivity extends BaseNotifActivity implements
		View.OnClickListener {

	private Button backBtn;
	private TextView textView01;
	private TextView textView02;
	private TextView textView03;
	private TextView textView04;
	private TextView textView05;

	private LinearLayout layout01;
	private LinearLayout layout02;
	private LinearLayout layout03;
	private LinearLayout layout04;
	private LinearLayout layout05;
	
	private String userId;
	private View contentLayout;
	private View loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	
	private ClientController controller;
	
	/**
	 * The worker thread writes these fields. dataToView reads them on the main thread only after
	 * message 1003, which is posted after all five have been set.
	 */
	private String text01;
	private String text02;
	private String text03;
	private String text04;
	private String text05;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_br_statistics);
		controller = ClientController.getController(this);
		userId = getSharedPreferences("config", 0).getString("userid", "");
		initViews();
		setListener();
		getData();
	}

	private void initViews() {
		contentLayout = findViewById(R.id.scrollView);
		loadingLayout = findViewById(R.id.loading_layout);
		// The loading panel reuses the list-footer ids. Its text view also acts as the reload
		// button through the listview_foot_more case in onClick.
		loadingTextView = (TextView) loadingLayout.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout.findViewById(R.id.listview_foot_progress);
		// The content stays hidden until the first successful reply.
		contentLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		
		backBtn = (Button) findViewById(R.id.back_button);
		textView01 = (TextView) findViewById(R.id.textView01);
		textView02 = (TextView) findViewById(R.id.textView02);
		textView03 = (TextView) findViewById(R.id.textView03);
		textView04 = (TextView) findViewById(R.id.textView04);
		textView05 = (TextView) findViewById(R.id.textView05);

		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		layout03 = (LinearLayout) findViewById(R.id.layout03);
		layout04 = (LinearLayout) findViewById(R.id.layout04);
		layout05 = (LinearLayout) findViewById(R.id.layout05);
	}
	
	private void dataToView(){
		// A null or empty value leaves that view's layout text unchanged. Any other value gets a
		// unit suffix from R.string.ren or R.string.yuan.
		if(!TextUtils.isEmpty(text01)){
			textView01.setText(text01 + getString(R.string.ren));
		}
		if(!TextUtils.isEmpty(text02)){
			textView02.setText(text02 + getString(R.string.ren));
		}
		if(!TextUtils.isEmpty(text03)){
			textView03.setText(text03 + getString(R.string.yuan));
		}
		if(!TextUtils.isEmpty(text04)){
			textView04.setText(text04 + getString(R.string.yuan));
		}
		if(!TextUtils.isEmpty(text05)){
			textView05.setText(text05 + getString(R.string.yuan));
		}
	}

	private void setListener() {
		loadingTextView.setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
		layout05.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 当前病人
		case R.id.layout01:
			controller.goBrListActivity(this, 0);
			break;
		// 历史病人
		case R.id.layout02:
			controller.goBrListActivity(this, 1);
			break;
		case R.id.layout03:
			controller.goOrderListActivity(this, 0);
			break;
		case R.id.layout04:
			controller.goOrderListActivity(this, 2);
			break;
		case R.id.layout05:
			controller.goOrderListActivity(this, 1);
			break;
		case R.id.listview_foot_more:
			// A tap while a request is running is ignored. Otherwise the panel is switched back to
			// its loading state, because every failure case replaced it with the reload text.
			if(!isRequesting){
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;
		case R.id.back_button:
			finish();
			break;
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	private boolean isRequesting = false;
	private void getData(){
		if (NetworkUtils.isNetworkConnected(BrStatisticsActivity.this)) {
			isRequesting = true;
			// The timeout here is 20 s, shorter than the 30 s in BrListActivity.
			myHandler.postDelayed(timeout, 20000);
			new Thread() {

				@Override
				public void run() {
					super.run();
					// The reply starts as 1004, the server-unreachable failure. It is sent as is
					// when the service returns null.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = null;
						result = HttpDoctorService.getBrStatistics(userId);

						if (result != null) {
							JSONObject jo = new JSONObject(result);

							// 请求成功
							if (jo.getInt("code") == 2) {
								JSONObject resObj = jo.getJSONObject("result");

								text01 = resObj.getString("countCurPatient");
								text02 = resObj.getString("countHisPatient");
								text03 = resObj.getString("totalCurIndent");
								text04 = resObj.getString("BalanceIndent");
								text05 = resObj.getString("totalHisIndent");
								
								// The code 1003 is set only after all five keys have been read. A
								// missing key throws before this point, so the reply becomes 1002
								// and no view is updated.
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
					// 只有未超时情况下才发送结果
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// The timeout runnable also passes through here and clears isRequesting at the end, so
			// late worker results are dropped.
			super.dispatchMessage(msg);
			// Removing the callback here means any reply, success or failure, cancels the pending
			// timeout.
			removeCallbacks(timeout);
			switch (msg.what) {
			// On success, the loading panel is hidden for good, so the reload button is no longer
			// reachable.
			case 1003:
				dataToView();
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				break;
			// Every failure code leaves the panel showing click_reload with the spinner hidden, so
			// the next tap on it retries.
			case 1004:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case 1000:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.connection_timeout));
				break;
			case 1002:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * The runnable sends 1001 through myHandler on the main thread. The worker thread keeps
	 * running, but it will not post because the dispatch has cleared isRequesting.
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
	 * Unlike BrListActivity, this shows the toast even while the activity is paused.
	 */
	private void showToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
