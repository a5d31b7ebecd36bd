/*
 * Collects a password, its repeat and a full name for the mobile number and verification code
 * passed in by the launching Intent, then registers them over HTTP. A click on the confirm button
 * runs validateInfo, which stores the trimmed fields, and then doRequest. doRequest shows a
 * progress dialog, arms a 20-second timeout and calls the service on a worker thread. The worker
 * turns the JSON reply into a Message for defalutHandler, which on the UI thread closes the
 * dialog, shows a toast and, on success, opens LoginActivity with the account and password.
 * isRequesting, dialog and the timeout Runnable are shared by these steps.
 */
package com.garrivik.medicalcircle.ys.activity;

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
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.SingleSelectListDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {

	private Button backBtn, confirmBtn;
	private EditText pwdEdt, repwdEdt, nameEdt;
	TextView genderTv;
	/**
	 * validateInfo fills these from the trimmed inputs. The worker thread then reads pwd and name,
	 * and pwd is read again when LoginActivity is opened.
	 */
	private String name, pwd, repwd, gender;
	private ProgressDialog dialog;
	/**
	 * These come from the launching Intent's "mobile" and "verifyCode" extras and are null if an
	 * extra is absent. On success, mobile also becomes the login account.
	 */
	private String mobile, verifyCode;
	private TextView agreementTxt;
	private CheckBox ifReadChk;
	/**
	 * True from the start of a request until the handler finishes a message or the dialog is
	 * cancelled. The worker posts its reply only while this is still true.
	 */
	private boolean isRequesting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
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

	private void initViews() {
		backBtn = (Button) findViewById(R.id.back_button);
		confirmBtn = (Button) findViewById(R.id.next_button);
		pwdEdt = (EditText) findViewById(R.id.editText01);
		repwdEdt = (EditText) findViewById(R.id.editText02);
		nameEdt = (EditText) findViewById(R.id.editText03);
		genderTv = (TextView) findViewById(R.id.textView04);
		ifReadChk = (CheckBox) findViewById(R.id.ifReadChk);
		agreementTxt = (TextView) findViewById(R.id.agreement);

		// Tapping this layout opens the gender dialog. The other clickable views get the listener
		// in setListeners.
		setViewClickListener(R.id.gender_layout);

	}

	/**
	 * Stores the new dialog in the dialog field so the handler can dismiss it later. Cancelling it
	 * removes the pending timeout and clears isRequesting, so a reply that arrives afterwards is
	 * not posted. doRequest passes false, which stops the back key from cancelling it.
	 */
	private void getDefalutProgressDialog(String message, boolean cancel) {
		dialog = new ProgressDialog(RegisterActivity.this);
		dialog.setMessage(message);
		dialog.setCancelable(cancel);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				defalutHandler.removeCallbacks(defalutTimeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}

	private void doRequest() {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefalutProgressDialog(getString(R.string.registering), false);
			// If no reply comes within 20000 ms (20 s), defalutTimeout posts message 1001. Every
			// handled message removes this callback again.
			defalutHandler.postDelayed(defalutTimeout, 20000);
			isRequesting = true;
			new Thread() {
				public void run() {
					// Defaults to a 1004 message with the cannot-connect text. That default is
					// what gets sent when the service returns an empty string.
					Message msg = new Message();
					msg.obj = getString(R.string.cannot_connection_server);
					msg.what = 1004;
					try {
						String result = HttpUserService.register(mobile, pwd,
								name, verifyCode, "0");
						if (!TextUtils.isEmpty(result)) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {// 2.成功
								int register = obj.getJSONObject("result")
										.getInt("register");
								// Register code 1 becomes success (1003). Codes 2, 3 and 4 keep
								// 1004 but swap in the matching text, and any other value reports
								// an unknown error.
								if (register == 1) {
									msg.what = 1003;
								} else if (register == 2) {
									msg.obj = getString(R.string.reged);
								} else if (register == 3) {
									msg.obj = getString(R.string.verifycode_not_right);
								} else if (register == 4) {
									msg.obj = getString(R.string.verifycode_timout);
								} else {
									msg.obj = getString(R.string.unknow_error);
								}
							} else {
								// Any code other than 2 shows the server's desc text. A reply
								// missing code, result or desc throws, and the catch below reports
								// it.
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = getString(R.string.contection_excption)
								+ e.getMessage();
					}
					// After a timeout or cancel the flag is false, so the late reply is not sent
					// and no second toast appears.
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// With no network the handler toasts at once, because no dialog or timeout has been
			// started.
			defalutHandler.sendEmptyMessage(1000);
		}
	}

	private void toastInfo(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	// 1000: no connection, 1001: timeout, 1003: success, 1004: error message in obj
	private Handler defalutHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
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
				Intent it = new Intent(RegisterActivity.this,
						LoginActivity.class);
				// The auto, account and password extras let LoginActivity sign in with the new
				// credentials. finish() then removes this screen from the back stack.
				it.putExtra("auto", true);
				it.putExtra("account", mobile);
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

	private final Runnable defalutTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defalutHandler.sendMessage(msg);
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_button:
			finish();
			break;
		case R.id.next_button:

			if (validateInfo()) {
				doRequest();
			}
			break;
		case R.id.agreement:
			// readLine drops line breaks, so the agreement text relies on literal backslash-n
			// pairs, which are turned into real newlines here.
			new AlertDialog.Builder(RegisterActivity.this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.agreement_no_underline)
					.setMessage(readAgreement().replace("\\n", "\n"))
					.setPositiveButton(getString(R.string.close), null).show();
			break;
		case R.id.gender_layout:
			showGenderDialog(genderTv.getText().toString());
			break;
		default:
			break;
		}
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		agreementTxt.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a held back key finishes the activity. Repeats go straight to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Checks run in order and only the first failure is reported, either as an error on its field
	 * or as a toast. The length rule ignores spaces: after trimming, 'ab cd1' counts as 5
	 * characters and is rejected, while 'a b c d e f' counts as 6 and passes. The repeat must
	 * equal the trimmed password exactly.
	 */
	private boolean validateInfo() {
		boolean qualified = false;
		pwd = pwdEdt.getText().toString().trim();
		repwd = repwdEdt.getText().toString().trim();
		name = nameEdt.getText().toString().trim();
		if (TextUtils.isEmpty(pwd)) {
			pwdEdt.setError(getResources().getString(R.string.pwd_null));
		} else if (pwd.replace(" ", "").length() < 6) {
			pwdEdt.setError(getResources().getString(R.string.pwd_length_mid));
		} else if (!pwd.equals(repwd)) {
			repwdEdt.setError(getResources().getString(R.string.pwd_not_match));
		} else if (TextUtils.isEmpty(name)) {
			nameEdt.setError(getResources().getString(R.string.full_name_null));
		} else if (!ifReadChk.isChecked()) {
			toastInfo(getString(R.string.agree_register));
		} else {
			qualified = true;
		}
		return qualified;
	}

	/**
	 * Accepts only the localized male or female strings, the same two values showGenderDialog can
	 * write into genderTv.
	 */
	private boolean validateGender(String gender) {
		boolean qualified = false;
		if (getString(R.string.male).equals(gender)) {
			qualified = true;
		} else if (getString(R.string.female).equals(gender)) {
			qualified = true;
		}
		return qualified;
	}

	/**
	 * Joins the lines of the raw agreement resource with no separators. On a missing resource or a
	 * read error it returns whatever was read so far, which may be an empty string.
	 */
	private String readAgreement() {
		StringBuilder builer = new StringBuilder();
		try {
			InputStream is = getResources().openRawResource(R.raw.agreement);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			String temp = null;
			while ((temp = reader.readLine()) != null) {
				builer.append(temp);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return builer.toString();
	}

	/**
	 * Lists male and female with icons and preselects whichever one equals the current gender
	 * text. A click writes the chosen name back to genderTv and closes the dialog.
	 */
	private void showGenderDialog(String text) {
		final String[] names = { getString(R.string.male),
				getString(R.string.female) };
		final int[] icons = { R.drawable.ic_list_male, R.drawable.ic_list_female };
		SingleSelectListDialog.Builder builder = new SingleSelectListDialog.Builder(
				this);
		builder.setTitle(R.string.gender_name);
		for (int i = 0; i < names.length; i++) {
			builder.addItem(icons[i], names[i]);
			if (names[i].equals(text)) {
				builder.setSelectPosition(i);
			}
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				genderTv.setText(names[which]);
			}
		});
		builder.show();
	}

	private void setViewClickListener(int id) {
		findViewById(id).setOnClickListener(this);
	}

}
