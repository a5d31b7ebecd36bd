/*
 * Loads a patient's profile on a background thread and shows it once it has loaded. getData posts
 * a 20-second timeout and runs HttpDoctorService.getBrDetail. onSuccess copies the reply into the
 * shared contact and bloodType. myHandler, on the main thread, then either fills the views through
 * dataToView or shows a reload prompt. The loading footer's text doubles as a retry button, and
 * isRequesting ties the worker, the timeout and retries together.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpDoctorService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

/**
 * Patient profile for the Contact in extra "contact": age, gender, blood type, address and mobile
 * (HttpDoctorService.getBrDetail). A friend can be chatted with from here.
 */
public class BrDetailActivity extends BaseNotifActivity implements View.OnClickListener {

	private Contact contact;
	private String userId;
	private String bloodType;
	private ClientController controller;

	private Button back_button, bottom_button;
	private View contentLayout, loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	private ImageView img, gender;
	private TextView name, textView01, textView02, textView03, textView04;

	private boolean isRequesting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_br_detail);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		// Must be present: initViews reads isFriend right away and getData sends its id.
		contact = (Contact) getIntent().getSerializableExtra("contact");
		initViews();
		getData();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		bottom_button = (Button) findViewById(R.id.bottom_button);
		contentLayout = findViewById(R.id.scrollView);
		loadingLayout = findViewById(R.id.loading_layout);
		loadingTextView = (TextView) loadingLayout.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout.findViewById(R.id.listview_foot_progress);
		img = (ImageView) findViewById(R.id.img);
		gender = (ImageView) findViewById(R.id.gender);
		name = (TextView) findViewById(R.id.name);
		textView01 = (TextView) findViewById(R.id.textView01);
		textView02 = (TextView) findViewById(R.id.textView02);
		textView03 = (TextView) findViewById(R.id.textView03);
		textView04 = (TextView) findViewById(R.id.textView04);
		// The content stays hidden behind the loading footer until the first successful load.
		contentLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		loadingTextView.setText(R.string.loading);
		// Only a friend can be written to.
		bottom_button.setVisibility(contact.isFriend() ? View.VISIBLE : View.GONE);
		back_button.setOnClickListener(this);
		bottom_button.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);
	}

	private void dataToView() {
		name.setText(contact.getName());
		if (TextUtils.isEmpty(contact.getImg())) {
			img.setImageResource(R.drawable.ic_personal);
		} else {
			// The stored image path is appended to a fixed files host; an empty path shows the
			// default avatar instead.
			ImageLoader.getInstance().displayImage("http://files.example/" + contact.getImg(), img,
					UserDetailActivity.getImageOptions(this));
		}
		// Gender "1" shows the male icon; any other value, including an empty one, shows the
		// female icon.
		gender.setImageResource("1".equals(contact.getGender()) ? R.drawable.male : R.drawable.female);
		textView01.setText(contact.getAge());
		textView02.setText(bloodType);
		textView03.setText(contact.getAddress());
		textView04.setText(contact.getMobile());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.bottom_button:
			UserDetailActivity.goChat(this, controller, userId, contact);
			break;
		case R.id.listview_foot_more:
			// A retry is ignored while a load is running. Otherwise it restores the loading text
			// and spinner that loadFailed changed.
			if (!isRequesting) {
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;
		default:
			break;
		}
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// After 20 s the timeout posts MSG_TIME_OUT, which fails the load and clears
			// isRequesting.
			myHandler.postDelayed(timeout, 20000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = NetworkUtils.request(getApplicationContext(), new NetworkUtils.Request() {
						@Override
						public String send() throws Exception {
							return HttpDoctorService.getBrDetail(userId, contact.getId());
						}

						@Override
						public void onSuccess(JSONObject jo, Message msg) throws Exception {
							// Runs on the worker thread and writes into contact, which dataToView
							// reads later on the main thread. A blank name keeps the name passed
							// in, while the other fields are replaced even by empty values.
							JSONObject resObj = jo.getJSONObject("result").getJSONObject("patientDetail");
							String name = JsonUtils.getJSONString(resObj, "name");
							if (!TextUtils.isEmpty(name)) {
								contact.setName(name);
							}
							contact.setAddress(JsonUtils.getJSONString(resObj, "address"));
							contact.setAge(JsonUtils.getJSONString(resObj, "age"));
							contact.setGender(JsonUtils.getJSONString(resObj, "sex"));
							contact.setImg(JsonUtils.getJSONString(resObj, "imgurl"));
							contact.setMobile(JsonUtils.getJSONString(resObj, "mobile"));
							bloodType = JsonUtils.getJSONString(resObj, "blood_type");
							msg.what = Globals.MSG_SUCCESS;
						}
					});
					// A worker that finishes after its timeout was handled sees isRequesting as
					// false and posts nothing.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Skips messages that carry a Runnable, such as the timeout itself; its MSG_TIME_OUT
			// comes back as a plain message.
			if (msg.getCallback() != null) {
				return;
			}
			removeCallbacks(timeout);
			switch (msg.what) {
			case Globals.MSG_SUCCESS:
				dataToView();
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				break;
			default:
				// Any result other than success, including a timeout, leaves the content hidden
				// and turns the footer into the reload prompt.
				loadFailed();
				String text = NetworkUtils.getFailureText(getApplicationContext(), msg, isRequesting);
				if (text != null) {
					showToast(text);
				}
				break;
			}
			// Cleared after either outcome, so the footer can start a new load.
			isRequesting = false;
		}
	};

	private void loadFailed() {
		loadingTextView.setText(R.string.click_reload);
		loadingProgressBar.setVisibility(View.GONE);
	}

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
