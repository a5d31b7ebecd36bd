/*
 * Shows and edits a patient's family history for five fixed conditions plus one free-named "other"
 * entry, each held as an int of flags where bit 1 marks first generation and bit 2 marks second
 * generation. getData fetches the record on a worker thread, fills the fields and hands a message
 * to myHandler, which renders through dataToView on the main thread. Edits run only when the
 * stored "userid" equals the intent's "id". Dialogs pick flags, and doModify or doModifyOther then
 * send the whole record with one part replaced. On success the fields are updated and
 * defaultHandler refreshes the view. Both flows share isRequesting and arm a 20-second timeout
 * runnable.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.MulSelectListDialog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FamilyHistoryActivity extends BaseNotifActivity implements View.OnClickListener {
	private final static String TAG = FamilyHistoryActivity.class.getSimpleName();

	private ClientController controller;

	private Button backBtn;
	private TextView textView01;
	private TextView textView02;
	private TextView textView03;
	private TextView textView04;
	private TextView textView05;
	private TextView textView06;

	private TextView title06;

	private LinearLayout layout01;
	private LinearLayout layout02;
	private LinearLayout layout03;
	private LinearLayout layout04;
	private LinearLayout layout05;
	private LinearLayout layout06;

	private ImageView imageView01;
	private ImageView imageView02;
	private ImageView imageView03;
	private ImageView imageView04;
	private ImageView imageView05;
	private ImageView imageView06;

	private View loadingLayout;
	private View contentLayout;
	private ProgressBar loadingProgressBar;
	private TextView loadingTextView;

	/**
	 * Id of the patient whose history is loaded and saved, taken from the "id" intent extra.
	 */
	private String targetId;
	private String userId;
	/**
	 * Set on the main thread when a request starts and read by worker threads before they post, so
	 * a result arriving after a timeout or a handled message is dropped.
	 */
	private volatile boolean isRequesting = false;
	/**
	 * Incremented by each save; a save worker posts its result only if its captured number is
	 * still the latest, so only the newest of overlapping saves reports.
	 */
	private volatile int saveSeq = 0;

	private ProgressDialog dialog;
	/**
	 * True only when viewing one's own record; initViews and setListener both read it, so it must
	 * be set before they run.
	 */
	private boolean canModify = false;

	private static final int MSG_MODIFY_SUCCESS = 1;

	// 0：不详 1：一代 2：二代 3：一代二代
	int TLB = 0;
	int GXB = 0;
	int GXY = 0;
	int GXZ = 0;
	int LXG = 0;
	/**
	 * other holds the flags for the free-named entry whose label is otherName; an empty otherName
	 * means there is no such entry.
	 */
	int other = 0;
	String otherName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_history);
		controller = ClientController.getController(FamilyHistoryActivity.this);

		targetId = getIntent().getStringExtra("id");
		SharedPreferences sharedPreferences = getSharedPreferences(
				"config", Context.MODE_PRIVATE);
		userId = sharedPreferences.getString("userid", "");
		// userId falls back to "" when nothing is stored, and a missing intent extra gives null,
		// so either case leaves the screen read-only.
		if (userId.equals(targetId)) {
			canModify = true;
		}

		// setListener needs the views found by initViews, and getData runs last so its handler
		// finds every view ready.
		initViews();
		setListener();

		getData();
	}

	private void initViews() {
		contentLayout = findViewById(R.id.scrollView);
		loadingLayout = findViewById(R.id.loading_layout);
		loadingTextView = (TextView) loadingLayout
				.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout
				.findViewById(R.id.listview_foot_progress);

		// The content stays hidden until a load succeeds; until then the loading layout shows
		// progress or a tap-to-reload text.
		contentLayout.setVisibility(View.GONE);

		backBtn = (Button) findViewById(R.id.back_button);
		textView01 = (TextView) findViewById(R.id.textView01);
		textView02 = (TextView) findViewById(R.id.textView02);
		textView03 = (TextView) findViewById(R.id.textView03);
		textView04 = (TextView) findViewById(R.id.textView04);
		textView05 = (TextView) findViewById(R.id.textView05);
		textView06 = (TextView) findViewById(R.id.textView06);

		title06 = (TextView) findViewById(R.id.title06);

		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		layout03 = (LinearLayout) findViewById(R.id.layout03);
		layout04 = (LinearLayout) findViewById(R.id.layout04);
		layout05 = (LinearLayout) findViewById(R.id.layout05);
		layout06 = (LinearLayout) findViewById(R.id.layout06);

		imageView01 = (ImageView) findViewById(R.id.imageView01);
		imageView02 = (ImageView) findViewById(R.id.imageView02);
		imageView03 = (ImageView) findViewById(R.id.imageView03);
		imageView04 = (ImageView) findViewById(R.id.imageView04);
		imageView05 = (ImageView) findViewById(R.id.imageView05);
		imageView06 = (ImageView) findViewById(R.id.imageView06);

		// Hides the edit indicators in read-only mode, matching setListener, which then registers
		// no row listeners.
		if (!canModify) {
			imageView01.setVisibility(View.GONE);
			imageView02.setVisibility(View.GONE);
			imageView03.setVisibility(View.GONE);
			imageView04.setVisibility(View.GONE);
			imageView05.setVisibility(View.GONE);
			imageView06.setVisibility(View.GONE);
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
			layout05.setOnClickListener(this);
			layout06.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;

		case R.id.layout01:
			// The position 0 to 4 selects which field doModify replaces. The current value is
			// passed so an unchanged choice skips the save.
			showSelectDialog(getString(R.string.diabetes_mellitus), 0, TLB);

			break;
		case R.id.layout02:
			showSelectDialog(getString(R.string.coronary_disease), 1, GXB);
			break;
		case R.id.layout03:
			showSelectDialog(getString(R.string.hypertension), 2, GXY);
			break;
		case R.id.layout04:
			showSelectDialog(getString(R.string.hyperlipemia), 3, GXZ);
			break;
		case R.id.layout05:
			showSelectDialog(getString(R.string.cerebrovascular_accident), 4,
					LXG);
			break;
		case R.id.layout06:
			showOtherDialog();
			break;

		case R.id.listview_foot_more:
			// Taps on the reload text are ignored while a load is in flight, so a second worker
			// and timeout are not started.
			if (!isRequesting) {
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * With no otherName the sixth row shows the generic label and a blank state, whatever value
	 * other holds.
	 */
	private void dataToView() {
		textView01.setText(getStateString(TLB));
		textView02.setText(getStateString(GXB));
		textView03.setText(getStateString(GXY));
		textView04.setText(getStateString(GXZ));
		textView05.setText(getStateString(LXG));
		if (TextUtils.isEmpty(otherName)) {
			title06.setText(getString(R.string.other));
			textView06.setText("");
		} else {
			title06.setText(otherName);
			textView06.setText(getStateString(other));
		}
	}

	/**
	 * Builds the generation label from the flag bits. For example, 3 gives the first-generation
	 * text, a space, then the second-generation text. 2 gives only the second-generation text, and
	 * 0 gives "".
	 */
	private String getStateString(int state) {
		StringBuilder sb = new StringBuilder();
		if ((state & 1) > 0) {
			sb.append(getString(R.string.one_generation)).append(
					getString(R.string.space));
		}

		if ((state & 2) > 0) {
			sb.append(getString(R.string.two_generation));
		}

		return sb.toString();
	}

	private final int MSG_HTTP_EXCEPTION = 1002;
	private final int MSG_NO_CONNECT = 1000;
	private final int MSG_HTTP_TIMEOUT = 1001;
	private final int MSG_GET_FAMILYHISBYID = 1003;
	private final int MSG_HTTP_RESULT = 1004;

	/**
	 * Runs on the main thread and turns load results into UI changes. Every branch ends by
	 * clearing isRequesting.
	 */
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// A posted Runnable such as timeout arrives as a message with a callback; super has
			// already run it, so nothing else may happen here.
			if (msg.getCallback() != null) {
				return;
			}
			// Any real result cancels the pending 20-second timeout, so it cannot fire after
			// success.
			removeCallbacks(timeout);

			switch (msg.what) {
			case MSG_GET_FAMILYHISBYID:
				dataToView();
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				break;

			case MSG_HTTP_RESULT:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);

				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;

			case MSG_HTTP_TIMEOUT:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);

				// The timeout toast appears only if the request was still open. Clearing
				// isRequesting below then makes a late worker discard its result.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;

			case MSG_NO_CONNECT:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.no_connection));
				break;
			case MSG_HTTP_EXCEPTION:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;

			default:
				break;
			}

			isRequesting = false;
		}
	};

	/**
	 * Converts the delayed post into a MSG_HTTP_TIMEOUT message, so the timeout passes through the
	 * same switch as the other results.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = MSG_HTTP_TIMEOUT;
			myHandler.sendMessage(message);
		}
	};

	/**
	 * Without a network it reports through the handler at once and starts no thread or timeout.
	 */
	private void getData() {
		if (!NetworkUtils.isNetworkConnected(this)) {
			myHandler.sendEmptyMessage(MSG_NO_CONNECT);
			return;
		}
		isRequesting = true;
		myHandler.postDelayed(timeout, 20 * 1000);

		new Thread() {
			@Override
			public void run() {
				super.run();
				Message msg = new Message();
				msg.what = MSG_HTTP_RESULT;
				// The message starts as a "cannot connect" result, which is what gets sent if the
				// service returns null.
				msg.obj = getString(R.string.cannot_connection_server);

				try {
					Thread.sleep(100);
					String result = HttpPatientService.getFamilyHisById(targetId);

					if (result != null) {
						JSONObject jo = new JSONObject(result);
						// Code 2 is the accepted response. Any other code shows the server's
						// "desc" text as a toast.
						if (jo.getInt("code") == 2) {
							if (jo.getJSONObject("result")
									.getInt("getFamilyHisById") == 1) {

								JSONObject resObj = jo.getJSONObject(
										"result").getJSONObject(
										"result");
								TLB = resObj.getInt("DM");
								GXB = resObj.getInt("CHD");
								GXY = resObj.getInt("EH");
								GXZ = resObj.getInt("LH");
								LXG = resObj.getInt("CVA");
								other = resObj.getInt("otherMessage");
								otherName = resObj.getString("other");

								msg.what = MSG_GET_FAMILYHISBYID;
							} else  {
								msg.what = MSG_GET_FAMILYHISBYID;
							}
						} else {
							msg.obj = jo.getString("desc");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = MSG_HTTP_EXCEPTION;
				}

				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();

	}

	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Offers the two generations as a multi-select list. On OK, the ticks are folded into flags;
	 * for example, ticking only the second item gives state 2.
	 */
	private void showSelectDialog(String title, final int pos, final int value) {
		final MulSelectListDialog.Builder builder = new MulSelectListDialog.Builder(
				this);
		builder.setTitle(title);
		builder.addItem(getString(R.string.one_generation));
		builder.addItem(getString(R.string.two_generation));

		builder.setNegativeButton(R.string.cancel,
				null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						List<Map<String, Object>> list = builder.getList();
						int state = 0;

						if ((Boolean) list.get(0).get("select")) {
							state = state | 1;
						}

						if ((Boolean) list.get(1).get("select")) {
							state = state | 2;
						}
						if (value != state) {
								doModify(pos, state);
						}
					}

				});

		builder.show();
	}

	/**
	 * Collects the name for the free entry first; generations are chosen in a second dialog.
	 */
	private void showOtherDialog() {
		final InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.other);
		builder.setMessage(otherName);
		builder.setHitMessage(R.string.other_history_hint);
		builder.setNegativeButton(R.string.cancel,
				null);
		builder.setPositiveButton(R.string.next_step,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String temp = ((InputDialog) dialog).getInput();
						// Clearing the name of an existing entry saves it as ("", 0). An empty
						// name with no entry saved does nothing.
						if (TextUtils.isEmpty(temp)) {
							if (!TextUtils.isEmpty(otherName)) {
								doModifyOther("", 0);
							}
						} else {
							showOhterSelectDialog(temp);
						}
					}

				});

		builder.show();
	}

	/**
	 * The chosen flags are sent together with the name typed in the previous dialog.
	 */
	private void showOhterSelectDialog(final String name) {
		final MulSelectListDialog.Builder builder = new MulSelectListDialog.Builder(
				this);
		builder.setTitle(getString(R.string.other));
		builder.addItem(getString(R.string.one_generation));
		builder.addItem(getString(R.string.two_generation));

		builder.setNegativeButton(R.string.cancel,
				null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						List<Map<String, Object>> list = builder.getList();
						int state = 0;

						if ((Boolean) list.get(0).get("select")) {
							state = state | 1;
						}

						if ((Boolean) list.get(1).get("select")) {
							state = state | 2;
						}
						// Saves if either the flags or the name differ from what is held.
						if (other != state || !name.equals(otherName)) {
								doModifyOther(name, state);
						}
					}

				});

		builder.show();
	}

	/**
	 * Stores the new dialog in the dialog field, which dismissProgressDialog later closes.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(FamilyHistoryActivity.this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// Cancelling the dialog also drops the pending save timeout.
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});

		dialog.show();
	}

	/**
	 * Returns whether a progress dialog was open. Clearing the field makes a second call a no-op.
	 */
	private boolean dismissProgressDialog() {
		boolean hasShow = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			hasShow = true;
		}

		return hasShow;
	}

	/**
	 * The save-side twin of myHandler. It always closes the progress dialog before reporting, and
	 * ends by clearing isRequesting.
	 */
	private final Handler defaultHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			removeCallbacks(defaultTimeout);
			dismissProgressDialog();

			switch (msg.what) {
			case MSG_MODIFY_SUCCESS:
				toast(getString(R.string.save_success));
				// 保存成功后更新界面
				dataToView();
				break;

			case MSG_HTTP_RESULT:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;

			case MSG_HTTP_TIMEOUT:
				// As in myHandler, the toast appears only if the save was still pending, and the
				// flag is cleared afterwards.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;

			case MSG_NO_CONNECT:
				showToast(getString(R.string.no_connection));
				break;
			case MSG_HTTP_EXCEPTION:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;

			default:
				break;
			}

			isRequesting = false;
		}
	};

	private final Runnable defaultTimeout = new Runnable() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = MSG_HTTP_TIMEOUT;
			defaultHandler.sendMessage(message);
		}
	};

	/**
	 * Sends the full record with only the field at position replaced by state. The local field
	 * changes only after the server confirms, so a failed save leaves the view as it was.
	 */
	private void doModify(final int position, final int state) {
		if (!NetworkUtils.isNetworkConnected(this)) {
			defaultHandler.sendEmptyMessage(MSG_NO_CONNECT);
			return;
		}
		getDefaultProgressDialog(getString(R.string.saving), false);

		isRequesting = true;
		// The pre-increment gives this request the newest number; the check before posting
		// compares against it.
		final int seq = ++saveSeq;
		defaultHandler.postDelayed(defaultTimeout, 20 * 1000);

		new Thread() {
			@Override
			public void run() {
				super.run();
				Message msg = new Message();
				msg.what = MSG_HTTP_RESULT;
				msg.obj = getString(R.string.cannot_connection_server);

				try {
					Thread.sleep(100);

					String result = null;
					// The positions follow the row order used in onClick: 0 TLB, 1 GXB, 2 GXY, 3
					// GXZ, 4 LXG. Any other value leaves result null, which reports "cannot
					// connect".
					switch (position) {
					case 0:
						result = HttpPatientService.updateFamilyHis(targetId,
								state, GXB, GXY, GXZ, LXG, other, otherName);
						break;
					case 1:
						result = HttpPatientService.updateFamilyHis(targetId,
								TLB, state, GXY, GXZ, LXG, other, otherName);
						break;
					case 2:
						result = HttpPatientService.updateFamilyHis(targetId,
								TLB, GXB, state, GXZ, LXG, other, otherName);
						break;
					case 3:
						result = HttpPatientService.updateFamilyHis(targetId,
								TLB, GXB, GXY, state, LXG, other, otherName);
						break;
					case 4:
						result = HttpPatientService.updateFamilyHis(targetId,
								TLB, GXB, GXY, GXZ, state, other, otherName);
						break;

					default:
						break;
					}

					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							if (obj.getJSONObject("result")
									.getInt("updateFamilyHis") == 1) {

								// Writes the accepted value into the matching field before
								// posting, so dataToView in defaultHandler shows it.
								switch (position) {
								case 0:
									TLB = state;
									break;
								case 1:
									GXB = state;
									break;
								case 2:
									GXY = state;
									break;
								case 3:
									GXZ = state;
									break;
								case 4:
									LXG = state;
									break;

								default:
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
					msg.what = MSG_HTTP_EXCEPTION;
				}
				// The result is dropped if a timeout has already cleared isRequesting, or if a
				// newer save has since started.
				if (isRequesting && seq == saveSeq) {
					defaultHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Saves the five condition values unchanged, with the free entry's flags and name replaced; on
	 * success both fields are updated together.
	 */
	private void doModifyOther(final String name, final int postState) {
		if (!NetworkUtils.isNetworkConnected(this)) {
			defaultHandler.sendEmptyMessage(MSG_NO_CONNECT);
			return;
		}
		getDefaultProgressDialog(getString(R.string.saving), false);

		isRequesting = true;
		final int seq = ++saveSeq;
		defaultHandler.postDelayed(defaultTimeout, 20 * 1000);

		new Thread() {
			@Override
			public void run() {
				super.run();
				Message msg = new Message();
				msg.what = MSG_HTTP_RESULT;
				msg.obj = getString(R.string.cannot_connection_server);

				try {
					Thread.sleep(100);
					String result = HttpPatientService.updateFamilyHis(targetId,
							TLB, GXB, GXY, GXZ, LXG, postState, name);

					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							if (obj.getJSONObject("result")
									.getInt("updateFamilyHis") == 1) {
								other = postState;
								otherName = name;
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
					msg.what = MSG_HTTP_EXCEPTION;
				}
				if (isRequesting && seq == saveSeq) {
					defaultHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * The first back press finishes the screen, and the event is still passed to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
