/*
 * Collects feedback text from an edit box and sends it on a background thread, then reports the
 * outcome through one Handler on the main thread. Clicking send trims the text, and non-empty text
 * starts doRequest. doRequest checks connectivity, shows a progress dialog that cannot be
 * cancelled, arms a 20-second timeout runnable and sets isRequesting. The worker posts one result
 * code back to myHandler only while isRequesting is still set. For any coded message, the handler
 * cancels the timeout, closes the dialog, shows a toast and clears isRequesting, so the first of
 * result or timeout to be handled ends the request.
 */
package com.garrivik.medicalcircle.ys.activity;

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

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

/**
 * 意见反馈
 * 
 */
public class FeedbackActivity extends BaseNotifActivity implements
		View.OnClickListener {
	private static String TAG = FeedbackActivity.class.getSimpleName();
	private Button bottom_button;
	private Button back_button;
	private EditText editText;
	private ProgressDialog dialog;
	private String targetId;
	private String userId;
	/**
	 * True between onResume and onPause; showToast drops its text while this is false.
	 */
	private boolean isResume = false;
	/**
	 * Set when a send starts and cleared by myHandler after any coded message; the worker posts
	 * its result only while this is still set.
	 */
	private boolean isRequesting = false;

	private ClientController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		targetId = getIntent().getStringExtra("id");
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		userId = sp.getString("userid", "");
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
		// Only the first back event finishes the screen; held-key repeats skip finish, and both
		// still reach the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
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
			// Whitespace-only input trims to empty and gets the empty-content toast instead of a
			// request.
			String feedback = editText.getText().toString().trim();
			if (!TextUtils.isEmpty(feedback)) {
				doRequest(feedback);
			} else {
				toast(getString(R.string.content_is_null));
			}
			break;

		default:
			break;
		}
	}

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

	private void doRequest(final String feedback) {
		// Without a connection, no thread or dialog is created; code 1000 goes straight to the
		// handler, which shows the no-connection toast.
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			// Armed before the thread starts, so the 20000 ms window covers the whole request,
			// including the worker's one-second sleep.
			myHandler.postDelayed(timeout, 20000);
			new Thread() {
				public void run() {
					super.run();
					// Starts as 1004 with the cannot-connect text, which is exactly what is sent
					// if addFeedback returns null.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpUserService.addFeedback(userId,
								feedback);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// A reply code of 2 means success (1003); any other code keeps 1004
							// but replaces the text with the reply's desc field.
							if (obj.getInt("code") == 2) {
								msg.what = 1003;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						// Any failure, including a reply that is not JSON or has no code field,
						// becomes 1002 with the exception itself as obj, which the handler casts
						// back to Exception.
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Once a timeout has been handled, isRequesting is false and this late result
					// is dropped, so the dialog and toast are not handled twice.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				};
			}.start();

		} else
			myHandler.sendEmptyMessage(1000);
	}

	private void getDefaultProgressDialog(String msg, boolean cancelable) {

		dialog = new ProgressDialog(this);

		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog removes the pending timeout so no 1001 message follows.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);

			}
		});
		dialog.show();
	}

	/**
	 * Returns whether a dialog was open; nulling the field makes a second call do nothing and
	 * return false.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	private final Handler myHandler = new Handler() {

		// Every message other than a posted runnable, whatever its code, cancels the pending
		// timeout and closes the progress dialog. isRequesting is cleared last.
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// super.dispatchMessage has already run any posted runnable; such messages, like the
			// timeout itself, stop here so they do not close the dialog before the 1001 message
			// the runnable sends is handled.
			if (msg.getCallback() != null) {
				return;
			}
			myHandler.removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				// The toast shows only if no result was handled first; a 1001 arriving after
				// isRequesting was cleared just closes any dialog silently.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:

				showToast(getString(R.string.thank_you_feedback));
				// Success closes the screen right after the thank-you toast is requested.
				FeedbackActivity.this.finish();
				break;
			case 1004:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}

				break;

			default:
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * Runs on the main thread after 20000 ms and turns the timeout into a plain 1001 message, so
	 * it goes through the same switch as the worker's results.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
}
