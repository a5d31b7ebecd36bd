/*
 * Lets the signed-in user change their password: it checks the old, new and confirmation fields,
 * then calls the server on a background thread and reports the outcome through a main-thread
 * Handler. doRequest shows a progress dialog and posts a 20-second timeout Runnable. Whichever
 * reaches defalutHandler first, the worker's message or the timeout, dismisses the dialog, removes
 * the timeout and clears isRequesting, so a worker that finishes later posts nothing. Message
 * codes are 1000 for no network, 1001 for timeout, 1003 for success (which closes the screen) and
 * 1004 for an error text carried in obj.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.ProgressDialog;
import android.content.Context;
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

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

/**
 * 修改密码界面
 */
public class ModifyPasswordActivity extends BaseNotifActivity implements View.OnClickListener {

	private Button	backBtn, nextBtn;
	private EditText	editText01, editText02, editText03;
	private String	userId, password, newPassword;
	private ProgressDialog	dialog;
	private boolean			isRequesting	= true;

	/**
	 * Created on the UI thread, so every case below runs on the main thread. Each message first
	 * cancels any pending timeout and drops the dialog. Clearing isRequesting at the end keeps a
	 * late result from the worker from producing a second toast.
	 */
	private Handler	defalutHandler	= new Handler()
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			super.dispatchMessage(msg);
			removeCallbacks(defalutTimeout);
			if (dialog != null)
			{
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what)
			{
				case 1000:
					toastInfo(getString(R.string.no_connection));
					break;
				case 1001:
					toastInfo(getString(R.string.connection_timeout));
					break;
				case 1003:
					toastInfo(getString(R.string.modify_success));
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

	/**
	 * Posted by doRequest with a 20-second delay and removed as soon as any message is handled; if
	 * it does fire, it feeds code 1001 into the same handler.
	 */
	private final Runnable	defalutTimeout	= new Runnable() { @Override
		public void run() { Message msg = new Message(); msg.what = 1001; defalutHandler.sendMessage(msg); } };


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		// Read once here and sent unchanged with every request from this screen.
		SharedPreferences	sp	= getSharedPreferences("config", Context.MODE_PRIVATE);
		userId = sp.getString("userid", "");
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
		switch (id)
		{
			case R.id.back_button:
				finish();
				break;
			case R.id.next_button:
				if (validateInfo())
				{
					doRequest();
				}
				break;
			default:
				break;
		}
	}


	/**
	 * 初始化控件
	 */
	private void initViews() {
		backBtn = (Button) findViewById(R.id.back_button);
		nextBtn = (Button) findViewById(R.id.next_button);
		editText01 = (EditText) findViewById(R.id.editText01);
		editText02 = (EditText) findViewById(R.id.editText02);
		editText03 = (EditText) findViewById(R.id.editText03);
	}

	/**
	 * 设置监听器
	 */
	private void setListeners() {
		backBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
	}

	/**
	 * 验证信息
	 * 
	 * @return 信息是否有效
	 */
	private boolean validateInfo() {
		boolean isValid = false;
		// Besides validating, this stores password and newPassword in fields that the worker
		// thread in doRequest reads.
		password = editText01.getText().toString().trim();
		newPassword = editText02.getText().toString().trim();
		String newPassword02 = editText03.getText().toString().trim();
		// The checks stop at the first failure, so at most one field shows an error; all values
		// are trimmed, so "  abc123  " counts as six characters.
		if (TextUtils.isEmpty(password))
		{
			editText01.setError(getResources().getString(R.string.pwd_null));
		}
		else if (TextUtils.isEmpty(newPassword))
		{
			editText02.setError(getResources().getString(R.string.pwd_null));
		}
		else if (newPassword.length() < 6)
		{
			editText02.setError(getResources().getString(R.string.pwd_length_mid));
		}
		else if (!newPassword.equals(newPassword02))
		{
			editText03.setError(getResources().getString(R.string.pwd_not_match));
		}
		else
		{
			isValid = true;
		}
		return isValid;
	}

	private void toastInfo(String str) { Toast.makeText(this, str, Toast.LENGTH_LONG).show(); }

	private void getDefalutProgressDialog(String text, boolean cancle) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(text);
		dialog.setCancelable(cancle);
		dialog.setCanceledOnTouchOutside(false);
		// Only reachable when the dialog is cancelable; it drops the timeout and clears
		// isRequesting so the worker's eventual result is discarded. doRequest passes false, so
		// back cannot cancel.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {
				defalutHandler.removeCallbacks(defalutTimeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}

	/**
	 * 修改密码
	 */
	private void doRequest() {
		if (NetworkUtils.isNetworkConnected(this))
		{
			getDefalutProgressDialog(getString(R.string.modifing), false);
			// 1000 * 20 = 20,000 ms before code 1001 is delivered.
			defalutHandler.postDelayed(defalutTimeout, 1000 * 20);
			isRequesting = true;
			new Thread()
			{
				@Override
				public void run() {
					// Starts as a 1004 with the generic "cannot connect" text, which is what gets
					// shown if the server returns an empty result.
					Message msg = new Message();
					msg.obj = getString(R.string.cannot_connection_server);
					msg.what = 1004;
					try
					{
						String result = HttpUserService.modifyPassword(userId, password, newPassword);
						if (!TextUtils.isEmpty(result))
						{
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.getInt("code");
							// Code 2 means the server handled the call; result.changepsw then
							// picks the outcome: 1 is success, 2 means the old password was wrong,
							// and any other value gives the unknown-error text. Any other code
							// shows the server's desc text.
							if (code == 2)
							{
								int changepsw = JsonUtils.getJSONInt(jsonObject.getJSONObject("result"), "changepsw", 1);
								if (changepsw == 1)
								{
									msg.what = 1003;
								}
								else if (changepsw == 2)
								{
									msg.obj = getString(R.string.old_password_error);
								}
								else
								{
									msg.obj = getString(R.string.unknow_error);
								}
							}
							else
							{
								msg.obj = jsonObject.getString("desc");
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						msg.obj = getString(R.string.contection_excption) + e.getMessage();
					}
					// Skips posting when the timeout has already been handled and cleared the
					// flag.
					if (isRequesting)
					{
						defalutHandler.sendMessage(msg);
					}
				}
			}.start();
		}
		else
		{
			// With no network, no dialog or thread is started, and the handler toasts the
			// no-connection text.
			defalutHandler.sendEmptyMessage(1000);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first press only, ignoring auto-repeat events, but still passes the key
		// on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
