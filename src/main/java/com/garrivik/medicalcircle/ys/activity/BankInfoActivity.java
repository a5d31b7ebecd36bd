/*
 * Shows a user's bank name, branch address, account holder and card number, fetched from the
 * server, and lets each field be edited and saved one at a time when the launching intent carries
 * modify=true. Loading runs on a background thread that stores the four values in fields and posts
 * a result code to myHandler, which fills the views on the main thread and swaps the loading panel
 * for the content. Each edit dialog calls doModify, which sends all four values with one replaced
 * and reports through defaultHandler while a progress dialog is shown. Both paths share the
 * isRequesting flag and a 20-second timeout runnable that turns a late reply into a timeout
 * message.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpDoctorService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.ListDialog;

import org.json.JSONObject;

public class BankInfoActivity extends BaseNotifActivity implements View.OnClickListener {

	private static final String TAG = BankInfoActivity.class.getSimpleName();

	private Button backBtn;
	private ClientController controller;
	private TextView textView01, textView02, textView03, textView04;
	private LinearLayout layout01, layout02, layout03, layout04;

	/**
	 * These fields hold the unmasked values; the worker threads in getData and doModify write
	 * them, and dataToView reads them on the main thread after the matching handler message.
	 */
	String bank_name;
	String bank_address;
	String bank_user;
	String bank_account;

	private ImageView imageView01, imageView02, imageView03, imageView04;

	private ProgressDialog dialog;

	private View contentLayout, loadingLayout;

	/**
	 * Read once in onCreate from the "config" preferences, falling back to an empty string, and
	 * passed as-is to every request.
	 */
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_info);

		controller = ClientController.getController(this);
		// This must be set before initViews and setListener, because both read it to hide the row
		// icons and to skip the row click listeners.
		canModify = getIntent().getBooleanExtra("modify", false);

		userId = getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");

		initViews();
		setListener();

		getData();
	}

	/**
	 * Set true when a load or save starts and cleared by whichever handler processes the outcome;
	 * a worker that finishes after a timeout message has been handled finds it false and does not
	 * send its result.
	 */
	private boolean isRequesting = false;
	private boolean canModify = false;
	private boolean doneModify = false;
	/**
	 * The value 1 keeps it apart from the 1000–1004 codes shared by both handlers, so
	 * defaultHandler can tell a save success from the other outcomes.
	 */
	private final static int MSG_MODIFY_SUCCESS = 1;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;

	private void initViews() {
		contentLayout = findViewById(R.id.scrollView);
		loadingLayout = findViewById(R.id.loading_layout);
		loadingTextView = (TextView) loadingLayout.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout.findViewById(R.id.listview_foot_progress);

		contentLayout.setVisibility(View.GONE);

		backBtn = (Button) findViewById(R.id.back_button);
		textView01 = (TextView) findViewById(R.id.textView01);
		textView02 = (TextView) findViewById(R.id.textView02);
		textView03 = (TextView) findViewById(R.id.textView03);
		textView04 = (TextView) findViewById(R.id.textView04);

		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		layout03 = (LinearLayout) findViewById(R.id.layout03);
		layout04 = (LinearLayout) findViewById(R.id.layout04);

		imageView01 = (ImageView) findViewById(R.id.imageView01);
		imageView02 = (ImageView) findViewById(R.id.imageView02);
		imageView03 = (ImageView) findViewById(R.id.imageView03);
		imageView04 = (ImageView) findViewById(R.id.imageView04);

		// In read-only mode the row icons are hidden, and setListener leaves the rows without
		// click listeners.
		if (!canModify) {
			imageView01.setVisibility(View.GONE);
			imageView02.setVisibility(View.GONE);
			imageView03.setVisibility(View.GONE);
			imageView04.setVisibility(View.GONE);
		}

	}

	private void setListener() {
		loadingTextView.setOnClickListener(this);
		backBtn.setOnClickListener(this);

		if (canModify) {
			layout01.setOnClickListener(this);
			layout02.setOnClickListener(this);
			layout03.setOnClickListener(this);
			layout04.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.layout01:
			showBankDialog(textView01.getText().toString());
			break;
		case R.id.layout02:
			showAddressDialog(textView02.getText().toString());
			break;
		case R.id.layout03:
			showUserDialog(textView03.getText().toString());
			break;
		case R.id.layout04:
			showBankCard(textView04.getText().toString());
			break;

		// The loading footer also works as a retry button after a failure; the isRequesting check
		// stops a tap during a running load from starting a second thread.
		case R.id.listview_foot_more:
			if (!isRequesting) {
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;
		}
	}

	/**
	 * Touches views, so it must run on the main thread; both handlers call it only after a success
	 * message.
	 */
	private void dataToView() {
		textView01.setText(bank_name);
		textView02.setText(bank_address);
		textView03.setText(bank_user);
		// Example: "1234567890123456" has length 16, so it is shown as "1234", then 8 asterisks,
		// then "3456".
		if (!TextUtils.isEmpty(bank_account)) {
			// Show only the first and last four digits of the card number
			int len = bank_account.length();
			StringBuilder bankCard = new StringBuilder();
			bankCard.append(bank_account.substring(0, 4));
			for (int i = 0; i < len - 8; i++) {
				bankCard.append("*");
			}
			bankCard.append(bank_account.substring(len - 4, len));
			textView04.setText(bankCard.toString());

		} else {
			textView04.setText("");
		}
	}

	// Usual card, length between 16 and 20 digits
	public static boolean validateBankNumber(String number) {

		// String.matches requires the whole string to match, so a 16-digit string passes while a
		// 15-digit string or one containing spaces fails.
		return (number.matches("[0-9]{16,20}") ? true : false);
	}

	/**
	 * oldValue is the bank name currently shown; picking the same entry sends no request.
	 */
	private void showBankDialog(final String oldValue) {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.bank_name2);
		final String[] banks = getResources().getStringArray(R.array.bank_list);
		for (String temp : banks) {
			builder.addItem(temp);
		}

		builder.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// which is the index of the tapped item, and it lines up with banks because the
				// items were added in array order.
				String temp = banks[which];
				if (!temp.equals(oldValue)) {
					doModify(0, temp);
				}
			}
		});
		builder.show();

	}

	private void showAddressDialog(final String oldValue) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.bank_address);
		
		builder.setMessage(oldValue);
		builder.setHitMessage(R.string.bank_address_hint);

		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is prefilled with the old text, and a save request is sent only when
				// the input differs from it.
				String temp = ((InputDialog) dialog).getInput();
				dialog.dismiss();
				if (!temp.equals(oldValue)) {
					doModify(1, temp);
				}
			}
		});

		builder.show();
	}

	private void showUserDialog(final String oldValue) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.bank_user2);
		
		builder.setMessage(oldValue);
		
		builder.setHitMessage(R.string.bank_user2_hint);

		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Same flow as the address dialog, but the change goes to position 2, the account
				// holder.
				String temp = ((InputDialog) dialog).getInput();
				dialog.dismiss();
				if (!temp.equals(oldValue)) {
					doModify(2, temp);
				}
			}
		});

		builder.show();
	}

	/**
	 * oldValue is taken from textView04, so it is the masked form built by dataToView; the dialog
	 * is prefilled with that text and compared against it.
	 */
	private void showBankCard(final String oldValue) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.bank_account2);
		
		builder.setMessage(oldValue);
		builder.setHitMessage(R.string.bank_card_hint);
		builder.setDigits("0123456789");

		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String temp = ((InputDialog) dialog).getInput();
				// An empty input is accepted, so the card can be cleared. Any other input must
				// pass validateBankNumber; otherwise a toast is shown and dismiss is not called.
				if (validateBankNumber(temp) || TextUtils.isEmpty(temp)) {
					dialog.dismiss();
					if (!temp.equals(oldValue)) {
						doModify(3, temp);
					}
				} else {
					toast(getString(R.string.bank_card_error));
				}
			}
		});
		builder.show();
	}

	/**
	 * Without a connection, MSG_NO_CONNECTION is sent at once and no thread starts. Otherwise the
	 * timeout is armed before the worker starts, so myHandler can cancel it when any result
	 * message arrives.
	 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(BankInfoActivity.this)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 20000);

			new Thread() {
				public void run() {
					super.run();

					// The message starts as a failure with generic text. It becomes MSG_SUCCESS
					// only when code is 2 and all four fields parse. When result is null, this
					// generic text is what the user sees.
					Message msg = new Message();
					msg.what = MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = HttpDoctorService.bankDetail_temp(userId);
						if (result != null) {
							JSONObject jo = new JSONObject(result);
							int code = jo.getInt("code");
							if (code == 2) {

								JSONObject resObj = jo.getJSONObject("result").getJSONObject("bankDetail");
								bank_name = resObj.getString("bankName");
								bank_address = resObj.getString("openBank");
								bank_user = resObj.getString("personName");
								bank_account = resObj.getString("bankCard");
								msg.what = MSG_SUCCESS;

							} else {
								// Any other code carries its own text in desc, which replaces the
								// generic message.
								msg.obj = jo.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Parse errors and request exceptions end up here; the handler reads
						// msg.obj as an Exception for this code.
						msg.obj = e;
						msg.what = MSG_EXCEPTION;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(MSG_NO_CONNECTION);
		}
	}

	final static private int MSG_SUCCESS = 1003;
	final static private int MSG_EXCEPTION = 1002;

	/**
	 * Handles load outcomes on the main thread, where the activity and this handler are created.
	 */
	final private Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// super.dispatchMessage also runs posted Runnables, including timeout itself. Those
			// messages carry a callback and must not reach the code below. Without this return,
			// running timeout would clear isRequesting before its own MSG_TIMEOUT is handled, and
			// the timeout toast would never show.
			if (msg.getCallback() != null) {
				return;
			}
			// Any real result cancels the pending timeout, so a reply within 20 seconds never
			// shows the timeout text.
			myHandler.removeCallbacks(timeout);

			switch (msg.what) {

			case MSG_SUCCESS:
				dataToView();
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				break;
			case MSG_NO_CONNECTION:

				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);

				showToast(getString(R.string.no_connection));
				break;
			case MSG_TIMEOUT:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				// For a live request, isRequesting is still true at this point, because it is
				// cleared only at the end of this method.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case MSG_EXCEPTION:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case MSG_FAILURE:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);

				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			// Clearing it after every outcome, timeouts included, makes a still-running worker
			// skip sending and lets the reload footer start a new load.
			isRequesting = false;
		}

	};

	/**
	 * Posted with a 20000 ms delay. Rather than acting directly, it sends MSG_TIMEOUT so the
	 * outcome goes through the same switch as other results.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = MSG_TIMEOUT;
			myHandler.sendMessage(msg);
		}
	};

	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	private final static int MSG_NO_CONNECTION = 1000;
	private final static int MSG_TIMEOUT = 1001;
	final static private int MSG_FAILURE = 1004;

	/**
	 * doModify calls this with cancelable false, so the back key cannot close it. The cancel
	 * listener only matters when a caller passes true, and then it also stops the pending save
	 * timeout.
	 */
	private void getDefaultProgressDialog(String message, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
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
	 * Returns whether a dialog was open; nulling the field means the calls from the handler and
	 * from onDestroy each dismiss it at most once.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	/**
	 * Mirrors myHandler for saves. It closes the progress dialog on every outcome, and on success
	 * redraws the views from fields the worker has already updated.
	 */
	private final Handler defaultHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Same guard as in myHandler, so running defaultTimeout is not taken for a result and
			// does not clear isRequesting before MSG_TIMEOUT arrives.
			if (msg.getCallback() != null) {
				return;
			}
			defaultHandler.removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch (msg.what) {
			case MSG_MODIFY_SUCCESS:
				toast(getString(R.string.save_success));
				dataToView();
				break;
			case MSG_NO_CONNECTION:
				showToast(getString(R.string.no_connection));
				break;
			case MSG_TIMEOUT:
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case MSG_EXCEPTION:
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case MSG_FAILURE:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			isRequesting = false;
		}

	};

	/**
	 * The save counterpart of timeout, posted for 20 seconds by doModify and cancelled by any real
	 * result.
	 */
	private final Runnable defaultTimeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = MSG_TIMEOUT;
			defaultHandler.sendMessage(msg);
		}
	};

	/**
	 * position selects the field to change: 0 is the bank name, 1 the address, 2 the holder and 3
	 * the card number. Example: position 1 with "X" sends bank_name, "X", bank_user and
	 * bank_account.
	 */
	private void doModify(final int position, final String newValue) {
		if (NetworkUtils.isNetworkConnected(BankInfoActivity.this)) {
			getDefaultProgressDialog(getString(R.string.saving), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000);

			new Thread() {
				public void run() {
					super.run();

					Message msg = new Message();
					msg.what = MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = null;
						// The other three arguments are the values currently held in the fields,
						// so each save rewrites the whole record with one field changed.
						switch (position) {
						case 0:
							result = HttpDoctorService.updateBankCard_temp(userId, newValue,
									bank_address, bank_user, bank_account);
							break;
						case 1:
							result = HttpDoctorService.updateBankCard_temp(userId, bank_name, newValue, bank_user,
									bank_account);
							break;
						case 2:
							result = HttpDoctorService.updateBankCard_temp(userId, bank_name,
									bank_address, newValue, bank_account);
							break;
						case 3:
							result = HttpDoctorService.updateBankCard_temp(userId, bank_name,
									bank_address, bank_user, newValue);
							break;
						}

						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								JSONObject data = obj.getJSONObject("result");
								int success = data.getInt("updateBankCard");
								// The field is updated on the worker thread only after the server
								// reports updateBankCard as 1, so dataToView on success shows the
								// saved value; code 2 with any other value gives the save_failure
								// text.
								if (success == 1) {
									switch (position) {
									case 0:
										bank_name = newValue;
										break;
									case 1:
										bank_address = newValue;
										break;
									case 2:
										bank_user = newValue;
										break;
									case 3:
										bank_account = newValue;
										break;
									}
									msg.what = MSG_MODIFY_SUCCESS;
								} else {
									msg.obj = getString(R.string.save_failure);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = MSG_EXCEPTION;
					}
					// Same guard as in getData: once a timeout has cleared isRequesting, this
					// result is not delivered.
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(MSG_NO_CONNECTION);
		}
	}

	/**
	 * Cancels the pending save timeout and closes any progress dialog before the window goes away.
	 */
	@Override
	protected void onDestroy() {
		defaultHandler.removeCallbacks(defaultTimeout);
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key calls finish; the event is still passed on to
		// super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
