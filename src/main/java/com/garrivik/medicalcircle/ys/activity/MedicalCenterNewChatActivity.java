/*
 * Loads one question from the server on a background thread and shows it as a single chat message;
 * the submit button sends an answer request for the same question id. Both requests post a
 * 30-second timeout runnable and then hand a Message to the main-thread handler. That handler
 * dismisses any progress dialog, cancels the timeout, updates the list or footer by message code,
 * and clears isRequesting. onCreate's order matters: the session must be looked up before the
 * adapter is built with it, and the views must exist before listeners and results touch them.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.MessageAdapter;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpCaseService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.xlistivew.MsgListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 医学中心新建聊天界面
 */
public class MedicalCenterNewChatActivity extends Activity implements
		OnClickListener {
	private ClientController controller;
	private String userId;
	private ProgressDialog dialog;
	private SessionDB sessionDB;
	private List<MsgItem> msgList = new ArrayList<MsgItem>();
	private MessageAdapter adapter;
	private MsgListView listView;
	private Session session = new Session();
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private int totalCount = 0;
	/**
	 * Page size for the server query. The page number sent is start / ROW_COUNT + 1, so start 0
	 * gives page 1.
	 */
	private final int ROW_COUNT = 10;// 下拉刷新 一次查询的 项的数目
	/**
	 * Row offset of the current page; it is also compared with the server's total to decide
	 * whether the footer stays.
	 */
	private int start = 0;
	private int end = 9;

	private String fc_id, fc_user_id;// 提问id
	private LinearLayout show_bt;
	private Button bt_sub,back_btn;
	/**
	 * Message code for a successful answer request, kept apart from the 1000–1004 codes the
	 * handler also switches on.
	 */
	private static final int ORDER_SUCCESS = 2;

	private Canclestener canclestener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_center_new_chat);
		// Must be created before getSession, which reads stored sessions through it.
		sessionDB = new SessionDB(this);
		initData();
		getSession();
		initViews();
		setAdapter();
		setListener();
		getData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The handler checks this flag and ignores anything delivered after destruction; removing
		// callbacks also drops a pending timeout and any queued results.
		destroyed = true;
		myHandler.removeCallbacksAndMessages(null);
	}

	private void initData() {
		controller = ClientController.getController(getApplicationContext());
		// userId falls back to an empty string when no "userid" is stored.
		SharedPreferences spf = getSharedPreferences("config", Activity.MODE_PRIVATE);
		userId = spf.getString("userid", "");
		// getExtras() is null for an intent without extras, so the activity relies on the two keys
		// that jumpActivityFrom puts in.
		Bundle b = getIntent().getExtras();
		fc_id = b.getString("fc_id");
		fc_user_id = b.getString("fc_userId");
		System.out.println("fc_id------>" + fc_id);
		System.out.println("fc_user_id------>" + fc_user_id);
	}

	private void initViews() {
		back_btn=(Button)findViewById(R.id.back_btn);
		bt_sub = (Button) findViewById(R.id.bt_sub);
		listView = (MsgListView) findViewById(R.id.msg_listView);
		// The footer holds the progress bar and status text that the handler switches between
		// loading, retry and no-data states.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		// Pull-to-load is disabled, so only the single getData call in onCreate fills the list.
		listView.setPullLoadEnable(false);
		show_bt = (LinearLayout) findViewById(R.id.show_bt);
	}

	private void setAdapter() {
		adapter = new MessageAdapter(this, session, msgList);
		listView.setAdapter(adapter);
	}

	private void getSession() {
		// Keeps the last stored session whose sid is "0". If there is none, the empty Session from
		// the field initializer stays in use.
		List<Session> recents = sessionDB.getAll(userId);
		for (Session session : recents) {
			if (session.getSid().equals("0")) {
				this.session = session;
			}
		}
	}

	private void setListener() {
		back_btn.setOnClickListener(this);
		bt_sub.setOnClickListener(this);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.bt_sub:
			getOrder(fc_id);
			break;
		default:
			break;
		}
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// If no reply arrives within 30 s, the timeout runnable posts 1001, which resets the
			// footer and clears isRequesting.
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					// Starts as 1004 with a connection-error text, so a null result from the
					// server is reported as a failed connection.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result;
						System.out.println("num---->"
								+ String.valueOf(start / ROW_COUNT + 1));
						System.out.println("ROW_COUNT---->"
								+ String.valueOf(ROW_COUNT));
						result = HttpCaseService.getMECById(fc_user_id, fc_id,
								ROW_COUNT, start / ROW_COUNT + 1);
						if (result != null) {
							List<MsgItem> items = new ArrayList<MsgItem>();
							JSONObject obj = new JSONObject(result);
							// Only code 2 yields a message. Any other code sends 1003 with an
							// empty list, which the handler shows as "no data".
							if (obj.getInt("code") == 2) {
								totalCount = obj.getJSONObject("result")
										.getInt("total");
								String time = obj.getJSONObject("result")
										.getJSONObject("getMECById")
										.getString("ask_itime");
								String content = obj.getJSONObject("result")
										.getJSONObject("getMECById")
										.getString("ask_content");
								String name = obj.getJSONObject("result")
										.getJSONObject("getMECById")
										.getString("ask_userName");
								String img = obj.getJSONObject("result")
										.getJSONObject("getMECById")
										.getString("ask_userImgUrl");
								String send = obj.getJSONObject("result")
										.getJSONObject("getMECById")
										.getString("ask_userid");
								MsgItem item1 = new MsgItem();
								item1.setUid(userId);
								item1.setSid(session.getSid());
								item1.setTime(TimeUtils.toMilliseconds(time));
								item1.setSender(send);
								item1.setName(name);
								item1.setImg(img);
								item1.setMid(ChatUtils.getMessageId());
								item1.setState(2);
								item1.setType(1);
								item1.setMsg(content);
								// Inserted at index 0; with a single item this equals appending.
								items.add(0, item1);
							}
							msg.obj = items;
							msg.what = 1003;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// On a parse or network exception the exception itself is passed as 1002,
						// and the handler shows the retry text.
						msg.obj = e;
						msg.what = 1002;
					}
					// The whole message, including the obj set above, reaches the handler.
					myHandler.sendMessage(msg);
				}

			}.start();
		} else {
			// Without a network connection no thread starts and the handler gets 1000 at once.
			myHandler.sendEmptyMessage(1000);
		}

	}

	private void showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
	}

	private void showToast2(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
		// Closes the activity right after the toast is shown; it is used only for a successful
		// answer.
		finish();
	}

	public void getOrder(final String fc_id) {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			// Shown before the thread starts, so the user cannot click again while the request
			// runs. Every handled message dismisses it.
			this.getDefaultProgressDialog(getResources()
					.getString(R.string.order_tip));
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpCaseService.addAnswer(userId,
								fc_id);
						System.out.println("result---------->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// On code 2, the "addAnswer" string goes to the handler as
							// ORDER_SUCCESS. Otherwise the server's desc text is attached, but the
							// code stays 1004, so the handler treats it as a connection failure.
							if (obj.getInt("code") == 2) {
								String res = obj.getJSONObject("result")
										.getString("addAnswer");
								msg.obj = res;
								msg.what = ORDER_SUCCESS;
							} else {
								msg.obj = obj.getString("desc");
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// The handler clears isRequesting after any message, including the 1001
					// timeout, so a reply that arrives after the timeout is dropped.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}

			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	private void getDefaultProgressDialog(String msg) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		// Back-key and outside-touch cancel are both off, so the cancel listener runs only if
		// cancel() is called from code.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	private boolean isRequesting = true, isResume;
	private boolean destroyed;
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// The default Handler does nothing in handleMessage, so all handling happens after
			// this call. The destroyed check then stops updates to views of a finished activity.
			super.dispatchMessage(msg);
			if (destroyed) {
				return;
			}
			// Each result cancels the pending timeout, so a reply that arrives in time never also
			// triggers 1001.
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case 1004:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			case ORDER_SUCCESS:
				// The server returns "1" for success; any other value keeps the activity open and
				// shows a failure toast.
				if (msg.obj.toString().equals("1")) {
					showToast2(getString(R.string.order_success_tip));
				} else {
					showToast(getString(R.string.order_faiues_tip));
				}
				break;
			case 1003:
				msgList.clear();
				msgList.addAll((List<MsgItem>) msg.obj);
				adapter.notifyDataSetChanged();
				if (msgList.size() == 0) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(getString(R.string.nodata));
				} else {
					// The submit bar appears only once a question has loaded.
					show_bt.setVisibility(View.VISIBLE);
					// The footer is removed only when the server's total is at most start. For
					// example, total 5 with start 0 keeps the footer with its text cleared.
					if (totalCount <= start) {
						listView.removeFooterView(loadMoreView);
					} else {
						foot_progress.setVisibility(View.GONE);
						foot_more.setText("");
					}
				}
				int position = adapter.getCount();
				adapter.setMessageList(msgList);
				// Selects the row at the count after setMessageList minus the count before it,
				// minus one. Going from 0 to 1 rows selects row 0.
				listView.setSelection(adapter.getCount() - position - 1);
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			case 1000:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			default:
				break;
			}
			isRequesting = false;
		}

	};

	/**
	 * Posted by both requests with a 30 s delay; the handler removes it whenever any other message
	 * arrives first.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;

			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Starts this activity for a result.
	 * 
	 * @param activity
	 * @param fc_id
	 * @param fc_userId
	 * @param request_code
	 */
	public static void jumpActivityFrom(Activity activity, String fc_id,
			String fc_userId, int request_code) {

		// The extra keys must match those read in initData.
		Intent it = new Intent(activity, MedicalCenterNewChatActivity.class);
		Bundle b = new Bundle();
		b.putString("fc_id", fc_id);
		b.putString("fc_userId", fc_userId);
		it.putExtras(b);
		activity.startActivityForResult(it, request_code);

	}

	public interface Canclestener {
		public void changeToReply();
	}
}
