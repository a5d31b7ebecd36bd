/*
 * Completes a mobile-number change: the new number and the verification code arrive as intent
 * extras, and the user re-enters the password. Confirm checks the password is non-empty and then
 * calls modifyMobile on a worker thread. The worker posts its outcome to defalutHandler, which
 * closes the progress dialog, cancels the 20-second timeout and shows a toast. On success the
 * handler stores the new number under "mobile" in the "config" preferences, sets RESULT_OK and
 * finishes.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

public class ModifyMobileActivity extends Activity implements View.OnClickListener {

	private String verifyCode;
	private String newMobile;
	private String userId ;
	private String password;
	private EditText editText01;
	private EditText editText02;
	private EditText editText03;
	private Button confirmBtn;
	private Button backBtn;
	private ProgressDialog dialog;
	/**
	 * The worker posts only while this is true. It is cleared after every handled message and on
	 * dialog cancel, so late results are dropped.
	 */
	private boolean isRequesting;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_modify_mobile);

		// Both values are expected as extras; the number is shown in editText02, while verifyCode
		// is sent as is.
		newMobile = getIntent().getStringExtra("mobile");
		verifyCode = getIntent().getStringExtra("verifyCode");

		SharedPreferences pref = getSharedPreferences("config",
				Activity.MODE_PRIVATE);
		userId=pref.getString("userid", "") ;
		initViews();
		setListeners();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.back_button);
		confirmBtn  = (Button) findViewById(R.id.next_button);
		editText01 =(EditText) findViewById(R.id.editText01);
		editText02 =(EditText) findViewById(R.id.editText02);
		editText03 =(EditText) findViewById(R.id.editText03);

		editText02.setText(newMobile);
	}

	private void getDefalutProgressDialog(String message, boolean cancel) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(cancel);
		dialog.setCanceledOnTouchOutside(false);
		// Besides removing the timeout, cancelling clears isRequesting so the worker's later
		// result is discarded.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				defalutHandler.removeCallbacks(defalutTimeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}

	// default time out code
	private Handler defalutHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// When the timeout Runnable runs through here, its message has what 0. It falls to
			// default and clears isRequesting, and its 1001 message then shows the timeout toast.
			removeCallbacks(defalutTimeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case 1000: // no network
				toastInfo(getString(R.string.no_connection));
				break;
			case 1001: // timeout
				toastInfo(getString(R.string.connection_timeout));
				break;
			case 1004: // information text
				toastInfo((String) msg.obj);
				break;
			// Success is the only path that writes preferences and closes the screen.
			case 1003: // mobile modified
				toastInfo(getString(R.string.modify_success));
				ModifyMobileActivity.this.setResult(RESULT_OK) ;	
			
				SharedPreferences pref = getSharedPreferences("config",
						Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor=pref.edit();

				editor.putString("mobile", newMobile);
				editor.commit();
				finish() ;
				
				break;
			default:
				break;
			}
			isRequesting = false;
		}
	};

	private final Runnable defalutTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defalutHandler.sendMessage(msg);
		}
	};

	private void doRequest() {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefalutProgressDialog(getString(R.string.modifing), false);
			defalutHandler.postDelayed(defalutTimeout, 20 * 1000);
			isRequesting = true;
			new Thread() {
				@Override
				public void run() {
					// Stays 1004 with the cannot-connect text when the reply is empty.
					Message msg = new Message();
					msg.obj = getString(R.string.cannot_connection_server);
					msg.what = 1004;
					try {
						String result = HttpUserService.modifyMobile(userId, password,
								newMobile, verifyCode);
						if (!TextUtils.isEmpty(result)) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								JSONObject ret = obj.getJSONObject("result");
								int register = ret.getInt("modifyMobile");
								// Result mapping: 1 is success, 0 means the number is in use, 4 a
								// verify-code error, 9 a password error, and anything else a
								// generic failure.
								if (register == 1) {
									msg.what = 1003;
								} else if (register == 0) {
									msg.obj = getString(R.string.mobile_is_use);
								}  else {
									if (register==4)
										msg.obj = getString(R.string.verifycode_error);
									else if(register==9)
										msg.obj = getString(R.string.password_error);
									else
										msg.obj = getString(R.string.modify_failure);
								}
							} else {
								// For any code other than 2, the server's "desc" text is shown as
								// is.
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Exceptions are reported as 1004 text, so the handler never receives an
						// Exception object.
						msg.obj = getString(R.string.contection_excption)
								+ e.getMessage();
					}
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defalutHandler
					.sendEmptyMessage(1000);
		}
	}
	
	
	private void toastInfo(String str){
		Toast.makeText(ModifyMobileActivity.this, str, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId() ;
		switch(id){
			case R.id.back_button:	
				finish() ;
				break ;
			case R.id.next_button:
				if(validateInfo()){
					doRequest() ;
				}
				break ;
			default:
				break ;
		}
		
	}

	private void setListeners() {
		backBtn.setOnClickListener(this) ;
		confirmBtn.setOnClickListener(this) ;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Stores the trimmed password in the field for doRequest; empty input sets an error on
	 * editText03 and blocks the request.
	 */
	private boolean validateInfo(){
		
		boolean qualified = false;
		password = editText03.getText().toString().trim() ;
		
		if(TextUtils.isEmpty(password)){
			editText03.setError(getResources().getString(R.string.pwd_null)) ;

		}else{
			qualified = true ;
		}
		return qualified ;
	}
}
