/*
 * Loads one comment record for the id in the "fc_id" extra and shows the asker's name, avatar,
 * amount, rating label, question and shortened content. onCreate builds the image options, binds
 * views and listeners, then calls getData. getData runs the request on a worker thread and reports
 * to myHandler with a code in msg.what, while a 30-second timeout runnable posts its own code to
 * the same handler. The worker writes parsed values into fields that the handler reads on the main
 * thread. isRequesting, cleared after each handled message, makes the worker drop a reply that
 * comes after the timeout; any failure leaves a reload footer that calls getData again.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.NetworkUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONObject;

public class WatchCommentsActivity extends Activity implements View.OnClickListener {
	// 无数据
	private static final int NODATA = 3;
	/**
	 * getData sets it before each request and the handler clears it. Once it is clear, a late
	 * worker reply is not sent.
	 */
	private boolean isRequesting = true;
	private String fc_id;
	private String ask;
	private String name;
	private String imgurl;
	private String content;
	private ImageView img;
	private TextView tv_name;
	private TextView tv_lev;
	private TextView tv_content;
	private TextView tv_title;
	private Button back_btn;
	private TextView show_money;
	private String money;
	private String comment_state;
	private LinearLayout lay_show;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wacth_comments);
		Bundle bundle = this.getIntent().getExtras();
		// The id every request uses, reloads included.
		fc_id = bundle.getString("fc_id");
		initData();
		initViews();
		setListener();
		getData();
	}

	private void initData() {
		// Avatars are drawn with rounded corners of 48dp converted to pixels. The personal icon
		// shows while loading, for an empty address and on failure, and images are cached in
		// memory and on disk.
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(this, 48)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	private void initViews() {
		img = (ImageView) findViewById(R.id.img);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_lev = (TextView) findViewById(R.id.tv_lev);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_title = (TextView) findViewById(R.id.tv_title);
		back_btn = (Button) findViewById(R.id.back_btn);
		show_money = (TextView) findViewById(R.id.show_money);
		lay_show = (LinearLayout) findViewById(R.id.lay_show);
		loadMoreView = findViewById(R.id.loadMoreView);
		// The footer container takes no clicks; only its text view, wired in setListener, triggers
		// a reload.
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
	}

	private void setListener() {
		back_btn.setOnClickListener(this);
		foot_more.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.listview_foot_more:
			// Reloads only while the footer shows the reload text, so a tap while it shows
			// anything else does nothing.
			if (foot_more.getText().toString()
					.equals(getResources().getString(R.string.click_reload))) {
				foot_more.setText(R.string.loading);
				foot_progress.setVisibility(View.VISIBLE);
				getData();
			}
			break;

		default:
			break;
		}
	}

	// 获取数据
	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// Posted before the thread starts, and removed by the handler on the first message it
			// handles. Only a request left unanswered for 30 s therefore produces code 1001.
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread() {
				public void run() {
					super.run();
					// Defaults to 1004 with the no-server text. That is what gets sent when the
					// response is null or its code is not 2.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Each request waits one second first, so even a fast reply takes at least
						// that long.
						Thread.sleep(1000);
						String result = null;
						result = HttpPatientService.getCommentById(fc_id);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								String searchByDoc = obj.getJSONObject("result")
										.getString("getCommentById");
								if (searchByDoc.equals("1")) {
									money = obj
											.getJSONObject("result")
											.getJSONObject("result")
											.getString("money");
									ask = obj.getJSONObject("result")
											.getJSONObject("result")
											.getString("ask");
									comment_state = obj.getJSONObject("result")
											.getJSONObject("result")
											.getString("comment_state");
									name = obj.getJSONObject("result")
											.getJSONObject("result")
											.getString("name");
									imgurl = obj.getJSONObject("result")
											.getJSONObject("result")
											.getString("imgurl");
									content = obj.getJSONObject("result")
											.getJSONObject("result")
											.getString("content");
									msg.what = 1003;
								} else {
									msg.what = NODATA;
								}
							}
						}
					} catch (Exception e) {
						// Any network or parse exception, a missing JSON key included, turns the
						// message into 1002 carrying the exception.
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// After a timeout the handler has cleared the flag, so this reply is dropped.
					if (isRequesting)
						myHandler.sendMessage(msg);

				};
			}.start();
		} else
			myHandler.sendEmptyMessage(1000);
	}

	// message消息
	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Any handled message, the timeout's own included, cancels the pending timeout.
			myHandler.removeCallbacks(timeout);
			switch (msg.what) {
			case 1003:
				System.out.println("MSG_SUCCESS");
				loadMoreView.setVisibility(View.GONE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setVisibility(View.GONE);
				lay_show.setVisibility(View.VISIBLE);
				show_money.setText("￥" + money);
				tv_name.setText(name);
				// "1", "2" and "3" map to the three rating labels; any other state leaves tv_lev
				// unchanged.
				if (comment_state.equals("1")) {
					tv_lev.setText(R.string.praise);
				} else if (comment_state.equals("2")) {
					tv_lev.setText(R.string.in_review);
				} else if (comment_state.equals("3")) {
					tv_lev.setText(R.string.bad_review);
				}

				tv_content.setText(subContext(content));
				tv_title.setText("问题:" + ask);
				imageLoader.displayImage("http://files.example/" + imgurl, img,
						options);
				break;
			// Every failure code ends the same way: the progress is hidden and the footer gets the
			// reload text that onClick checks for.
			case NODATA:
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(getResources().getString(
						R.string.click_reload));
				break;
			case 1004:
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(getResources().getString(
						R.string.click_reload));
				break;
			case 1000:
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(getResources().getString(
						R.string.click_reload));
				break;
			case 1002:
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(getResources().getString(
						R.string.click_reload));
				break;
			case 1001:
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(getResources().getString(
						R.string.click_reload));
				break;

			}
			isRequesting = false;
		};
	};

	// 超时时间
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	// 内容截取
	private String subContext(String str) {
		// Text longer than 60 characters is cut to its first 50 plus "...". A 75-character text
		// becomes 53 characters, while one of exactly 60 is kept whole; str must not be null.
		int count = 60; // 需要截取的字符串的位数
		StringBuffer sbuff = new StringBuffer();
		if (str.length() > count) {
			String sub = str.substring(0, count - 10); // 截取出50位
			sbuff.append(sub).append("...");
		} else
			sbuff.append(str);
		return sbuff.toString();
	}
}
