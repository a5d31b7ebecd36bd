/*
 * Runs a phone-number verification screen for three flows (register, recover password, change
 * mobile), chosen by the "type" intent extra. Pressing send checks the number. A worker thread
 * then requests a code from HttpUserService while a second thread counts down 60 seconds. Both
 * threads report to myHandler on the UI thread, which updates the send button and shows errors.
 * The server returns an MD5 of the code, which is kept and saved across recreation; pressing next
 * hashes the typed code and compares the two. An SMS receiver, registered in onCreate and removed
 * in onDestroy, can fill in the code automatically.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.MD5Utils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.ValidateUtils;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class MobileVerifyActivity extends Activity implements View.OnClickListener {

	/**
	 * Values of the "type" extra, which defaults to TYPE_REGISTER_ACCOUNT; they choose the title
	 * in initViews and the next screen in goNextPage.
	 */
	public static final int TYPE_REGISTER_ACCOUNT = 1;
	public static final int TYPE_FIND_PASSWORD = 2;
	public static final int TYPE_MODIFY_MOBILE = 3;

	private Button backBtn;
	private Button sendBtn;
	private Button nextBtn;

	private TextView title;
	
	private EditText editText01;
	private EditText editText02;
	
	private ClientController controller;
	
	private String cellNo;
	private String verifyCodeStr;
	/**
	 * Filled by the request thread from the reply's "result" field. It stays null until a request
	 * succeeds, and while null validateMoreInfo refuses to continue.
	 */
	private String verifyCodeMD5;

	/**
	 * Volatile because the countdown thread reads these while the UI thread changes them; each
	 * countdown takes a new countGeneration, which makes older ones stale.
	 */
	private volatile boolean timeCount = true;
	private volatile int countGeneration;
	private boolean isRequesting = true;

	private int type;

	private final int MSG_COUNT_DOWN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mobile_verify);

		type = getIntent().getIntExtra("type", TYPE_REGISTER_ACCOUNT);

		controller = ClientController.getController(getApplicationContext());
		
		initViews();

		setListeners();
		
		regSMSReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void onSaveInstanceState(Bundle outState) {
		// Keeping the hash lets a recreated screen accept the code already sent, without a new
		// request.
		outState.putString("verifyCodeMD5", verifyCodeMD5);
		super.onSaveInstanceState(outState);
	};

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		verifyCodeMD5 =  savedInstanceState.getString("verifyCodeMD5");
	};

	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_button:
			finish();
			break;
		case R.id.send_button:
			if (validateInfo()) {
				getVerifyCode();
			}
			break;
		case R.id.next_button:
			if (validateMoreInfo()) {
				goNextPage(verifyCodeStr, cellNo);
			}
			break;
		}
	}

	private void getVerifyCode() {

		if (NetworkUtils.isNetworkConnected(this)) {

			// Stays unclickable until the countdown reaches 0 or the 1004 failure case re-enables
			// it.
			sendBtn.setClickable(false);

			isRequesting = true;

			new Thread() {
				public void run() {
					// The message starts as the 1004 failure, so an empty reply or an exception
					// still restores the button; only JSON code 2 turns it into 1003.
					Message msg = new Message();
					msg.obj = getString(R.string.cannot_connection_server);
					msg.what = 1004;
					try {
						String result = HttpUserService
								.sendVerifyCode(cellNo);
						if (!TextUtils.isEmpty(result)) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								verifyCodeMD5 = obj.getString("result");
								msg.what = 1003;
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

			timeCount = true;
			// Example: a request fails at generation 1 and the button comes back; a second press
			// makes generation 2, and the first thread sees 2 != 1 and stops ticking.
			final int generation = ++countGeneration;

			new Thread() {
				public void run() {
					// count down
					for (int i = 60; i >= 0; i--) {

						// Gives 61 ticks, from 60 down to 0, one per second; once stopped or
						// stale, the remaining iterations skip without sleeping and the thread
						// ends.
						if (timeCount && generation == countGeneration) {
							Message msg = new Message();
							msg.what = MSG_COUNT_DOWN;
							msg.arg1 = i;
							msg.arg2 = generation;
							myHandler.sendMessage(msg);

							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
					}
				}
			}.start();

		} else {
			// With no network, no request or countdown starts; only the no-connection toast is
			// shown.
			myHandler.sendEmptyMessage(1000);
		}
	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.back_button);
		sendBtn = (Button) findViewById(R.id.send_button);
		nextBtn = (Button) findViewById(R.id.next_button);

		editText01 = (EditText) findViewById(R.id.editText01);
		editText02 = (EditText) findViewById(R.id.editText02);
		
		title = (TextView) findViewById(R.id.title);

		if (type == TYPE_REGISTER_ACCOUNT) {
			title.setText(getString(R.string.register_new));
		} else if (type == TYPE_FIND_PASSWORD) {
			title.setText(getString(R.string.find_back_pwd));
		}else if (type == TYPE_MODIFY_MOBILE) {
			title.setText(getString(R.string.modify_mobile));
			editText01.setHint(R.string.please_input_new_mobile);
		}
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
	}

	/**
	 * validate mobile number
	 */
	private boolean validateInfo() {
		boolean qualified = false;
		// Stores the trimmed number that the request thread sends, so this check must run before
		// getVerifyCode.
		cellNo = editText01.getText().toString().trim();

		if (TextUtils.isEmpty(cellNo)) {
			editText01.setError(getResources().getString(R.string.mobile_null));
		} else if (!ValidateUtils.validatePhoneNumber(cellNo)) {
			editText01.setError(getResources().getString(R.string.mobile_error));
		} else {
			qualified = true;
		}
		return qualified;
	}

	/**
	 * validate mobile number and verify code
	 */
	private boolean validateMoreInfo() {
		boolean qualified = false;
		cellNo = editText01.getText().toString().trim();
		verifyCodeStr = editText02.getText().toString().trim();

		// Stops at the first failure, in this order: number present, number valid, code typed,
		// server hash received, hash matches. String.equals is case-sensitive, so MD5Utils must
		// give the same text form as the server.
		if (TextUtils.isEmpty(cellNo)) {
			editText01.setError(getResources().getString(R.string.mobile_null));
		} else if (!ValidateUtils.validatePhoneNumber(cellNo)) {
			editText01.setError(getResources().getString(R.string.mobile_error));
		} else if (TextUtils.isEmpty(verifyCodeStr)) {
			editText02.setError(getString(R.string.verifycode_null));
		} else if (TextUtils.isEmpty(verifyCodeMD5)) {
			toastInfo(getString(R.string.please_get_verifycode));
		} else if (!MD5Utils.getMD5Encoding(verifyCodeStr.getBytes()).equals(
				verifyCodeMD5)) {
			toastInfo(getString(R.string.verifycode_error));
		} else {
			qualified = true;
		}
		return qualified;
	}

	private void toastInfo(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private void goNextPage(String verifyCode, String cellNo) {
		// Register and find-password close this screen; modify-mobile leaves it open.
		if (type == TYPE_FIND_PASSWORD) {
			ClientController.getController(this).goFindPwdActivity(this,
					cellNo, verifyCode);
			finish();
		} else if (type == TYPE_REGISTER_ACCOUNT) {
			ClientController.getController(this).goRegisterActivity(this,
					cellNo, verifyCode);
			finish();	
		} else if (type == TYPE_MODIFY_MOBILE) {
			ClientController.getController(this).goModifyMobileActivity(this,
					cellNo, verifyCode);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first, non-repeated back press finishes the screen; the event is still passed to
		// the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case MSG_COUNT_DOWN:
				// Ticks from a superseded countdown are dropped so they cannot overwrite the
				// current button text.
				if (msg.arg2 != countGeneration) {
					break;
				}
				if (msg.arg1 == 0) {
					timeCount = false;
					sendBtn.setText(getString(R.string.get_verifycode));
					sendBtn.setClickable(true);
				} else {
					sendBtn.setText(msg.arg1 + getString(R.string.second));
				}
				break;
			case 1000:
				toastInfo(getString(R.string.no_connection));
				break;
			case 1003:
				isRequesting = false;
				break;
			case 1004:
				// A failure ends the countdown and re-enables sending at once, then shows the
				// server's desc text or the error text.
				isRequesting = false;
				timeCount = false;
				sendBtn.setText(getString(R.string.get_verifycode));
				sendBtn.setClickable(true);
				toastInfo((String)msg.obj);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Clearing the flag and bumping the generation stop any countdown thread. Removing queued
		// messages keeps ticks from reaching views after destruction, and the receiver from
		// onCreate is unregistered.
		timeCount = false;
		countGeneration++;
		myHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(SMSReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 19 is handled: an OK result is passed on to this screen's caller, and
		// the screen closes whatever the result.
		if(requestCode == 19){
			if(resultCode == RESULT_OK){
				setResult(RESULT_OK);
			}
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private SMSReceiveBroadcastReceiver SMSReceiver = new SMSReceiveBroadcastReceiver();
	
	// 短信接收广播
	public class SMSReceiveBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 监听接收短信广播
			if (SMS_RECEIVED.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// Each PDU is one SMS part. The first part whose body contains the
					// sms_verifycode_key text and gives exactly six digits fills the code field,
					// and the loop stops there.
					Object[] pduses = (Object[]) bundle.get("pdus");
					for (Object pdu : pduses) { // pdu字节码如果发多条，会自动拆开多条发送过来。
						SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
						sms.getOriginatingAddress(); // 手机号码
						String smsContent = sms.getMessageBody(); // 内容
						// 这里我可以从短信中抽取我需要的验证码，然后toast出来，完成自动填写验证码了
						if (smsContent.contains(context.getResources().getString(R.string.sms_verifycode_key))) {
							String code = getVerifyCode(smsContent);
							// Example: "code 123456, valid 5 minutes" reduces to "1234565", which
							// has seven digits, so it is rejected and the user types the code by
							// hand.
							if (!TextUtils.isEmpty(code) && code.length() == 6) {
								editText02.setText(code);
								toastInfo(getString(R.string.auto_parse_verifycode));
								break;
							}
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * parse verifycode: keeps only the digits of the message
	 * 
	 * @param message
	 */
	private String getVerifyCode(String message) {
		// Joins all digits of the message rather than picking out one number, which is why the
		// caller checks for a length of six.
		String regEx = "[^0-9]";
		Pattern pattern = Pattern.compile(regEx);
		return pattern.matcher(message).replaceAll("").trim();
	}

	/**
	 * registerBroadcast
	 */
	private void regSMSReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(SMS_RECEIVED);
		// Maximum priority places this receiver ahead of other receivers of the SMS broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(SMSReceiver, filter);
	}
}
