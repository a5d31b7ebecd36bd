/*
 * Loads the signed-in doctor's profile on a background thread and shows it once a request
 * succeeds. getData sets isRequesting, shows the loading text and arms a 20 second timeout on
 * myHandler. A thread then runs getYsDetail and posts its Message to myHandler. myHandler cancels
 * the timeout, fills the views through dataToView on success or turns the loading text into a
 * reload prompt otherwise, and then clears isRequesting. Results from the screens opened here
 * either fetch the profile again or store a newly bound mobile number.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Config;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpDoctorService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.NetworkUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONObject;

/**
 * 个人资料：显示医生资料(DoctorService/doctorDetail)和本机保存的身高，
 * "修改"打开 ModifyUserInfoActivity；另有银行卡信息和绑定手机入口。
 * 资料改过后以 RESULT_OK 返回(REQUEST_USER_INFO)，调用方据此刷新头像和姓名。
 */
public class UserInfoActivity extends BaseNotifActivity implements View.OnClickListener {

	/** The host the "More" tab shows the avatar from. */
	static final String IMAGE_HOST = "http://files.example/";

	private Button back_button, modify_button;
	private TextView loading_text;
	private View content_layout;
	private ImageView img;
	private TextView name_text, sex_text, age_text, height_text, idcard_text, address_text,
			position_text, dept_text, profession_text, otherpower_text, workplace_text,
			information_text, mobile_text;
	private LinearLayout bank_layout, mobile_layout;

	private ClientController controller;
	/**
	 * Read once in onCreate from the shared preferences. It is an empty string when none is saved,
	 * and it is still passed to the request as is.
	 */
	private String userId;
	/**
	 * True from the start of getData until myHandler handles a result or the timeout. The worker
	 * thread drops its result once this is false, and a tap on the loading text only fetches again
	 * while it is false.
	 */
	private boolean isRequesting = false;
	/**
	 * True only between onResume and onPause, so failure toasts appear only while the screen is in
	 * front.
	 */
	private boolean isResume = false;
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		userId = getSharedPreferences(Config.FILE, MODE_PRIVATE).getString(Config.USERID, "");
		options = getHeadimgOptions(this);
		// initViews has to run before setListener, which needs the found views, and before
		// getData, which writes to loading_text.
		initViews();
		setListener();
		getData();
	}

	/**
	 * Rounds the avatar with a 48 dp corner radius, converted to pixels for the given context. It
	 * shows ic_personal while loading, for an empty uri and on failure, and caches the image in
	 * memory and on disk.
	 */
	static DisplayImageOptions getHeadimgOptions(Context context) {
		return new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(context, 48)))
				.showImageOnLoading(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		modify_button = (Button) findViewById(R.id.modify_button);
		loading_text = (TextView) findViewById(R.id.loading_text);
		content_layout = findViewById(R.id.content_layout);
		img = (ImageView) findViewById(R.id.img);
		name_text = (TextView) findViewById(R.id.name_text);
		sex_text = (TextView) findViewById(R.id.sex_text);
		age_text = (TextView) findViewById(R.id.age_text);
		height_text = (TextView) findViewById(R.id.height_text);
		idcard_text = (TextView) findViewById(R.id.idcard_text);
		address_text = (TextView) findViewById(R.id.address_text);
		position_text = (TextView) findViewById(R.id.position_text);
		dept_text = (TextView) findViewById(R.id.dept_text);
		profession_text = (TextView) findViewById(R.id.profession_text);
		otherpower_text = (TextView) findViewById(R.id.otherpower_text);
		workplace_text = (TextView) findViewById(R.id.workplace_text);
		information_text = (TextView) findViewById(R.id.information_text);
		mobile_text = (TextView) findViewById(R.id.mobile_text);
		bank_layout = (LinearLayout) findViewById(R.id.bank_layout);
		mobile_layout = (LinearLayout) findViewById(R.id.mobile_layout);
		// The content stays hidden until the first successful result, so only the loading text is
		// visible before then.
		content_layout.setVisibility(View.GONE);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		modify_button.setOnClickListener(this);
		loading_text.setOnClickListener(this);
		bank_layout.setOnClickListener(this);
		mobile_layout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.modify_button:
			controller.goModifyUserInfoActivity(this);
			break;
		case R.id.loading_text:
			// The loading text is the retry control after a failure. This check keeps a tap during
			// a running request from starting a second thread and a second timeout.
			if (!isRequesting) {
				getData();
			}
			break;
		case R.id.bank_layout:
			controller.goBankInfoActivity(this, true);
			break;
		case R.id.mobile_layout:
			controller.goMobileBindActivity(this);
			break;
		default:
			break;
		}
	}

	/**
	 * optString yields an empty string for a missing key, so absent fields show blank instead of
	 * throwing. Height and a saved mobile number come from the shared preferences rather than from
	 * the server object.
	 */
	private void dataToView(JSONObject d) {
		SharedPreferences sp = getSharedPreferences(Config.FILE, MODE_PRIVATE);
		name_text.setText(d.optString("name"));
		sex_text.setText(getSexName(this, d.optString("sex")));
		age_text.setText(d.optString("age"));
		height_text.setText(sp.getString(Config.HEIGHT, ""));
		idcard_text.setText(d.optString("IDcard"));
		// Province and city are joined with no separator; for example, "A" and "B" show as "AB".
		address_text.setText(d.optString("province") + d.optString("city"));
		position_text.setText(d.optString("position"));
		dept_text.setText(d.optString("dept"));
		profession_text.setText(d.optString("profession"));
		otherpower_text.setText(d.optString("otherpower"));
		workplace_text.setText(d.optString("workplace"));
		information_text.setText(d.optString("information"));
		String mobile = sp.getString(Config.MOBILE, "");
		// A locally saved number, such as one stored after a bind, wins over the server's value.
		// The server's number shows only when none is saved.
		mobile_text.setText(TextUtils.isEmpty(mobile) ? d.optString("mobile") : mobile);
		String imgurl = d.optString("imgurl");
		// An empty imgurl skips the loader and sets the default icon directly. Otherwise the
		// relative path is appended to IMAGE_HOST.
		if (!TextUtils.isEmpty(imgurl)) {
			imageLoader.displayImage(IMAGE_HOST + imgurl, img, options);
		} else {
			img.setImageResource(R.drawable.ic_personal);
		}
	}

	/** "1" is male and "0" female, as the profile screens read "sex"; anything else shows nothing. */
	static String getSexName(Context context, String sex) {
		if ("1".equals(sex)) {
			return context.getString(R.string.male);
		} else if ("0".equals(sex)) {
			return context.getString(R.string.female);
		}
		return "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ClientController.REQUEST_USER_INFO && resultCode == RESULT_OK) {
			// The profile changed: tell the caller and show the new values.
			setResult(RESULT_OK);
			getData();
		} else if (requestCode == ClientController.REQUEST_BIND && resultCode == RESULT_OK
				&& data != null) {
			// The bind screen returns the new number as the "mobile" extra. An empty or missing
			// extra leaves both the saved number and the display unchanged.
			String mobile = data.getStringExtra("mobile");
			if (!TextUtils.isEmpty(mobile)) {
				// Stored so that later refreshes through dataToView, which prefer the saved
				// number, keep showing it.
				getSharedPreferences(Config.FILE, MODE_PRIVATE).edit()
						.putString(Config.MOBILE, mobile).commit();
				mobile_text.setText(mobile);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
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

	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
	}

	private void getData() {
		// With no network, MSG_NETWORK_ERROR goes straight to myHandler. The reload prompt and any
		// failure toast follow without starting a thread or a timeout.
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			loading_text.setVisibility(View.VISIBLE);
			loading_text.setText(R.string.loading);
			// The timeout is armed before the thread starts. If it fires first, myHandler handles
			// MSG_TIME_OUT and clears isRequesting, and the thread's later result is then dropped
			// by the check below.
			myHandler.postDelayed(timeout, 20 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					// getYsDetail blocks on the network, so it runs here and not on the main
					// thread.
					Message msg = getYsDetail(getApplicationContext(), userId, Globals.MSG_SUCCESS);
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	/**
	 * Reads the doctor's own profile (HttpDoctorService.getYsDetail); a success is the message
	 * what with the doctorDetail object.
	 */
	static Message getYsDetail(Context context, final String userId, final int what) {
		return NetworkUtils.request(context, new NetworkUtils.Request() {
			@Override
			public String send() throws Exception {
				return HttpDoctorService.getYsDetail(userId);
			}

			@Override
			public void onSuccess(JSONObject answer, Message msg) throws Exception {
				// getJSONObject throws when result or doctorDetail is missing, unlike the
				// optString reads in dataToView.
				msg.obj = answer.getJSONObject("result").getJSONObject("doctorDetail");
				msg.what = what;
			}
		});
	}

	/**
	 * dispatchMessage is overridden and super runs first, so posted Runnables such as timeout
	 * still execute. Those carry a callback and return early, which leaves only plain
	 * what-messages to be handled as request results. With no Looper argument, the Handler binds
	 * to the thread that constructs the activity.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			// Any result, success or failure, cancels a pending timeout.
			removeCallbacks(timeout);
			// For any other what, such as MSG_TIME_OUT after 20 seconds, the loading text stays
			// visible and becomes the reload prompt.
			if (msg.what != Globals.MSG_SUCCESS) {
				loading_text.setText(R.string.click_reload);
			}
			switch (msg.what) {
			case Globals.MSG_SUCCESS:
				loading_text.setVisibility(View.GONE);
				content_layout.setVisibility(View.VISIBLE);
				dataToView((JSONObject) msg.obj);
				break;
			default:
				// isRequesting is still true at this point, because it is cleared only after the
				// switch. When getFailureText returns null, no toast is shown.
				String text = NetworkUtils.getFailureText(getApplicationContext(), msg, isRequesting);
				if (text != null) {
					showToast(text);
				}
				break;
			}
			// Clearing the flag last re-enables the reload tap and makes a late worker result be
			// dropped.
			isRequesting = false;
		}
	};

	/**
	 * Runs on the main thread through postDelayed. It turns expiry into an ordinary MSG_TIME_OUT
	 * message, so a timeout takes the same failure path as other errors.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(Globals.MSG_TIME_OUT);
		}
	};
}
