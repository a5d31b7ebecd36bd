/*
 * Binds a mobile number to the account whose id, username and mobile are read from the "config"
 * shared preferences. Input is validated, and a verification code is requested over HTTP on a
 * worker thread while a second thread runs a 60-second countdown on the send button. A registered
 * SMS receiver can fill in a six-digit code automatically. Binding and unbinding also run on
 * worker threads. Code and countdown results go back through myHandler; bind and unbind results go
 * through defaultHandler, which also cancels a 20-second timeout and closes the progress dialog.
 * The shared flags isCodeRequesting and isRequesting decide whether a finished worker's message is
 * still delivered.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.MD5Utils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.ValidateUtils;
import com.garrivik.widget.CustomDialog;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements OnClickListener so the back, send and next buttons share the single switch in
 * onClick.
 */
public class MobileBindActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Action string of the system SMS broadcast that regSMSReceiver filters for.
	 */
	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	private Button backBtn;
	private Button sendBtn;
	private Button nextBtn;
	/**
	 * editText01 holds the mobile number, editText02 the verification code, editText03 and
	 * editText04 a password and its repeat, and editText06 the password used when cancelling a
	 * binding.
	 */
	private EditText editText01;
	private EditText editText02;
	private EditText editText03;
	private EditText editText04;
	private EditText editText05;
	private EditText editText06;
	/**
	 * dataToView shows layout01, hides layout02, and hides layout03 and layout04 when a username
	 * is stored.
	 */
	private LinearLayout layout01;
	private LinearLayout layout02;
	private LinearLayout layout03;
	private LinearLayout layout04;
	private ProgressDialog dialog;
	
	private String userId;
	private String username;
	/**
	 * Starts as the stored mobile. validateInfo overwrites it with the entered number, a
	 * successful bind sets it to the bound number, and a successful unbind clears it.
	 */
	private String cellNo;
	
	private ClientController controller;
	
	/**获取验证码倒计时**/
	private boolean timeCount = true;
	/**
	 * Shares the value 1 with MSG_BIND_SUCCESS, but the two go to different handlers, so they
	 * never meet in one switch.
	 */
	private final int MSG_COUNT_DOWN = 1;
	/**
	 * Bumped on each code request; a countdown thread stops ticking once a newer request has
	 * changed it. It is volatile because the countdown threads read it.
	 */
	private volatile int countGeneration = 0;
	
	/**
	 * Set true before each bind or unbind request and cleared after defaultHandler handles any
	 * message, so whichever of result and timeout is handled first wins and a later result is not
	 * posted.
	 */
	private boolean isRequesting = true;
	/**
	 * Cleared by myHandler after a code result (1003 or 1004); the worker only posts its result
	 * while it is still true.
	 */
	private boolean isCodeRequesting = true;
	
	private static final int MSG_BIND_SUCCESS = 1;
	private static final int MSG_CANCEL_BIND_SUCCESS = 2;

	/**申明广播receiver**/  
	private SMSReceiveBroadcastReceiver SMSReceiver = new SMSReceiveBroadcastReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_bind);
		
		// The controller's client context receives the verification-code MD5 returned by the
		// server.
		controller = ClientController.getController(getApplicationContext());
		
		// Missing keys default to empty strings; an empty username selects the flow where a
		// password is set along with the binding.
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		username = getSharedPreferences("config", MODE_PRIVATE).getString("username", "");
		cellNo = getSharedPreferences("config", MODE_PRIVATE).getString("mobile", "");
		
		// Views must be looked up before setListeners and dataToView dereference them; the
		// receiver registered here is unregistered in onDestroy.
		initViews();
		
		setListeners();
		
		regSMSReceiver();
		
		dataToView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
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
			if(validateInfo()){
				getVerifyCode();
			}
			break;
		case R.id.next_button:
			if(validateBind()){
				// With no stored username, a confirmation dialog runs first and passes the
				// password; otherwise the bind is sent at once with an empty password.
				if(TextUtils.isEmpty(username)){
					showBindTipDialog();
				}else{
					doBind(editText01.getText().toString().trim(), 
							editText02.getText().toString().trim(), 
							"");
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts two threads: one asks the server to send a code to cellNo and reports through
	 * myHandler, the other drives the 60-second button countdown. With no network it only posts
	 * 1000.
	 */
	private void getVerifyCode(){
		if(NetworkUtils.isNetworkConnected(MobileBindActivity.this)){
			// Stays disabled until the countdown reaches 0 or the server request fails (1004).
			sendBtn.setClickable(false);
			isCodeRequesting = true;
			Thread thread1 = new Thread(){
				@Override
				public void run() {
					// Starts as a failure message with generic text, so an empty response keeps
					// it; only a response code of 2 turns it into 1003, and any other code uses
					// the server's "desc".
					Message msg = new Message();
					msg.obj = getString(R.string.cannot_connection_server);
					// 1004: server failure
					msg.what = 1004;
					try {
						String result = HttpUserService.sendVerifyCode(cellNo);
						if(!TextUtils.isEmpty(result)){
							JSONObject obj = new JSONObject(result);
							if(obj.getInt("code") == 2){
								String verifyCodeMD5 = obj.getString("result");
								//保存后端返回的收到手机验证码的MD5校验码  
				            	controller.getClientContext().setVerifyCodeMD5(verifyCodeMD5);
								// 1003: server success
								msg.what = 1003;
							}else{
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = getString(R.string.contection_excption)+e.getMessage();
					}
					// The result is posted only while isCodeRequesting is still true. myHandler
					// clears it once a verification code result has been handled.
					if(isCodeRequesting){
						myHandler.sendMessage(msg);
					}
				}
			};
			thread1.start();
			
			// 启动60S计时
			timeCount  = true;
			// Captured per thread. For example, the first request sets generation 1; a later
			// request, once the button is clickable again, makes countGeneration 2, so thread 1's
			// check fails and it stops posting.
			final int generation = ++countGeneration;
			Thread thread = new Thread(){
				@Override
				public void run() {
					// Counts 60 down to 0, which is 61 ticks one second apart. Once timeCount is
					// false or the generation is stale, the remaining iterations pass without
					// sleeping and the thread ends.
					for (int i = 60; i >= 0; i--) {
						if(timeCount && generation == countGeneration){
							Message msg = new Message();
							msg.what = MSG_COUNT_DOWN;
							msg.arg1 = i;
							myHandler.sendMessage(msg);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			};
			thread.start();
		}else{
			// 1000: no network
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	private void initViews() {
		backBtn = (Button) findViewById(R.id.back_button);
		sendBtn = (Button) findViewById(R.id.send_button);
		nextBtn = (Button) findViewById(R.id.next_button);
		editText01 = (EditText) findViewById(R.id.editText01);
		editText02 = (EditText) findViewById(R.id.editText02);
		editText03 = (EditText) findViewById(R.id.editText03);
		editText04 = (EditText) findViewById(R.id.editText04);
		editText05 = (EditText) findViewById(R.id.editText05);
		editText06 = (EditText) findViewById(R.id.editText06);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		layout03 = (LinearLayout) findViewById(R.id.layout03);
		layout04 = (LinearLayout) findViewById(R.id.layout04);
	}

	/**
	 * Called from onCreate and again after a successful unbind to reset which sections are
	 * visible.
	 */
	private void dataToView() {
		layout01.setVisibility(View.VISIBLE);
		layout02.setVisibility(View.GONE);
		nextBtn.setText(getString(R.string.bind));
		if(!TextUtils.isEmpty(username)){
			layout03.setVisibility(View.GONE);
			layout04.setVisibility(View.GONE);
		}
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
	}

	/**
	 * @Description:获取验证码时
	 * @return boolean
	 */
	private boolean validateInfo() {
		boolean qualified = false;
		cellNo = editText01.getText().toString().trim();
		if(TextUtils.isEmpty(cellNo)){
			editText01.setError(getResources().getString(R.string.mobile_null));
		}else if(!ValidateUtils.validatePhoneNumber(cellNo)){
			editText01.setError(getResources().getString(R.string.mobile_error));
		}else{
			qualified = true;
		}
		return qualified;
	}

	/**
	 * @Description:绑定时
	 * @return boolean
	 */
	private boolean validateBind() {
		boolean qualified = false;
		String text01 = editText01.getText().toString().trim();
		String text02 = editText02.getText().toString().trim();
		String text03 = editText03.getText().toString().trim();
		String text04 = editText04.getText().toString().trim();
		if(TextUtils.isEmpty(username)){
			if(TextUtils.isEmpty(text01)){
				editText01.setError(getResources().getString(R.string.mobile_null));
			}else if(!ValidateUtils.validatePhoneNumber(text01)){
				editText01.setError(getResources().getString(R.string.mobile_error));
			}else if(TextUtils.isEmpty(text02)){
				editText02.setError(getString(R.string.verifycode_null));
			}else if(TextUtils.isEmpty(text03)){
				editText03.setError(getString(R.string.pwd_null));
			}else if(text03.length()<6){
				editText03.setError(getString(R.string.pwd_length_mid));
			}else if(!text03.equals(text04)){
				editText04.setError(getString(R.string.pwd_not_match));
			}else{
				qualified = true;
			}
		}else{
			if(TextUtils.isEmpty(text01)){
				editText01.setError(getResources().getString(R.string.mobile_null));
			}else if(!ValidateUtils.validatePhoneNumber(text01)){
				editText01.setError(getResources().getString(R.string.mobile_error));
			}else if(TextUtils.isEmpty(text02)){
				editText02.setError(getString(R.string.verifycode_null));
			}else{
				qualified = true;
			}
		}
		return qualified;
	}
	
	/**
	 * @Description:点击注销按钮
	 * @return boolean
	 */
	@SuppressWarnings("unused")
	private boolean validateCancelBind() {
		boolean qualified = false;
		String text06 = editText06.getText().toString().trim();
		if(TextUtils.isEmpty(text06)){
			editText06.setError(getString(R.string.pwd_null));
		}else{
			qualified = true;
		}
		return qualified;
	}

	private void toastInfo(String message) {
		Toast.makeText(MobileBindActivity.this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Created on the main thread without an explicit Looper, so it runs there and may touch views.
	 * super.dispatchMessage runs before the switch.
	 */
	private Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 1000:
				toastInfo(getString(R.string.no_connection));
				break;
			case 1003:
				// Only clears the flag; the countdown keeps the button disabled until it ends.
				isCodeRequesting = false;
				break;
			case 1004:
				isCodeRequesting = false;
				// Stops the countdown loop and re-enables the send button at once, since the code
				// was not sent.
				timeCount  = false;
				sendBtn.setText(getString(R.string.get_verifycode));
				sendBtn.setClickable(true);
				toastInfo((String)msg.obj);
				break;
			case MSG_COUNT_DOWN:
				// Tick 0 ends the countdown and restores the button; other ticks show the seconds
				// left.
				if(msg.arg1 == 0){
					timeCount  = false;
					sendBtn.setText(getString(R.string.get_verifycode));
					sendBtn.setClickable(true);
				}else{
					sendBtn.setText(msg.arg1+getString(R.string.second));
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// An unrepeated back press finishes the activity, and the event is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0){
			finish();
        }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(SMSReceiver);
		super.onDestroy();
	}
	
	/**
	 * 从字符串中提取验证码
	 * @param str
	 * @return
	 */
	private String getVerifyCode(String str){
		String regEx="[^0-9]";                         //正则表达式   
		Pattern p = Pattern.compile(regEx);   
		return p.matcher(str).replaceAll("").trim();   
	}
	
	/**
	 * BroadcastReceiver
	 *
	 */
	public class SMSReceiveBroadcastReceiver extends BroadcastReceiver{   
		@Override  
		public void onReceive(Context context, Intent intent) {  
			// onReceive runs on the main thread, so it can set editText02 directly.
			if(SMS_RECEIVED.equals(intent.getAction())){
				Bundle bundle = intent.getExtras();
				if(bundle == null){
					return;
				}
				// The "pdus" extra is an array whose elements are raw PDU byte arrays, one per
				// message part.
				Object[] pduses = (Object[])bundle.get("pdus");
				for (Object pdus : pduses) {
					SmsMessage sms = SmsMessage.createFromPdu((byte[])pdus);
					@SuppressWarnings("unused")
					String phone=sms.getOriginatingAddress();
					String content=sms.getMessageBody();
					// Only bodies containing the sms_verifycode_key string are parsed.
					if(content.contains(context.getResources().getString(R.string.sms_verifycode_key))){
						String verifyCode = getVerifyCode(content);
						// Exactly six digits are required; the first matching part fills the field
						// and ends the loop.
						if(!TextUtils.isEmpty(verifyCode) && verifyCode.length() == 6){
							editText02.setText(verifyCode);
							toastInfo(getString(R.string.auto_parse_verifycode));
							return;
						}
					}
				}
			}
		}    
	}
	
	private void regSMSReceiver(){
		IntentFilter filter=new IntentFilter();
		filter.addAction(SMS_RECEIVED);  
		// Integer.MAX_VALUE asks for the highest delivery priority among ordered SMS receivers.
		filter.setPriority(Integer.MAX_VALUE);  
		registerReceiver(SMSReceiver, filter);  
	}
	
	/**
	 * Confirmation dialog for the no-username flow; OK binds with the mobile, code and password.
	 */
	private void showBindTipDialog(){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.bind_tip1);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				doBind(editText01.getText().toString().trim(), 
						editText02.getText().toString().trim(), 
						editText03.getText().toString().trim());
			}
		   
	   });
	   CustomDialog dialog = builder.create();
	   dialog.setCanceledOnTouchOutside(true);
	   dialog.show();
	}
	
	/**
	 * Confirmation dialog whose OK sends the editText06 password to doCancelBind.
	 */
	private void showCancelBindTipDialog(){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.bind_tip2);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				doCancelBind(editText06.getText().toString().trim());
			}
		   
	   });
	   CustomDialog dialog = builder.create();
	   dialog.setCanceledOnTouchOutside(true);
	   dialog.show();
	}
	
	/**
	 * Shows a non-cancellable progress dialog, arms a 20000 ms timeout that posts 1001, and binds
	 * on a worker thread. Every outcome goes through defaultHandler, which dismisses the dialog
	 * and cancels the timeout.
	 */
	private void doBind(final String mobile, final String verifyCode, final String pwd){
		if(NetworkUtils.isNetworkConnected(this)){
			getDefaultProgressDialog(getString(R.string.binding), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000);
			
			new Thread(){
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// Default outcome is failure with generic text; a null response keeps it.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						// Without a username the password is sent along; otherwise bindMobile2
						// sends only the mobile and code.
						if (TextUtils.isEmpty(username)) {
							String result = HttpUserService.bindMobile(userId, mobile, verifyCode, pwd);
							if(result != null){
								JSONObject obj = new JSONObject(result);
								if(obj.getInt("code") == 2){
									// bindMobile: 1 bound, 0 mobile exists, 4 wrong code, 5 code expired, 8 code/mobile mismatch
									int bindMobile = obj.getJSONObject("result").getInt("bindMobile");
									if(bindMobile == 1){
										// Written on the worker thread before the message is
										// posted; defaultHandler reads it into the result intent.
										cellNo = mobile;
										msg.what = MSG_BIND_SUCCESS;
									}else if(bindMobile == 0){
										msg.obj = getString(R.string.mobile_exist);
									}else if(bindMobile == 4){
										msg.obj = getString(R.string.verifycode_error);
									}else if(bindMobile == 5){
										msg.obj = getString(R.string.verifycode_timout);
									}else if(bindMobile == 8){
										msg.obj = getString(R.string.verifycode_or_mobile_error);
									}else{
										msg.obj = getString(R.string.bind_failure);
									}
								}else{
									msg.obj = obj.getString("desc");
								}
							}
						}else{
							String result = HttpUserService.bindMobile2(userId, mobile, verifyCode);
							if(result != null){
								JSONObject obj = new JSONObject(result);
								if(obj.getInt("code") == 2){
									int bindMobile = obj.getJSONObject("result").getInt("bindMobile");
									if(bindMobile == 1){
										cellNo = mobile;
										msg.what = MSG_BIND_SUCCESS;
									}else if(bindMobile == 0){
										msg.obj = getString(R.string.mobile_exist);
									}else if(bindMobile == 4){
										msg.obj = getString(R.string.verifycode_error);
									}else if(bindMobile == 5){
										msg.obj = getString(R.string.verifycode_timout);
									}else if(bindMobile == 8){
										msg.obj = getString(R.string.verifycode_or_mobile_error);
									}else{
										msg.obj = getString(R.string.bind_failure);
									}
								}else{
									msg.obj = obj.getString("desc");
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// For 1002 the message object is the Exception itself, which
						// defaultHandler casts back to read its message.
						msg.obj = e;
						// 1002: connection exception
						msg.what = 1002;
					}
					if(isRequesting){
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		}else{
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Same request, timeout and dialog flow as doBind. The password is MD5-encoded before it is
	 * sent.
	 */
	private void doCancelBind(final String pwd){
		if(NetworkUtils.isNetworkConnected(this)){
			getDefaultProgressDialog(getString(R.string.cancel_binding), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000);
			
			new Thread(){
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = HttpUserService.cancelBindMobile(userId,MD5Utils.getMD5Encoding(pwd.getBytes()) );
						if(result != null){
							JSONObject obj = new JSONObject(result);
							if(obj.getInt("code") == 2){
								// bindMobile: 1 unbound, 2 wrong password
								int cancelBindMobile = obj.getJSONObject("result").getInt("bindMobile");
								if(cancelBindMobile == 1){
									// Cleared so cellNo no longer holds the unbound number.
									cellNo = "";
									msg.what = MSG_CANCEL_BIND_SUCCESS;
								}else if(cancelBindMobile == 2){
									msg.obj = getString(R.string.password_error);
								}else{
									msg.obj = getString(R.string.cancel_bind_failure);
								}
							}else{
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if(isRequesting){
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		}else{
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Every message, including the timeout, first cancels any pending timeout and dismisses the
	 * progress dialog; isRequesting is cleared after the switch.
	 */
	private final Handler defaultHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			defaultHandler.removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch(msg.what){
			case MSG_BIND_SUCCESS:
				toastInfo(getString(R.string.bind_success));
				Intent it = new Intent();
				it.putExtra("mobile", cellNo);
				// Returns the bound number to the caller as the "mobile" extra; the activity stays
				// open.
				MobileBindActivity.this.setResult(RESULT_OK, it);
				break;
				
			case MSG_CANCEL_BIND_SUCCESS:
				toastInfo(getString(R.string.cancel_bind_success));
				dataToView();
				break;
				
			case 1004:
				if((String)msg.obj != null) {
					toastInfo((String)msg.obj);
				}
				break;
				
			case 1000:
				toastInfo(getString(R.string.no_connection));
				break;
				
			// 1001: connection timeout
			case 1001:
				// After any earlier message isRequesting is false, so a timeout handled after a
				// result shows nothing.
				if(isRequesting) {
					toastInfo(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				toastInfo(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
				break;
			default:
				break;
			}
			isRequesting = false;
		}
	};
	/**
	 * Posted 20 seconds after a request starts; it becomes message 1001 on defaultHandler.
	 */
	private final Runnable defaultTimeout = new Runnable() {	
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Replaces the dialog field with a new dialog. If it is cancellable, cancelling it also
	 * removes the pending timeout.
	 */
	private void getDefaultProgressDialog(String msg,boolean cancelAble){
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelAble);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}
	/**
	 * Clears the field, so a second call does nothing and returns false.
	 */
	private boolean dismissProgressDialog(){
		boolean dismissed = false;
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
			dismissed = true;
		}
		return dismissed;
	}
}
