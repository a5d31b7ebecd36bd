/*
 * Sends a friend request carrying a note the user types, on a background thread, and reports the
 * outcome with toasts. The send button passes the text to doRequest. doRequest checks
 * connectivity, shows a progress dialog that cannot be cancelled, posts a 20-second timeout
 * runnable on myHandler and starts a worker thread. The worker and the timeout each send a
 * numbered message to myHandler on the main thread. The handler closes the dialog, shows the
 * matching toast and clears isRequesting. That flag and isResume are read across the worker
 * thread, the handler and the lifecycle callbacks.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

public class AddFriendsPostscriptActivity extends BaseNotifActivity implements
		View.OnClickListener {
	private static String TAG = AddFriendsPostscriptActivity.class
			.getSimpleName();
	private Button bottom_button;
	private Button back_button;
	private EditText editText;
	/**
	 * Read from the "config" preferences under "userid", falling back to an empty string when
	 * absent.
	 */
	private String userId;
	/**
	 * Taken from the intent extra "id"; it is null when the extra is missing.
	 */
	private String targetId;
	private ClientController controller;

	/**
	 * True only between onResume and onPause; showToast drops every toast while false.
	 */
	private boolean isResume = false;
	/**
	 * Set in doRequest and cleared after any handled message; the worker sends its result, and a
	 * timeout shows its toast, only while it is still true.
	 */
	private boolean isRequesting = false;
	private ProgressDialog dialog;

	// 线程处理启始 ------------------------------------------------------------------
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// super.dispatchMessage has already run a posted runnable such as timeout; the 1001
			// message that runnable sends comes back through here separately.
			if (msg.getCallback() != null) {
				return;
			}
			// Every message but the posted timeout runnable, the timeout's 1001 included, cancels
			// the pending 20-second timeout and closes the progress dialog, so whichever of result
			// or timeout arrives first ends the request.
			this.removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1000: // 网络不可用
				showToast(getString(R.string.no_connection));
				break;
			case 1001: // 超时
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			case 1002: // 连接异常
				// msg.obj is the Exception the worker stored in its catch block.
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003: // 正常返回结果
				showToast(getString(R.string.add_friend_request_send_success));
				// Only a successful send closes the screen; every other outcome leaves the note in
				// place for another try.
				finish();
				break;
			case 1004:
				if (msg.obj != null)
					showToast((String) msg.obj);
				break;
			}
			isRequesting = false;
		}
	};

	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	// 线程处理结束 ------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friends_postscript);
		CommonApp.getInstance().addActivity(this);

		controller = ClientController.getController(getApplicationContext());
		targetId = getIntent().getStringExtra("id");
		userId = getSharedPreferences("config", Context.MODE_PRIVATE)
				.getString("userid", "");

		initViews();
		setListener();
	}

	private void initViews() {
		bottom_button = (Button) findViewById(R.id.bottom_button);
		back_button = (Button) findViewById(R.id.back_button);
		editText = (EditText) findViewById(R.id.editText);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking for a repeat count of zero finishes once per press rather than for each
		// auto-repeat of a held key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.bottom_button:
			String msg=editText.getText().toString();
			doRequest(msg);
			break;

		default:
			break;
		}
	}

	/**
	 * 仅在界面处于前台时显示提示
	 */
	private void showToast(String text) {
		if (isResume)
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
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

	private void setListener() {
		bottom_button.setOnClickListener(this);
		back_button.setOnClickListener(this);
	}

	private void doRequest(final String postscript) {
		if (NetworkUtils.isNetworkConnected(this)) {
			// The dialog is not cancellable, so its cancel listener does not fire for this
			// request.
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			myHandler.postDelayed(timeout, 20 * 1000);

			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Waits one second before the request, so the dialog stays up at least
						// that long.
						Thread.sleep(1000);
						String resultStr = HttpUserService
								.requsetAddFriend(userId, targetId,postscript);

						if (resultStr != null) {
							JSONObject result = new JSONObject(resultStr);
							int code = result.getInt("code");
							// Only code 2 counts as success; any other code, or a null response,
							// keeps the preset 1004 message with the generic "cannot connect"
							// text.
							if (code == 2) {// 正常返回结果
								msg.what = 1003;
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}

					// If the timeout was handled first, isRequesting is already false and this
					// late result is dropped.
					if (isRequesting)
						myHandler.sendMessage(msg);
				}

			}.start();

		} else {
			// Routed through the handler so the no-network toast takes the same path; dialog is
			// null here, so dismissing is a no-op.
			myHandler.sendEmptyMessage(1000);
		}
	}

	/*******************************************************************
	 * 加载对话框
	 *******************************************************************************************************/
	private void getDefaultProgressDialog(String msg, boolean canCancel) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(canCancel);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	/**
	 * Returns whether a dialog was open; nulling the field makes a second call return false
	 * without touching any view.
	 */
	private boolean dismissProgressDialog() {
		boolean result = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			result = true;
		}
		return result;
	}
}
