/*
 * Shows a session's timed reminders in a pull-to-refresh list, loads them from the server on a
 * background thread, and lets the session owner delete an entry, add a reminder, or share the
 * reminders into the conversation as a chat message. Each network action sets isRequesting,
 * schedules a 30-second timeout on a handler, and starts a worker thread that reports back through
 * one Message whose what field carries a status code. Loading and sharing report to myHandler,
 * which also dismisses the progress dialog held in the dialog field. Saving a pregnancy reminder
 * reports to defaultHandler, which on success clears the list and calls getData again. All of
 * these paths share the isRequesting flag, so a worker's late result is dropped once a timeout or
 * handler has cleared it.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.TimedReminderAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.bean.TimedReminder;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.CustomerDatePickerDialog;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimedReminderActivity extends BaseNotifActivity implements
		View.OnClickListener {

	private static String TAG = "MyMedicalRecordsActivity";

	private Button add_button;
	private Button share_button;
	private Button back_button;
	private TimedReminderAdapter adapter;
	private View loadMoreView;
	private View empty;
	private View time_line;
	private ProgressBar foot_progress;
	private TextView foot_more;
	private PullToRefreshListview listView;
	private String id;
	private String userId;
	private ClientController controller;
	private Session session;
	/**
	 * Status code for a finished share, handled by myHandler alongside the 1000-1004 codes, so its
	 * value must not collide with them.
	 */
	private static final int MSG_SHARE_SUCCESS = 4;
	/**
	 * True only between onResume and onPause; showToast checks it, so results that arrive while
	 * the screen is in the background show no toast.
	 */
	private boolean isResume = false;
	private String userid;
	private int type;
	private String to_id;
	/**
	 * Compared against start to decide whether more pages remain; while it stays at 0, no further
	 * page is requested and the footer text is cleared after a load.
	 */
	private int totalCount = 0;
	/**
	 * Paging window: after each successful load, start and end advance by ROW_COUNT, so the first
	 * load covers 0..999 and afterwards start is 1000 and end is 1999.
	 */
	private final int ROW_COUNT = 1000;
	private int start = 0;
	private int end = ROW_COUNT - 1;
	private List<TimedReminder> list = new ArrayList<TimedReminder>();
	/**
	 * True from the start of a network action until a handler finishes its message or a timeout
	 * clears it; workers send their result only while it is still true, and scroll and refresh
	 * triggers are ignored while it is set.
	 */
	private boolean isRequesting = false;
	/**
	 * Progress dialog for share and save; myHandler and dismissProgressDialog both dismiss it and
	 * set it to null.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timed_reminder);
		CommonApp.getInstance().addActivity(this);
		// The session extra must be present: its sid, type and uid select whose reminders are
		// shown.
		session = (Session) getIntent().getSerializableExtra("session");
		to_id = session.getSid();
		type = session.getType();
		userid = session.getUid();
		controller = ClientController.getController(getApplicationContext());
		// userId is the signed-in user from the config preferences, while userid is the session's
		// owner; comparing the two decides which actions are owner-only.
		userId = getSharedPreferences("config", 0).getString("userid", "");
		// Views must exist before listeners and the adapter are attached, and the adapter must
		// exist before getData's result is shown.
		initViews();
		setListener();
		setAdapter();
		getData();
	}

	private void initViews() {
		add_button = (Button) findViewById(R.id.add_button);
		back_button = (Button) findViewById(R.id.back_button);
		time_line = findViewById(R.id.time_line);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		// The footer shows loading or retry text; it is disabled so tapping it does nothing, and
		// loading is driven by scrolling instead.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		empty = findViewById(R.id.empty);
		add_button.setVisibility(View.VISIBLE);
		share_button = (Button) findViewById(R.id.share_button);
		// Only the session owner may add or share; for anyone else both buttons stay hidden.
		if (!userid.equals(userId)) {
			add_button.setVisibility(View.GONE);
			share_button.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press finishes the activity, and the event is still passed on to the
		// superclass.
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
		case R.id.add_button:
			showAddMenuDialog();
			break;
		case R.id.share_button:
			showShareDialog();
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

	private void setListener() {
		share_button.setOnClickListener(this);
		add_button.setOnClickListener(this);
		back_button.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int index, long id) {
				// The position is shifted down by one before it indexes list; out-of-range rows
				// are ignored, and the long click is never consumed.
				int position = index - 1;
				if (position < 0 || position >= list.size()) {
					return false;
				}

				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				// Row index 1 maps to list entry 0; the first row and the footer fall outside
				// 0..size-1 and are ignored, and only the owner gets the delete menu.
				int position = index - 1;
				if (userid.equals(userId) && position >= 0
						&& position < list.size()) {
					showMenuDialog(position);
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The pull-to-refresh list still needs the scroll events, so they are forwarded
				// before any paging check.
				listView.onScrollStateChanged(view, scrollState);
				if (isRequesting) {
					return;
				}
				if (totalCount <= start) {
					return;
				}
				boolean flag = false;
				// The next page is requested only when the footer is the last visible row; any
				// exception here counts as not reached.
				try {
					flag = view.getPositionForView(loadMoreView) == view
							.getLastVisiblePosition() ? true : false;
				} catch (Exception e) {
					e.printStackTrace();
					flag = false;
				}
				if (flag) {
					empty.setVisibility(View.GONE);
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(View.VISIBLE);
					getData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (isRequesting) {
					return;
				}
				empty.setVisibility(View.GONE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				// With a network, the list and the paging window are reset to the first page
				// before reloading; without one, code 1000 only ends the refresh and shows a
				// toast, keeping the old rows.
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					list.clear();
					adapter.notifyDataSetChanged();
					start = 0;
					end = ROW_COUNT - 1;
					getData();
				} else {
					myHandler.sendEmptyMessage(1000);
				}
			}
		});
		listView.setItemsCanFocus(true);
	}

	private void setAdapter() {
		adapter = new TimedReminderAdapter(this, list);
		listView.setAdapter(adapter);
	}

	private void getData() {
		// Without a network, code 1000 is reported at once, and no thread or timeout is started.
		if (!NetworkUtils.isNetworkConnected(this)) {
			myHandler.sendEmptyMessage(1000);
			return;
		}
		isRequesting = true;
		// The timeout posts 1001 to myHandler after 30 seconds unless a result arrives first;
		// myHandler removes it when it handles any message.
		myHandler.postDelayed(timeout, 30000L);
		new Thread() {
			public void run() {
				super.run();
				// The message defaults to 1004 with a cannot-connect text, and that is what is
				// sent if the server returns null.
				Message msg = new Message();
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					Thread.sleep(1000);
					String result = HttpUserService.getTimerRemind(userid,
							session.getSid(), session.getType());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						// Only code 2 counts as success; any other code sends its desc text as a
						// 1004 notice.
						if (obj.getInt("code") == 2) {
							JSONArray resArray = obj.getJSONObject("result")
									.getJSONArray("list");
							List<TimedReminder> fetched = new ArrayList<TimedReminder>();
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								TimedReminder data = new TimedReminder();
								data.setId(resObj.getString("id"));
								data.setUserId(resObj.getString("user_id"));
								data.setToId(resObj.getString("to_id"));
								data.setContent(resObj.getString("content"));
								data.setCreateTime(resObj
										.getString("create_time"));
								data.setEventTime(resObj
										.getString("event_time"));
								data.setSendTime(resObj.getString("send_time"));
								data.setToType(resObj.getInt("type"));
								data.setType(resObj.getInt("alert_type"));
								data.setCycle(resObj.getInt("cycle"));
								data.setPeriod(JsonUtils.getJSONString(resObj,
										"period"));
								// Each item is inserted at index 0, so fetched holds the server's
								// list in reverse order: server order A, B, C becomes C, B, A.
								fetched.add(0, data);
							}
							// The window advances only after a complete parse, so a failed page is
							// requested again with the same start.
							start = end + 1;
							end += ROW_COUNT;
							msg.obj = fetched;
							msg.what = 1003;
						} else {
							msg.obj = obj.getString("desc");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Exceptions, including JSON parse errors, go out as 1002 carrying the
					// exception itself, which the handler casts to read its message.
					msg.obj = e;
					msg.what = 1002;
				}
				// If a timeout or another handler message has already cleared isRequesting, the
				// result is dropped.
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			};
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent
			data) {
		switch (requestCode) {
		// For request code 8 with RESULT_OK, the list is reloaded through the list view's own
		// refresh.
		case 8:
			if (resultCode == RESULT_OK) {
				listView.clickRefresh();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 将提醒分享到当前会话
	private void doShare(final int type) {
		if (NetworkUtils.isNetworkConnected(this)) {
			// The dialog created here is stored in dialog and dismissed by myHandler, which
			// handles this share's result.
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000L);
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String userName = getSharedPreferences("config", 0)
								.getString("nickname", "");
						String headImg = getSharedPreferences("config", 0)
								.getString("headimg", "");
						MessageDB messageDB = new MessageDB(
								getApplicationContext());
						SessionDB sessionDB = new SessionDB(
								getApplicationContext());
						MsgItem item = new MsgItem();
						item.setUid(session.getUid());
						item.setSid(session.getSid());
						item.setType(22);
						// The timestamp is the local clock plus the error time kept by the
						// controller's client context.
						item.setTime(System.currentTimeMillis()
								+ controller.getClientContext().getErrorTime());
						item.setIncome(false);
						item.setMid(ChatUtils.getMessageId());
						item.setState(1);
						item.setSender(session.getUid());
						item.setName(userName);
						item.setImg(headImg);
						item.setMsg(String.format(
								getString(R.string.share_reminder_format),
								userName, null));
						// The extra JSON carries the session owner, target id and type rather than
						// the reminders themselves.
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("userId", userid);
						jsonObject.put("to_id", to_id);
						jsonObject.put("type", type);
						item.setExtra(jsonObject.toString());
						// The message is stored locally, and the session's last message and time
						// are updated before sending; if any step throws, 1002 is reported.
						messageDB.insert(item);
						session.setMsg(item.getMsg());
						session.setTime(System.currentTimeMillis());
						sessionDB.save(session);
						HttpMessageService.sendMessage(getApplicationContext(),
								session, item);
						msg.what = MSG_SHARE_SUCCESS;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}).start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	private void showMenuDialog(final int pos) {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.delete));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
						// The entry is removed from the list at once and the server delete runs
						// afterwards in the background; only entries created by the signed-in user
						// may be removed.
						TimedReminder data = list.get(pos);
						if (userId.equals(data.getUserId())) {
							list.remove(pos);
							adapter.notifyDataSetChanged();
							// Removing the last entry switches to the empty view immediately.
							if (list.size() == 0) {
								time_line.setVisibility(View.GONE);
								empty.setVisibility(View.VISIBLE);
							}
							doDelete(data.getId());
						} else {
							toast(getString(R.string.not_allow_delete));
						}
					} else {
						toast(getString(R.string.network_poor));
					}
				}
			}
		});
		builder.show();
	}

	private void doDelete(final String id) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The server's reply is not read and exceptions are only printed, so this
					// delete reports nothing back to the screen.
					HttpUserService.delTimerRemind(userId, id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void showAddMenuDialog() {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.timed_reminder);
		builder.addItem(getString(R.string.common_tip));
		builder.addItem(getString(R.string.pregnancy_tip));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Item 0 opens the general add screen; item 1, the pregnancy tip, asks for a date
				// and saves it from this screen.
				if (which == 0) {
					controller.goAddTimedReminderActivity(
							TimedReminderActivity.this, session);
				} else {
					showTimeSetDialog();
				}
			}
		});
		builder.show();
	}

	private void showTimeSetDialog() {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
			}
		};

		// The positive button reads the picked date from the dialog's getTime, so the date-set
		// listener has nothing to do.
		final CustomerDatePickerDialog pickerDialog = new CustomerDatePickerDialog(
				this, onDateSetListener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		pickerDialog.setPermanentTitle(getString(R.string.set_pregnancy_time));
		pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Calendar calendar = Calendar
								.getInstance(Locale.getDefault());
						calendar.setTimeInMillis(pickerDialog.getTime());
						// The event time is fixed to 09:00:00.000 on the picked day; picking the
						// 5th of a month gives that day at 09:00 in the default time zone.
						calendar.set(Calendar.HOUR_OF_DAY, 9);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						doRequest(TimeUtils.fromMilliseconds(calendar
								.getTimeInMillis()));
					}
				});
		pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		pickerDialog.show();
	}

	private void doRequest(final String event_time) {
		if (!NetworkUtils.isNetworkConnected(this)) {
			// Saving reports to defaultHandler and defaultTimeout rather than myHandler, so its
			// success can trigger a full reload.
			defaultHandler.sendEmptyMessage(1000);
			return;
		}
		getDefaultProgressDialog(getString(R.string.saving), false);
		isRequesting = true;
		defaultHandler.postDelayed(defaultTimeout, 30000L);
		new Thread() {
			public void run() {
				super.run();
				Message msg = new Message();
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					// The current time is sent as the creation time, event_time fills both time
					// arguments, and the remaining arguments are fixed values.
					String result = HttpUserService.addTimerRemind(userId,
							session.getSid(),
							TimeUtils.fromMilliseconds(System.currentTimeMillis()),
							event_time, event_time, session.getType(), "", 0, 1,
							"");
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							int res = obj.getJSONObject("result").getInt(
									"addTimerRemind");
							// Saving succeeds only when the code is 2 and addTimerRemind is 1;
							// otherwise a save-failure text is sent as 1004.
							if (res == 1) {
								msg.what = 1003;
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
					msg.what = 1002;
				}
				if (isRequesting) {
					defaultHandler.sendMessage(msg);
				}
			};
		}.start();
	}

	// 1000: 无网络, 1001: 超时, 1002: 异常, 1003: 成功, 1004: 提示信息
	private final Handler myHandler = new Handler() {
		// Handles the 1000-1004 results of getData and the share result; every path ends by
		// clearing isRequesting.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// super.dispatchMessage has already run any posted Runnable, such as timeout itself.
			// Returning here keeps that pass from clearing the timeout, the dialog or
			// isRequesting; the 1001 message the Runnable sends is handled on a later pass.
			if (msg.getCallback() != null)
				return;
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The toast appears only if the request is still pending; isRequesting is cleared
				// at the end of this method, so the worker's late result is then dropped.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				// The fetched page is prepended, so each new page appears above the existing rows.
				list.addAll(0, (List<TimedReminder>) msg.obj);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				if (list.size() == 0) {
					time_line.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				} else {
					time_line.setVisibility(View.VISIBLE);
					empty.setVisibility(View.GONE);
				}
				// Sharing is offered only to the owner, and only when there is at least one
				// reminder.
				if (!userid.equals(userId)) {
					share_button.setVisibility(View.GONE);
				}
				else if (list.size() > 0) {
					share_button.setVisibility(View.VISIBLE);
				}
				else{
					share_button.setVisibility(View.GONE);
				}
				break;
			case MSG_SHARE_SUCCESS:
				showToast(getString(R.string.share_success));
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * Sends 1001 to myHandler when the 30-second wait for a load or share ends.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private final Handler defaultHandler = new Handler() {

		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// There is no check for posted Runnables here; the timeout Runnable's own message has
			// what 0, which matches no case, so on that pass only the timeout removal and dialog
			// dismissal take effect.
			removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1004:
				isRequesting = false;
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case 1000:
				isRequesting = false;
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				isRequesting = false;
				break;
			case 1002:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				isRequesting = false;
				break;
			// After a successful save, the list is cleared and getData reloads from start 0, which
			// brings in the new reminder.
			case 1003:
				isRequesting = false;
				showToast(getString(R.string.save_success));
				empty.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.VISIBLE);
				foot_more.setText(R.string.loading);
				start = 0;
				list.clear();
				adapter.notifyDataSetChanged();
				getData();
				break;
			}
		}
	};

	/**
	 * Creates the dialog shared through the dialog field. Cancelling, possible only when
	 * cancelable is true, stops the save timeout and clears isRequesting so the worker's result is
	 * dropped.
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
				isRequesting = false;
			}
		});
		dialog.show();
	}

	/**
	 * Returns whether a dialog was showing; used by defaultHandler on every message.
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
	 * Sends 1001 to defaultHandler when the 30-second wait for a save ends.
	 */
	private final Runnable defaultTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};

	/**
	 * Asks for confirmation before sharing; the positive button passes the session type to
	 * doShare.
	 */
	private void showShareDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.isShare);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						doShare(type);
					}
				});
		CustomDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

}
