/*
 * Shows one free consultation question and lets the current user take it with the submit button.
 * onCreate reads the user id from preferences and the consultation ids from the intent, picks the
 * stored session whose sid is "0", builds the list with a status footer, then fetches the question
 * on a background thread. That fetch and the order request each post a Message to myHandler,
 * created on the UI thread, which cancels the pending 30-second timeout, dismisses any dialog, and
 * then updates the list or shows a toast according to msg.what. isRequesting is set before each
 * request and cleared after every handled message.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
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
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.xlistivew.MsgListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 免费会诊聊天界面
 */
public class NewConsultationChatActivity extends Activity implements
		View.OnClickListener {
	private Button back_btn, bt_sub;
	private MsgListView listView;
	private ClientController controller;

	/**
	 * The same list instance is given to the adapter, so the handler refills it in place and then
	 * notifies the adapter.
	 */
	private List<MsgItem> msgList = new ArrayList<MsgItem>();
	private MessageAdapter adapter;
	private String userId;
	/**
	 * Stays an empty Session unless getSession finds a match; it must be set before setAdapter,
	 * because the adapter receives it at construction.
	 */
	private Session session = new Session();
	private SessionDB sessionDB;
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	/**
	 * The page requested is start / ROW_COUNT + 1, e.g. start 0 gives page 1 and start 10 gives
	 * page 2, with ROW_COUNT rows per page.
	 */
	private int start = 0, end = ROW_COUNT - 1;
	private boolean isRequesting = true;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;
	private String fc_id, fc_user_id;
	private LinearLayout show_bt;
	private ProgressDialog dialog;
	private static final int ORDER_SUCCESS = 2;
	private Canclestener canclestener;

	public interface Canclestener {
		void changeToReply();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_consu_chat);
		// Order matters: getSession must run before setAdapter, and initViews before setListener
		// and getData, which use the views.
		sessionDB = new SessionDB(NewConsultationChatActivity.this);
		initData();
		getSession();
		initViews();
		setAdapter();
		setListener();
		getData();
	}

	private void initData() {
		controller = ClientController
				.getController(getApplicationContext());
		// Falls back to an empty string when no user id is stored.
		userId = getSharedPreferences("config", Activity.MODE_PRIVATE)
				.getString("userid", "");

		// The intent must carry extras, or the getString calls below throw a NullPointerException.
		Bundle b = getIntent().getExtras();
		fc_id = b.getString("fc_id");
		fc_user_id = b.getString("fc_userId");
		System.out.println("fc_id------>" + fc_id);
		System.out.println("fc_user_id------>" + fc_user_id);
	}

	private void initViews() {

		back_btn = (Button) findViewById(R.id.back_btn);

		bt_sub = (Button) findViewById(R.id.bt_sub);

		listView = (MsgListView) findViewById(R.id.msg_listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		// Pull-to-load is off and the footer is not clickable, so it only shows loading status
		// text.
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		listView.setPullLoadEnable(false);

		show_bt = (LinearLayout) findViewById(R.id.show_bt);
	}

	private void setAdapter() {
		adapter = new MessageAdapter(NewConsultationChatActivity.this, session,
				msgList);
		listView.setAdapter(adapter);
	}

	/**
	 * If several sessions have sid "0", the last one in the list wins; if none does, the empty
	 * default is kept.
	 */
	private void getSession() {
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
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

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

	/**
	 * Without a connection nothing is requested and the footer keeps its initial state.
	 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(NewConsultationChatActivity.this)) {
			isRequesting = true;
			// If no reply is handled within 30 seconds, the timeout posts 1001.
			myHandler.postDelayed(timeout, 30000);

			new Thread() {
				@Override
				public void run() {
					super.run();
					// Defaults to 1004 with the connection error text, which is what gets sent
					// when the service returns null.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);

					try {
						Thread.sleep(1000);

						System.out.println("num---->"
								+ String.valueOf(start / ROW_COUNT + 1));
						System.out.println("ROW_COUNT---->"
								+ String.valueOf(ROW_COUNT));

						String result = HttpPatientService.getFreeConsultById(
								fc_user_id, fc_id, String.valueOf(ROW_COUNT),
								String.valueOf(start / ROW_COUNT + 1));

						if (result != null) {
							List<MsgItem> items = new ArrayList<MsgItem>();
							JSONObject obj = new JSONObject(result);
							// Only code 2 yields a message; any other code sends 1003 with an
							// empty list, which the handler shows as no data.
							if (obj.getInt("code") == 2) {
								totalCount = obj.getJSONObject("result")
										.getInt("total");
								String time = obj
										.getJSONObject("result")
										.getJSONObject("getFreeConsultById")
										.getString("ask_itime");
								String content = obj
										.getJSONObject("result")
										.getJSONObject("getFreeConsultById")
										.getString("ask_content");
								String name = obj
										.getJSONObject("result")
										.getJSONObject("getFreeConsultById")
										.getString("ask_userName");
								String img = obj
										.getJSONObject("result")
										.getJSONObject("getFreeConsultById")
										.getString("ask_userImgUrl");
								String send=obj.getJSONObject("result")
										.getJSONObject("getFreeConsultById").getString("ask_userid");

								// The question is shown as a single message whose id is generated
								// locally rather than taken from the response.
								MsgItem item = new MsgItem();
								item.setUid(userId);
								item.setSid(session.getSid());
								item.setTime(TimeUtils
										.toMilliseconds(time));
								item.setSender(send);
								item.setName(name);
								item.setImg(img);
								item.setMid(ChatUtils.getMessageId());
								item.setState(2);
								item.setType(1);
								item.setMsg(content);

								items.add(0, item);

							}
							msg.obj = items;
							msg.what = 1003;
						} 
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					myHandler.sendMessage(msg);

				}
			}.start();
		}
	}

	private void showToast(String text) {
		Toast.makeText(NewConsultationChatActivity.this, text,
				Toast.LENGTH_LONG).show();
	}

	private void showToast2(String text) {
		Toast.makeText(NewConsultationChatActivity.this, text,
				Toast.LENGTH_LONG).show();
		finish();
	}

	private boolean isResume = false;
	private final Handler myHandler = new Handler() {
		// Every message, the timeout's 1001 included, passes through this cleanup before the
		// switch.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case ORDER_SUCCESS:
				// A result of "1" counts as success; showToast2 then also closes the activity.
				if (msg.obj.toString().equals("1")) {
					showToast2(getString(R.string.order_success_tip));
				} else {
					showToast(getString(R.string.order_faiues_tip));
				}

				break;
			// 1000 is sent when the order finds no connection, 1001 by the timeout and 1002 on an
			// exception; all three reset the footer to the refresh text.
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
			case 1002:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			case 1003:
				msgList.clear();
				msgList.addAll((List<MsgItem>) msg.obj);
				adapter.notifyDataSetChanged();
				if (msgList.size() == 0) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(getString(R.string.nodata));
				} else {
					show_bt.setVisibility(View.VISIBLE);
					// With start at 0, the footer is removed only when total is 0 or less; with
					// total 1 it stays but with empty text.
					if (totalCount <= start) {
						listView.removeFooterView(loadMoreView);
					} else {
						foot_progress.setVisibility(View.GONE);
						foot_more.setText("");
					}
				}

				// The selection is derived from the adapter count before and after setMessageList.
				int envPos = adapter.getCount();
				adapter.setMessageList(msgList);
				listView.setSelection(adapter.getCount() - envPos - 1);

				break;
			case 1004:
				showToast(String.valueOf(msg.obj));
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			default:
				break;
			}
			isRequesting = false;
		};
	};

	/**
	 * With no connection, 1000 is posted at once and no dialog is shown.
	 */
	public void getOrder(String fc_id) {
		if (NetworkUtils.isNetworkConnected(NewConsultationChatActivity.this)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			getDefaultProgressDialog(getResources().getString(
					R.string.order_tip));

			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpPatientService.addAnswer(userId,
								fc_id);
						System.out.println("result---------->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								String res = obj.getJSONObject("result")
										.getString("addAnswer");
								msg.obj = res;
								msg.what = ORDER_SUCCESS;
							} else {
								// what stays 1004, so the server's desc text is shown as a toast.
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// The handler clears isRequesting after any message, so if the 1001 timeout is
					// handled first, this late result is dropped. If a 1003 from getData is
					// handled first, the order result is dropped as well.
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
		dialog = new ProgressDialog(NewConsultationChatActivity.this);
		dialog.setMessage(msg);
		// Back presses and outside touches cannot dismiss it; only the handler's dismiss closes it
		// in the shown code.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Only runs if the dialog is cancelled, which stops the timeout from firing
				// afterwards.
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	// 30秒之后超时
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// The handler treats 1001 like a failed request: it dismisses the dialog and resets
			// the footer.
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

}
