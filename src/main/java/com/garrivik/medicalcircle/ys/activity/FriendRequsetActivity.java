/*
 * Shows a friend request, stored as a MsgItem in the intent, and lets the user accept or reject it
 * with an optional reply. A request already in state 6, 7 or 9 opens with the buttons hidden and a
 * status text shown instead. Accept and reject each show a dialog, post a 20-second timeout and
 * run the call on a worker thread. On success the worker updates the item's state and saves it
 * through MessageDB, then messages defaultHandler, which updates the views. isRequesting is shared
 * between threads and decides whether a failure or timeout is still reported.
 */
package com.garrivik.medicalcircle.ys.activity;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.bean.MsgItem;
import com.garrivik.db.MessageDB;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

public class FriendRequsetActivity extends BaseNotifActivity implements View.OnClickListener {

	private static String TAG = FriendRequsetActivity.class.getSimpleName();
	
	/**
	 * What codes for the two success paths, kept apart from the 1000-range codes used for errors.
	 */
	private static final int MSG_ACCEPT_SUCCESS = 1;
	private static final int MSG_REJECT_SUCCESS = 2;
	
	private ClientController controller;
	private MsgItem data;
	
	/**
	 * Tracks whether the screen is in the foreground; showToast reads it.
	 */
	private boolean isResume = false;
	
	private Button back_button;
	private Button button01;
	private Button button02;
	private ImageView img;
	private TextView name;
	private TextView info,state;
	private EditText reply;
	private LinearLayout layout01;
	
	/**
	 * Written on the UI thread and read by the workers before sending; every handled message
	 * clears it.
	 */
	private volatile boolean isRequesting = false;
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_request);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		// Every view setup step and both requests read this item.
		data =(MsgItem) getIntent().getSerializableExtra("data");
		initViews();
		setListener();
	}
	
	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		button01 = (Button) findViewById(R.id.button01);
		button02 = (Button) findViewById(R.id.button02);
		img = (ImageView) findViewById(R.id.img);
		name = (TextView) findViewById(R.id.name);
		info = (TextView) findViewById(R.id.info_text);
		reply = (EditText) findViewById(R.id.reply_edit);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		state = (TextView) findViewById(R.id.state_text);
		name.setText(data.getName());
		TextUtils.isEmpty(data.getImg());
		info.setText(data.getMsg());
		
		// A finished request (state 7, 6 or 9) locks the screen: both buttons are hidden, the
		// reply field is disabled and the matching status text is shown. Any other state leaves
		// the buttons active.
		if (data.getState() == 7){
			button01.setVisibility(View.GONE);
			button02.setVisibility(View.GONE);
			state.setVisibility(View.VISIBLE);
			reply.setEnabled(false);
			state.setText(getString(R.string.rejected_request));
		}else if (data.getState() == 6){
			button01.setVisibility(View.GONE);
			button02.setVisibility(View.GONE);
			state.setVisibility(View.VISIBLE);
			reply.setEnabled(false);
			state.setText(getString(R.string.accepted_request));
		} else if (data.getState() == 9) {
			button01.setVisibility(View.GONE);
			button02.setVisibility(View.GONE);
			state.setVisibility(View.VISIBLE);
			reply.setEnabled(false);
			state.setText(getString(R.string.overdue));
		}
		
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		button01.setOnClickListener(this);
		button02.setOnClickListener(this);
		layout01.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
		case R.id.layout01:
			// Tapping the sender row builds a Contact from the item's sender fields and opens the
			// detail screen.
			Contact contact = new Contact();
			contact.setId(data.getSender());
			contact.setName(data.getName());
			contact.setImg(data.getImg());
			controller.goUserDetailActivity(this, contact);
			break;
		case R.id.button01:
			// The reply text is trimmed, may be empty, and is sent as is.
			doAccept(reply.getText().toString().trim());
			break;
		case R.id.button02:
			doReject(reply.getText().toString().trim());
			break;
		}
	}
	
	private void showToast(String text) {
		// Toasts are dropped while the screen is paused, so a result that arrives in the
		// background shows no message.
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
		}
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

	@Override
	protected void onDestroy() {
		// Clears the pending timeout and any queued result so nothing touches the views after
		// destroy.
		defaultHandler.removeCallbacksAndMessages(null);
		dismissProgressDialog();
		super.onDestroy();
	}
	
	private final Handler defaultHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// Every message, success or failure, cancels the timeout and closes the dialog before
			// its case runs.
			super.dispatchMessage(msg);
			this.removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				// A timeout that arrives after the request has closed shows nothing.
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			case 1002:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1004:
				// A 1004 with no text stays silent.
				if (msg.obj != null)
					showToast((String) msg.obj);
				break;
			// Mirrors the locked layout that initViews sets for state 6, so the screen matches
			// what was saved.
			case MSG_ACCEPT_SUCCESS:
				button01.setVisibility(View.GONE);
				button02.setVisibility(View.GONE);
				state.setVisibility(View.VISIBLE);
				reply.setEnabled(false);
				state.setText(getString(R.string.accepted_request));
				
				break;
			case MSG_REJECT_SUCCESS:
				button01.setVisibility(View.GONE);
				button02.setVisibility(View.GONE);
				state.setVisibility(View.VISIBLE);
				reply.setEnabled(false);
				state.setText(getString(R.string.rejected_request));

				break;
			}
			isRequesting = false;

		}
	};
	private final Runnable defaultTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};

	private void doAccept(final String reply) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			// Set before the worker starts, so the worker's check at the end passes unless the
			// handler has already run. A success is sent either way, as it is already saved.
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000L);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// Defaults to a generic server error, so a null result or any code other than
					// 2 ends as this toast.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Waits one second before the call; this wait counts toward the 20-second
						// timeout.
						Thread.sleep(1000);
						String result = HttpUserService.agreeAddFriend(data.getUid(), data.getSender(),1,reply);
						
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								// The new state is saved before the UI is told, so the change
								// persists even if the message is never sent.
								data.setState(6);
								MessageDB db = new MessageDB(getApplicationContext());
								db.update(data);
								msg.what = MSG_ACCEPT_SUCCESS;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting || msg.what == MSG_ACCEPT_SUCCESS) {
						defaultHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}

	private void doReject(final String reply) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000L);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						// Same endpoint as accept, with 0 instead of 1 as the third argument.
						String result = HttpUserService.agreeAddFriend(data.getUid(), data.getSender(),0,reply);
						
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								JSONObject object = obj.getJSONObject("result");
								int reply = object.getInt("reply");
								// Unlike accept, code 2 alone is not enough here: the result
								// object's reply must be 1, otherwise the default error toast is
								// shown.
								if (reply == 1){
									data.setState(7);
									MessageDB db = new MessageDB(getApplicationContext());
									db.update(data);
									msg.what = MSG_REJECT_SUCCESS;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// A failure is sent only while the request is open; a saved rejection is
					// always sent.
					if (isRequesting || msg.what == MSG_REJECT_SUCCESS) {
						defaultHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}

	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling only stops the timeout, and isRequesting stays true until a worker reply is
		// handled.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}

	/**
	 * Returns true only when a dialog was open; nulling the field makes a repeat call a no-op.
	 */
	private boolean dismissProgressDialog() {
		boolean issuccess = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			issuccess = true;
		}
		return issuccess;
	}
}
