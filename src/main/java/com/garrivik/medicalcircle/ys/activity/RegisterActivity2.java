/*
 * Registers an account by username, password and full name, guarded by a captcha image generated
 * locally with RandomCode. validateInfo reads and checks every field, including a case-insensitive
 * captcha match. doRequest then shows a progress dialog, arms a 20-second timeout and calls the
 * register service on a worker thread. Worker replies are tagged with arg1 = 1 so defalutHandler
 * can drop them once the request has ended, and on success the handler opens LoginActivity with
 * the username and password. A separate button leads to mobile-number registration through
 * ClientController.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.service.ClientController;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.RandomCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class RegisterActivity2 extends Activity implements View.OnClickListener {
	private ImageView tv_code;
	private Button back_button, next_button;
	private TextView agreement;
	private EditText editText01, editText02, editText03, editText_name,
			editText_code;
	/**
	 * validateInfo fills these, and the worker sends username, pwd and name. randomCode holds the
	 * text of the captcha currently shown.
	 */
	private String username, name, pwd, repwd, verifyCode, randomCode;
	private RandomCode code = new RandomCode();
	private ProgressDialog dialog;
	private CheckBox ifReadChk;
	/**
	 * Set when a request starts and cleared by the handler or a dialog cancel. The worker and the
	 * handler both test it before delivering a reply.
	 */
	private boolean isRequesting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register2);
		initViews();
		setListener();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		next_button = (Button) findViewById(R.id.next_button);
		agreement = (TextView) findViewById(R.id.agreement);
		editText_name = (EditText) findViewById(R.id.editText_name);
		editText01 = (EditText) findViewById(R.id.editText01);
		editText02 = (EditText) findViewById(R.id.editText02);
		editText03 = (EditText) findViewById(R.id.editText03);
		editText_code = (EditText) findViewById(R.id.editText_code);
		tv_code = (ImageView) findViewById(R.id.tv_code);
		// The captcha text is read right after each createBitmap call, both here and when the
		// image is tapped. validateInfo compares the typed code against it.
		tv_code.setImageBitmap(code.createBitmap());
		randomCode = code.getCode();
		System.out.println("randomCode1----------------->" + randomCode);
		ifReadChk = (CheckBox) findViewById(R.id.ifReadChk);
	}

	private void setListener() {
		tv_code.setOnClickListener(this);
		back_button.setOnClickListener(this);
		agreement.setOnClickListener(this);
		next_button.setOnClickListener(this);
		findViewById(R.id.mobile_register_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.next_button:
			if (validateInfo()) {
				doRequest();
			}
			break;
		case R.id.mobile_register_button:
			// Opens the mobile verification screen via ClientController, passing this activity and
			// 1. This screen stays open.
			ClientController.getController(this).goMobileVerifyActivity(this, 1);
			break;
		case R.id.agreement:
			new AlertDialog.Builder(RegisterActivity2.this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.agreement_no_underline)
					.setMessage(readAgreement().replace("\\n", "\n"))
					.setPositiveButton(getString(R.string.close), null).show();
			break;
		case R.id.tv_code:
			// refresh the captcha image
			tv_code.setImageBitmap(code.createBitmap());
			// From now on the typed code must match this new text, not the previous one.
			randomCode = code.getCode();
			System.out.println("randomCode2----------------->" + randomCode);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void getDefalutProgressDialog(String message, boolean cancel) {
		dialog = new ProgressDialog(RegisterActivity2.this);
		dialog.setMessage(message);
		dialog.setCancelable(cancel);
		dialog.setCanceledOnTouchOutside(false);
		// Clears isRequesting only. The pending timeout is not removed, so it can still fire and
		// show the timeout toast.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isRequesting = false;
			}
		});
		dialog.show();
	}

	@SuppressLint("DefaultLocale")
	private boolean validateInfo() {
		boolean qualified = false;
		username = editText_name.getText().toString().trim();
		pwd = editText01.getText().toString().trim();
		repwd = editText02.getText().toString().trim();
		name = editText03.getText().toString().trim();
		verifyCode = editText_code.getText().toString().trim();

		if (TextUtils.isEmpty(username)) {
			editText_name
					.setError(getResources().getString(R.string.username_null));
		} else if (username.length() < 3 || username.length() > 24) {
			editText_name.setError(getResources().getString(
					R.string.username_length));
		} else if (TextUtils.isEmpty(pwd)) {
			editText01.setError(getResources().getString(R.string.pwd_null));
		} else if (pwd.length() < 6) {
			editText01
					.setError(getResources().getString(R.string.pwd_length_mid));
		} else if (!pwd.equals(repwd)) {
			editText02.setError(getResources()
					.getString(R.string.pwd_not_match));
		} else if (TextUtils.isEmpty(name)) {
			editText03.setError(getResources().getString(
					R.string.full_name_null));
		} else if (!ifReadChk.isChecked()) {
			toastInfo(getString(R.string.agree_register));
		} else if (TextUtils.isEmpty(verifyCode)) {
			toastInfo(getString(R.string.code_null));
		} else if (!verifyCode.toUpperCase().equals(
				randomCode.toUpperCase())) {
			toastInfo(getString(R.string.code_error));
		} else {
			qualified = true;
		}

		return qualified;
	}

	private void toastInfo(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Joins the raw agreement lines with no separators and closes the reader in finally, whether
	 * or not reading failed. On an error it returns what was read so far.
	 */
	private String readAgreement() {
		StringBuilder builer = new StringBuilder();
		BufferedReader reader = null;
		try {
			InputStream is = getResources().openRawResource(R.raw.agreement);
			reader = new BufferedReader(
					new InputStreamReader(is));
			String temp = null;
			while ((temp = reader.readLine()) != null) {
				builer.append(temp);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return builer.toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void doRequest() {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefalutProgressDialog(getString(R.string.registering), false);
			// If no message is handled within 20000 ms, defalutTimeout posts 1001.
			defalutHandler.postDelayed(defalutTimeout, 20000);
			isRequesting = true;
			new Thread() {
				public void run() {
					// Starts as 1004 with the cannot-connect text. arg1 = 1 marks it as a worker
					// reply for the handler's drop check.
					Message msg = new Message();
					msg.obj = getString(R.string.cannot_connection_server);
					msg.what = 1004;
					msg.arg1 = 1;
					try {
						String result = HttpUserService.register2(username,
								pwd, name, "0");
						if (!TextUtils.isEmpty(result)) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {// 2.成功
								int register = obj.getJSONObject("result")
										.getInt("register");
								// Only register values 1 and 2 change the message. Any other value
								// leaves the default cannot-connect text.
								if (register == 1) {
									msg.what = 1003;
								} else if (register == 2) {
									msg.obj = getString(R.string.already_username);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = getString(R.string.contection_excption)
								+ e.getMessage();
					}
					// The flag is checked here and again in the handler, because it can change
					// between this test and the moment the message is handled.
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// Sent with arg1 0, so it is never dropped; no dialog exists yet at this point.
			defalutHandler.sendEmptyMessage(1000);
		}
	}

	private final Runnable defalutTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defalutHandler.sendMessage(msg);
		}
	};

	// 1000: no connection, 1001: timeout, 1003: success, 1004: error message in obj
	private Handler defalutHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// A worker reply that arrives after a timeout or cancel is dropped here. Every other
			// message dismisses and clears the dialog, cancels the pending timeout and resets
			// isRequesting, whatever its what.
			if (msg.arg1 == 1 && !isRequesting) {
				return;
			}
			// For the posted timeout Runnable, super runs it and sends 1001. This callback message
			// then falls to default but still closes the dialog and clears isRequesting, so any
			// later worker reply is dropped.
			super.dispatchMessage(msg);
			removeCallbacks(defalutTimeout);

			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case 1000:
				toastInfo(getString(R.string.no_connection));
				break;
			case 1001:
				toastInfo(getString(R.string.connection_timeout));
				break;
			case 1003:
				toastInfo(getString(R.string.register_success));
				Intent it = new Intent(RegisterActivity2.this,
						LoginActivity.class);
				// LoginActivity gets auto, the username as account, and the password. finish()
				// then closes this screen.
				it.putExtra("auto", true);
				it.putExtra("account", username);
				it.putExtra("password", pwd);
				startActivity(it);
				finish();
				break;
			case 1004:
				toastInfo((String) msg.obj);
				break;
			default:
				break;
			}
			isRequesting = false;
		}
	};

}
