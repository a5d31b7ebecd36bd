/*
 * Lets the user look up another user by phone number and, when no one is found, send that number
 * an invitation. A search click validates the text and calls getData, and a choice in the invite
 * dialog calls send. Each of these starts a worker thread that calls the HTTP service, parses the
 * JSON and posts one message to myHandler, which updates the screen on the main thread. Both
 * requests share isRequesting, the timeout Runnable and the key field. isRequesting is set before
 * the thread starts, checked by the thread before it posts, and cleared by myHandler after each
 * handled message, so a result that arrives after a timeout or a cancelled dialog is dropped.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.Validate;
import com.garrivik.widget.ListDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectInvitationActivity extends Activity implements View.OnClickListener {

	/**
	 * Message codes for myHandler: the invitation results use 1 and 2 and the search and error
	 * codes use 1000 to 1004, so the two ranges do not collide in the switch.
	 */
	private final static int SEND_INVITATION_SUCCESS = 1;
	private final static int SEND_INVITATION_FAILE = 2;
	private final static int SHOW_NO_CONNECTION = 1000;
	private final static int SHOW_TIMEOUT = 1001;
	private final static int SHOW_EXCEPTION = 1002;
	private final static int SEARCH_SUCCESS = 1003;
	private final static int SHOW_ALERT = 1004;
	private Button back_button;
	private Button search_ok_button;
	private Button inv_button;
	private View show_view;
	private EditText searchEdt;
	private Button cancelBtn;
	private LinearLayout loading;
	private LinearLayout show_result;
	/**
	 * Read from the "config" preferences in onCreate, with an empty string as default, and passed
	 * to both the search and the invite request.
	 */
	private String userId;
	private String title;
	/**
	 * Phone number from the last submitted search; the invite dialog sends the invitation to this
	 * number, and SEARCH_SUCCESS shows it when nothing is found.
	 */
	private String key;
	private LinearLayout show_iamge_text;
	private int selected = 0;
	/**
	 * Filled by the search worker thread before it posts SEARCH_SUCCESS and then read by
	 * myHandler, which uses only the first entry.
	 */
	private List<Contact> list = new ArrayList<Contact>();
	private TextView show_phone;
	/**
	 * True while a search or invite is outstanding; search clicks are ignored while it is set, and
	 * worker threads post their result only if it is still set.
	 */
	private boolean isRequesting = false;
	private boolean isResume = false;
	/**
	 * Progress dialog of the running invitation; myHandler dismisses it and clears the field on
	 * the next handled message.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_direct_invitation);
		SharedPreferences sp = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		userId = sp.getString("userid", "");

		this.title = getIntent().getStringExtra("title");

		initViews();
		setListener();
	}

	private void initViews() {
		searchEdt = (EditText) findViewById(R.id.search_edit);
		cancelBtn = (Button) findViewById(R.id.search_cancel_button);
		loading = (LinearLayout) findViewById(R.id.loading);
		show_result = (LinearLayout) findViewById(R.id.show_result);
		search_ok_button = (Button) findViewById(R.id.search_ok_button);
		show_iamge_text = (LinearLayout) findViewById(R.id.show_iamge_text);
		back_button = (Button) findViewById(R.id.back_button);
		show_phone = (TextView) findViewById(R.id.show_phone);
		inv_button = (Button) findViewById(R.id.inv_button);
		show_view = findViewById(R.id.show_view);

		// The title view keeps its layout text when the launching Intent has no "title" extra.
		if (!TextUtils.isEmpty(title)) {
			((TextView) findViewById(R.id.title)).setText(title);
		}
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		inv_button.setOnClickListener(this);
		search_ok_button.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		searchEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String condition = s.toString().toUpperCase();
				// The search and clear buttons show only while there is text; GONE removes the
				// search button from the layout, while INVISIBLE keeps the clear button's space.
				if (TextUtils.isEmpty(condition)) {
					search_ok_button.setVisibility(View.GONE);
					cancelBtn.setVisibility(View.INVISIBLE);
				} else {
					search_ok_button.setVisibility(View.VISIBLE);
					cancelBtn.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.search_ok_button:
			if (!isRequesting) {
				// Trimmed so that surrounding spaces do not fail validation; the trimmed value
				// stays in key for a later invitation.
				key = searchEdt.getText().toString().trim();
				if (key == null || "".equals(key)) {
					searchEdt.setError(getResources().getString(
							R.string.account_null));
				} else {
					// Only text accepted by Validate.validatePhoneNumber reaches the server;
					// otherwise the field shows an error and no request starts.
					if (!Validate.validatePhoneNumber(key)) {
						searchEdt.setError(getResources().getString(
								R.string.account_error));
					} else {
						getData(key);
						// The spinner replaces the hint panel until myHandler handles the result.
						loading.setVisibility(View.VISIBLE);
						show_iamge_text.setVisibility(View.GONE);
					}

				}
			}

			break;
		case R.id.search_cancel_button:
			// Setting empty text also fires the TextWatcher, which hides the search and clear
			// buttons.
			searchEdt.setText("");
			show_result.setVisibility(View.INVISIBLE);
			show_view.setVisibility(View.INVISIBLE);
			break;
		case R.id.inv_button:
			// The argument is not used; the invitation target comes from key.
			showDialog("ada");
			break;
		default:
			break;
		}

	}

	/**
	 * With no network nothing is sent, and SHOW_NO_CONNECTION goes straight to myHandler.
	 */
	private void getData(final String key) {
		if (NetworkUtils.isNetworkConnected(DirectInvitationActivity.this)) {
			list.clear();
			isRequesting = true;
			// If no result arrives within 20 000 ms, the timeout Runnable sends SHOW_TIMEOUT;
			// myHandler removes this callback on whichever message it handles first.
			myHandler.postDelayed(timeout, 20 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					// The message starts as a server alert, so a null response or a code other
					// than 2 shows cannot_connection_server; only a parsed success switches it to
					// SEARCH_SUCCESS.
					Message msg = new Message();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpUserService
								.getSearchFriend(userId, key);
						if (result != null) {
							// Expected shape is {"code":2,"result":{"result":[...]}}, with each
							// entry holding id, name, imgurl, isDoctor and isFriend; a missing key
							// throws and becomes SHOW_EXCEPTION.
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONObject tempObj = obj.getJSONObject("result");
								JSONArray resArray = tempObj
										.getJSONArray("result");
								list.clear();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									Contact data = new Contact();
									data.setId(resObj.getString("id"));
									data.setName(resObj.getString("name"));
									data.setImg(resObj.getString("imgurl"));
									data.setType(resObj.getInt("isDoctor"));
									data.setFriend(resObj
											.getBoolean("isFriend"));
									list.add(data);
								}
								// An empty array also counts as success, and myHandler then shows
								// the not-found panel.
								msg.what = SEARCH_SUCCESS;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = SHOW_EXCEPTION;
					}
					// A timeout or a cancelled progress dialog clears isRequesting first, so a
					// late result is dropped here.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(SHOW_NO_CONNECTION);
		}
	}

	/**
	 * Posted by getData and send; it only forwards SHOW_TIMEOUT, so the timeout takes the same
	 * handler path that clears the spinner and dialog for any other outcome.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = SHOW_TIMEOUT;
			myHandler.sendMessage(msg);
		}
	};

	private final Handler myHandler = new Handler() {

		// Runs on the main thread for every message but the posted timeout Runnable, which only
		// sends SHOW_TIMEOUT. The timeout and any progress dialog are cleared before the switch,
		// whatever the outcome.
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			myHandler.removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			// Any outcome other than a successful search puts the hint panel back in place of the
			// spinner.
			if (msg.what != SEARCH_SUCCESS && loading.getVisibility() == View.VISIBLE) {
				loading.setVisibility(View.GONE);
				show_iamge_text.setVisibility(View.VISIBLE);
			}
			switch (msg.what) {
			case SHOW_NO_CONNECTION:
				showToast(getString(R.string.no_connection));
				break;
			case SHOW_TIMEOUT:
				// The toast appears only if the request was still pending; after a cancelled
				// dialog the timeout still arrives but stays silent.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case SHOW_EXCEPTION:
				// msg.obj holds the Exception that the worker's catch block stored.
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case SHOW_ALERT:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case SEARCH_SUCCESS:
				loading.setVisibility(View.GONE);
				// With no match, the not-found panel shows the searched number; otherwise the
				// first match opens UserDetailActivity.
				if (list.size() == 0) {
					show_result.setVisibility(View.VISIBLE);
					show_phone.setText(key);
					show_view.setVisibility(View.VISIBLE);
				} else {
					Contact data = list.get(0);
					Intent intent = new Intent(DirectInvitationActivity.this,
							UserDetailActivity.class);
					intent.putExtra("contact", data);
					startActivity(intent);
				}
				break;

			case SEND_INVITATION_SUCCESS:
				System.out.println("11111111111111111");
				showToast(getString(R.string.invitation_success));
				break;

			case SEND_INVITATION_FAILE:
				showToast(getString(R.string.invitation_faile));
				break;

			default:
				break;
			}
			// Cleared after every handled message, including the timeout, so that a worker
			// finishing later does not post its result.
			DirectInvitationActivity.this.isRequesting = false;
		}
	};

	private void showToast(String text) {
		Toast.makeText(DirectInvitationActivity.this, text, Toast.LENGTH_LONG)
				.show();
	}

	private void showDialog(String target) {
		// Adds one list item per entry of doc_friends; the clicked index becomes the invitation
		// type, so picking the second entry sends type "1".
		String[] names = getResources().getStringArray(R.array.doc_friends);
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.invitation);
		for (int i = 0; i < names.length; i++) {
			builder.addItem(names[i]);
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				send(key, which + "");
				System.out.println("which------>" + which);
			}
		});
		builder.show();
	}

	/**
	 * Works like getData, with the same 20 s timeout, default SHOW_ALERT and isRequesting check,
	 * but shows a cancelable progress dialog while the request runs.
	 */
	private void send(final String mobile, final String type) {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 20 * 1000);
			getProgressDialog(getResources().getString(
					R.string.invitation_loading));
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpUserService.invite(userId, mobile,
								type);
						System.out.println("result------->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Expected shape is {"code":2,"result":{"invite":...}}; only the
							// string "1" counts as sent and any other value reports failure, while
							// a code other than 2 keeps the default alert.
							if (obj.getInt("code") == 2) {
								JSONObject tempObj = obj
										.getJSONObject("result");
								String res = tempObj.getString("invite")
										.toString();
								System.out.println("res----->" + res);
								if (res.equals("1")) {
									System.out.println("1000000000");
									msg.what = SEND_INVITATION_SUCCESS;
								} else {
									System.out.println("222222222222");
									msg.what = SEND_INVITATION_FAILE;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = SHOW_EXCEPTION;
						System.out.println("1113333");
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
						System.out.println("4444444");
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(SHOW_NO_CONNECTION);
			System.out.println("55555555555");
		}
	}

	/**
	 * Stored in the dialog field so that myHandler can dismiss it; cancelling it clears
	 * isRequesting, so the worker's result is dropped and the later timeout shows no toast.
	 */
	private void getProgressDialog(String message) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isRequesting = false;
			}
		});
		dialog.show();
	}

}
