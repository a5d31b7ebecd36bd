/*
 * Lets a user set a new password for a mobile number that arrives, with a verification code, in
 * the launching intent. The two password fields are checked locally; then doRequest shows a
 * progress dialog, posts a 20-second timeout and calls the server on a worker thread, which turns
 * the JSON reply into a message for defalutHandler. Each request increments requestSeq and tags
 * its reply with that number, so the handler can tell a live reply from a stale one. isRequesting
 * and the timeout runnable are shared between the UI and worker threads. When the server answers
 * with result 6, a username is asked for and doRequest2 repeats the call with it.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.garrivik.widget.InputDialog;

import org.json.JSONObject;

public class FindPwdActivity extends Activity implements View.OnClickListener{

	/**
	 * A what code, not an arg1 tag, so sharing the value 0 with untagged messages causes no clash
	 * in the handler's filter.
	 */
	private static final int MSG_MORE_BIND_CONFICT = 0;
	
	private String mobile;
	private String verifyCode;
	private String password;
	
	private ProgressDialog dialog;
	/**
	 * Set by each request and cleared by the handler or a dialog cancel; workers read it before
	 * sending, and the handler drops tagged replies once it is false.
	 */
	private boolean isRequesting = true;
	/**
	 * Incremented before each worker starts, and each reply carries the value it saw in arg1: a
	 * reply tagged 1 that arrives after a second request raised this to 2 is ignored.
	 */
	private int requestSeq = 0;
	
	//views--------------------------------------------------------------
	private Button backBtn;
	private Button nextBtn;
	private EditText editText01;
	private EditText editText02;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pwd);
		// Both extras are sent unchanged with every request; a missing extra leaves the field
		// null.
		mobile = getIntent().getStringExtra("mobile");
		verifyCode = getIntent().getStringExtra("verifyCode");
		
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

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.back_button:finish();break;
		case R.id.next_button:
				// Only a nonempty, matching password pair starts a request.
				if (validateInfo()){
					doRequest();
				}
		default:break;
		}
	}
	
	//
	// private methods
	//------------------------------------------------------------------------------------------
	private void initViews(){
		backBtn = (Button) findViewById(R.id.back_button);
		nextBtn = (Button) findViewById(R.id.next_button);
		editText01 = (EditText) findViewById(R.id.editText01);
		editText02 = (EditText) findViewById(R.id.editText02);
	}
	
	private void setListeners(){
		backBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
	}
	
	private boolean validateInfo(){
		boolean qualified = false;
		// Both fields are trimmed before comparison, so surrounding spaces do not count; password
		// is kept in a field because the worker threads read it later.
		password = editText01.getText().toString().trim();
		String password2 = editText02.getText().toString().trim();
		// Only one error is shown at a time, and an empty first field takes precedence over a
		// mismatch.
		if (TextUtils.isEmpty(password)){
			editText01.setError(getResources().getString(R.string.pwd_null));
		}else if (!password.equals(password2)){
			editText02.setError(getResources().getString(R.string.pwd_not_match));
		}else{
			qualified = true;
		}
		return qualified;
	}
	
	/**
	 * Created while the activity is built, so it runs on the main thread. Every dispatch cancels
	 * the pending timeout, closes the progress dialog and clears isRequesting before acting on the
	 * code, so one message ends the request. A worker reply that comes after this, or from an
	 * earlier request, is dropped.
	 */
	private Handler defalutHandler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			// Posted runnables, such as the timeout, carry a callback and run without the result
			// handling below.
			if (msg.getCallback() != null){
				super.dispatchMessage(msg);
				return;
			}
			// Untagged messages (arg1 0: no connection, timeout) always pass; tagged worker
			// replies must match the latest requestSeq while a request is still open.
			if (msg.arg1 != 0 && (msg.arg1 != requestSeq || !isRequesting)){
				return;
			}
			super.dispatchMessage(msg);
			this.removeCallbacks(defalutTimeout);
			if (dialog != null){
				dialog.dismiss();
				dialog = null;
			}
			switch(msg.what){
			case 1000:
				toastInfo(getString(R.string.no_connection));
				break;
			case 1001:
				toastInfo(getString(R.string.connection_timeout));
				break;
			case MSG_MORE_BIND_CONFICT:
				// Server result 6 from the first call leads here; the user is asked for a
				// username, and doRequest2 is then started.
				showInputUsernameDialog();
				break;
			case 1003:
				toastInfo(getString(R.string.find_pwd_success));
				finish();
				break;
			case 1004:
				toastInfo((String)msg.obj);
				break;
			}
			isRequesting = false;
		}
		
	};
	
	private void showInputUsernameDialog(){
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.username);
		builder.setHitMessage(R.string.username_hint);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// An empty username keeps the dialog open and shows a toast; only a nonempty one
				// dismisses it and starts the second request.
				String temp = ((InputDialog) dialog).getInput();
				if (TextUtils.isEmpty(temp)){
					toastInfo(getString(R.string.username_null));
				}else{
					dialog.dismiss();
					doRequest2(temp);
				}
			}
		});
		builder.show();
	}
	
	private void toastInfo(String str){
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Replaces the dialog field with a new dialog; the handler dismisses whichever one is current.
	 */
	private void getDefalutProgressDialog(String message, boolean cancel){
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(cancel);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling stops the pending timeout and closes the request, so the handler
				// later drops the tagged worker reply.
				defalutHandler.removeCallbacks(defalutTimeout);
				isRequesting = false;
				return;
			}
		});
		dialog.show();
	}
	
	private final Runnable defalutTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defalutHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Without a connection, message 1000 is sent with no dialog or timeout, and the handler shows
	 * a toast.
	 */
	private void doRequest(){
		if (NetworkUtils.isNetworkConnected(this)){
			getDefalutProgressDialog(getString(R.string.backing), false);
			// The timeout arrives as an untagged 1001 that ends the request; a later worker reply
			// then fails the isRequesting check.
			defalutHandler.postDelayed(defalutTimeout, 20000L);
			isRequesting = true;
			final int seq = ++requestSeq;
			new Thread(){
				public void run() {
					// Defaults to a 1004 carrying a generic server error, so an empty or null
					// response still produces a toast.
					Message msg = new Message();
					msg.obj = getString(R.string.cannot_connection_server);
					msg.what = 1004;
					msg.arg1 = seq;
					try {
						String result = HttpUserService.findPassord(mobile, password, verifyCode);
						if (!TextUtils.isEmpty(result)){
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Only code 2 carries a result number; any other code shows the
							// server's desc text.
							if (code == 2){
								int findpsw = obj.getInt("result");
								// For example, result 4 becomes a 1004 toast with
								// verifycode_error, while result 1 becomes 1003, which toasts
								// success and finishes.
								if (findpsw == 1){
									msg.what = 1003;
								}else if(findpsw == 0){
									msg.obj = getString(R.string.mobile_not_exist);
								}else if(findpsw == 2){
									msg.obj = getString(R.string.verifycode_null);
								}else if(findpsw == 3){
									msg.obj = getString(R.string.mobile_error);
								}else if(findpsw == 4){
									msg.obj = getString(R.string.verifycode_error);
								}else if(findpsw == 5){
									msg.obj = getString(R.string.verifycode_timout);
								}else if(findpsw == 6){
									msg.what = MSG_MORE_BIND_CONFICT;
								}else{
									msg.obj = getString(R.string.unknow_error);
								}
							}else{
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A JSON error, such as a missing code key, also lands here and shows its
						// message after the prefix.
						msg.obj = getString(R.string.contection_excption) + e.getMessage();
					}
					// Nothing is sent if the timeout or a cancel already closed the request; the
					// handler repeats this check using the sequence number.
					if (isRequesting){
						defalutHandler.sendMessage(msg);
					}
				};
			}.start();
		}else{
			defalutHandler.sendEmptyMessage(1000);
		}
	}
	/**
	 * Same flow as doRequest with the username added; there is no case for result 6 here, so 6
	 * falls through to unknow_error.
	 */
	private void doRequest2(final String username){
		if (NetworkUtils.isNetworkConnected(this)){
			getDefalutProgressDialog(getString(R.string.backing), false);
			defalutHandler.postDelayed(defalutTimeout, 20000L);
			isRequesting = true;
			final int seq = ++requestSeq;
			new Thread(){
				public void run() {
					Message msg = new Message();
					msg.obj = getString(R.string.cannot_connection_server);
					msg.what = 1004;
					msg.arg1 = seq;
					try {
						String result = HttpUserService.findPassord2(mobile, password, verifyCode, username);
						if (!TextUtils.isEmpty(result)){
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2){
								int findpsw = obj.getInt("result");
								if (findpsw == 1){
									msg.what = 1003;
								}else if(findpsw == 0){
									msg.obj = getString(R.string.mobile_not_exist);
								}else if(findpsw == 2){
									msg.obj = getString(R.string.verifycode_null);
								}else if(findpsw == 3){
									msg.obj = getString(R.string.mobile_error);
								}else if(findpsw == 4){
									msg.obj = getString(R.string.verifycode_error);
								}else if(findpsw == 5){
									msg.obj = getString(R.string.verifycode_timout);
								}else{
									msg.obj = getString(R.string.unknow_error);
								}
							}else{
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = getString(R.string.contection_excption) + e.getMessage();
					}
					if (isRequesting){
						defalutHandler.sendMessage(msg);
					}
				};
			}.start();
		}else{
			defalutHandler.sendEmptyMessage(1000);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event finishes the activity; auto-repeated events from a held
		// key go straight to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
