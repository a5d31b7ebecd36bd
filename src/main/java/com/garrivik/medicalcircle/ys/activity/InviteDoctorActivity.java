/*
 * Shows a doctor-invitation message passed in the intent and lets the user accept or reject it.
 * onCreate reads the MsgItem, and the user's own id, nickname and avatar from preferences, then
 * fills the views. Messages already in state 6, 7 or 9 hide both buttons and show a status text
 * instead. Accepting or rejecting shows a progress dialog, starts a 20-second timeout on the
 * main-thread handler and sends the request from a worker thread, which saves the new state and
 * posts a result message. The handler dismisses the dialog, updates the views or shows a toast,
 * and clears the shared isRequesting flag.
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
import com.garrivik.service.http.HttpConsultService;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

public class InviteDoctorActivity extends BaseNotifActivity implements
		View.OnClickListener {
	private final static String TAG = InviteDoctorActivity.class
			.getSimpleName();
	private Button back_button;
	private Button button01, button02;
	private ImageView img;
	private TextView name;
	private TextView state;
	private TextView info;
	private LinearLayout layout01;
	private ClientController controller;
	/**
	 * Message being answered, taken from the "data" extra. initViews dereferences it, so the extra
	 * must be present. The worker threads change its state before saving it.
	 */
	private MsgItem data;
	/**
	 * True only between onResume and onPause; showToast drops its text while the screen is not in
	 * front.
	 */
	private boolean isResume = false;
	private ProgressDialog dialog;
	/**
	 * Set on the main thread when a request starts and cleared by the handler after any message.
	 * It is volatile because the worker threads read it to decide whether to post their result.
	 */
	private volatile boolean isRequesting = false;
	private String userId;
	private String userName;
	private String userImg;
	/**
	 * These are result codes for this handler. 1000, 1001, 1002 and 1004 are used inline for no
	 * network, timeout, exception and an unsuccessful response.
	 */
	private static final int MSG_ACCEPT_SUCCESS = 1;
	private static final int MSG_REJECT_SUCCESS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_doctor);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		data = (MsgItem) this.getIntent().getSerializableExtra("data");
		// Missing keys fall back to empty strings, which are sent as they are with the request.
		SharedPreferences pre = getSharedPreferences("config", MODE_PRIVATE);
		userId = pre.getString("userid", "");
		userName = pre.getString("nickname", "");
		userImg = pre.getString("headimg", "");
		initViews();
		setListener();
	}

	private void initViews() {
		this.back_button = (Button) findViewById(R.id.back_button);
		this.button01 = (Button) findViewById(R.id.button01);
		this.button02 = (Button) findViewById(R.id.button02);
		this.img = (ImageView) findViewById(R.id.img);
		this.name = (TextView) findViewById(R.id.name);
		this.info = (TextView) findViewById(R.id.info_text);
		this.layout01 = (LinearLayout) findViewById(R.id.layout01);
		this.state = (TextView) findViewById(R.id.state_text);
		name.setText(data.getName());
		TextUtils.isEmpty(data.getImg());
		info.setText(data.getMsg());
		// 7: rejected, 6: accepted, 9: overdue
		if (data.getState() == 7) {
			this.button01.setVisibility(View.GONE);
			this.button02.setVisibility(View.GONE);
			this.state.setVisibility(View.VISIBLE);
			this.state.setText(this.getString(R.string.rejected_request));
		} else if (data.getState() == 6) {
			this.button01.setVisibility(View.GONE);
			this.button02.setVisibility(View.GONE);
			this.state.setVisibility(View.VISIBLE);
			this.state.setText(this.getString(R.string.accepted_request));
		} else if (data.getState() == 9) {
			this.button01.setVisibility(View.GONE);
			this.button02.setVisibility(View.GONE);
			this.state.setVisibility(View.VISIBLE);
			this.state.setText(this.getString(R.string.overdue));
		}
	}

	private void setListener() {
		this.back_button.setOnClickListener(this);
		this.button01.setOnClickListener(this);
		this.button02.setOnClickListener(this);
		this.layout01.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first back press only, ignoring auto-repeat; the key is still handed to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		// Tapping the sender row opens the sender's profile, built from the message's sender id,
		// name and image.
		case R.id.layout01:
			Contact contact = new Contact();
			contact.setId(data.getSender());
			contact.setName(data.getName());
			contact.setImg(data.getImg());
			controller.goUserDetailActivity(InviteDoctorActivity.this, contact);
			break;
		case R.id.button01:
			doAccept();
			break;
		case R.id.button02:
			doReject();
			break;
		default:
			break;
		}
	}

	private void showToast(String text) {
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
		// Drops the pending timeout and any queued result, so the handler does not touch the views
		// of a destroyed activity. The dialog is dismissed so its window is not leaked.
		defaultHandler.removeCallbacksAndMessages(null);
		dismissProgressDialog();
		super.onDestroy();
	}

	private void doAccept() {
		if (NetworkUtils.isNetworkConnected(InviteDoctorActivity.this)) {
			getDefaultProgressDialog(
					InviteDoctorActivity.this.getString(R.string.sending),
					false);
			// The flag is set before the timeout is posted and the thread started, since the
			// handler and the worker both read it.
			isRequesting = true;
			defaultHandler
					.postDelayed(defaultTimeout, 20000L);
			new Thread() {

				@Override
				public void run() {
					super.run();
					// Starts as 1004 with the server-unreachable text, so a null response or any
					// code other than 2 reaches the handler as that failure.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = InviteDoctorActivity.this.getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						// The last argument is 1 here and 2 in doReject.
						String json = HttpConsultService.passOrRefuseHelper(
								userId, userName, userImg,
								data.getSender(), data.getName(),
								data.getImg(), data.getExtra(), 1);
						if (json != null&&new JSONObject(json).getInt("code")==2) {
							// The state is saved to the database before the success message is
							// posted, so the stored message matches the view the handler will
							// show.
							data.setState(6);
							MessageDB db = new MessageDB(
									getApplicationContext());
							db.update(data);
							msg.what = MSG_ACCEPT_SUCCESS;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The exception travels as msg.obj; the handler reads its getMessage for
						// the toast.
						msg.obj = e;
						msg.what = 1002;
					}
					// Read on this worker thread; once the timeout clears it, only a success is
					// still delivered.
					if (isRequesting || msg.what == MSG_ACCEPT_SUCCESS) {
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler
					.sendEmptyMessage(1000);
		}
	}

	private void doReject() {
		if (NetworkUtils.isNetworkConnected(InviteDoctorActivity.this)) {
			getDefaultProgressDialog(
					InviteDoctorActivity.this.getString(R.string.sending),
					false);
			isRequesting = true;
			defaultHandler
					.postDelayed(defaultTimeout, 20000L);
			new Thread() {

				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = InviteDoctorActivity.this.getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String json = HttpConsultService.passOrRefuseHelper(
								userId, userName, userImg, 
								data.getSender(), data.getName(),
								data.getImg(), data.getExtra(), 2);
						if (json != null) {
							JSONObject obj=new JSONObject(json);
							// Unlike doAccept, success here also needs result.passOrRefuseHelper
							// to equal 1; otherwise the default 1004 failure is sent.
							if(obj.getInt("code")==2&&obj.getJSONObject("result").getInt("passOrRefuseHelper")==1){
								data.setState(7);
								MessageDB db = new MessageDB(
										getApplicationContext());
								db.update(data);
								msg.what = MSG_REJECT_SUCCESS;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Same rule as in doAccept: a failure that comes after the timeout or after
					// another message is dropped.
					if (isRequesting || msg.what == MSG_REJECT_SUCCESS) {
						defaultHandler.sendMessage(msg);
					}

				}
			}.start();
		} else {
			defaultHandler
					.sendEmptyMessage(1000);
		}
	}

	/**
	 * Replaces the dialog field on each call. With cancelable set to false, as passed here, the
	 * back key cannot cancel it, so the cancel listener only runs for cancelable dialogs.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}

	/**
	 * Returns true only if a dialog existed. Nulling the field makes later calls, such as from
	 * onDestroy after a result, do nothing.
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

	private final Handler defaultHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// super runs the message's own callback first, so the posted timeout Runnable also
			// passes through here. It queues message 1001, and this call then dismisses the dialog
			// and clears the flag.
			super.dispatchMessage(msg);
			// Any message cancels the pending timeout, so a result that arrives in time never
			// produces a timeout.
			removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch (msg.what) {
			case MSG_ACCEPT_SUCCESS:
				button01.setVisibility(View.GONE);
				button02.setVisibility(View.GONE);
				state.setVisibility(View.VISIBLE);
				state.setText(getString(R.string.accepted_request));
				break;
			case MSG_REJECT_SUCCESS:
				button01.setVisibility(View.GONE);
				button02.setVisibility(View.GONE);
				state.setVisibility(View.VISIBLE);
				state.setText(getString(R.string.rejected_request));
				break;
			case 1002:
				// msg.obj is the exception stored by the worker thread.
				showToast(getString(R.string.contection_excption) + ((Exception)msg.obj).getMessage());
				break;
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1004:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case 1001:
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			default:
				break;
			}
			// Clearing this after any message makes the worker threads drop a failure that arrives
			// after the timeout or an earlier message.
			isRequesting = false;
		}
	};

	/**
	 * Posted with a 20000 ms delay by doAccept and doReject, and removed when any message is
	 * handled or the dialog is cancelled.
	 */
	private final Runnable defaultTimeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};
}
