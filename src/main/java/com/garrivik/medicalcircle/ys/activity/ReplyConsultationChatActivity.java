/*
 * Builds the reply screen of one free consultation. onCreate's order matters: initData reads the
 * extras and derives consultSid and state, initViews sizes the UI from state, and loadLocal shows
 * the stored replies. The receiver is then registered and getData fetches the question. myHandler
 * carries two kinds of result to the main thread: the question, which is kept only in memory and
 * put at the head of msgList, and send outcomes, which update the stored message state. msgList is
 * shared by loadLocal, sendText and the receiver, all of which run on the main thread.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.MessageAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.ConsultDB;
import com.garrivik.db.MessageDB;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.HttpUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.StringUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.xlistivew.MsgListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The conversation of a free consultation this doctor answers (extras "fc_id", "fc_userId" the
 * asker, "state"): the question (getFreeConsultById), then the replies. The doctor's replies and
 * the asker's messages that come in while the screen is open (the consultation broadcast of
 * ChatUtils) are kept in MessageDB under the sid "fc" + fc_id, apart from the plain chat with the
 * same person. A reply is a consultation message (tType 4, extra2 = fc_id) sent through
 * MessageService.sendMessage. A closed question (state 2 and above) takes no more replies; a rated
 * one (3, 4, 5) shows the patient's review.
 */
public class ReplyConsultationChatActivity extends BaseNotifActivity implements View.OnClickListener {

	private static final String ACTION_CONSULTATION = "com.garrivik.medicalcircle.ys.chat.consultation";
	private static final int MSG_SEND_RESULT = 1;
	/**
	 * Used both as the session type given to MessageAdapter and as the tType of every sent reply.
	 */
	private static final int CONSULT_TYPE = 4;

	private ClientController controller;
	private MessageDB messageDB;
	private ConsultDB consultDB;

	private Button back_btn, bt_sub, send_button;
	private EditText et_content;
	private View reply_layout;
	private MsgListView listView;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;

	private List<MsgItem> msgList = new ArrayList<MsgItem>();
	private MessageAdapter adapter;
	private Session session = new Session();

	private String userId, userName, headImg;
	private String fc_id, fc_user_id, consultSid;
	private String askerName = "", askerImg = "";
	/**
	 * Stays -1 when the "state" extra is missing or not a number; the reply box then shows and the
	 * review button is hidden.
	 */
	private int state = -1;
	/** The question as the first message, once loaded. */
	private MsgItem question;

	/**
	 * True while the question request is in flight. myHandler clears it on any result or timeout,
	 * and the worker thread checks it so that a response arriving after a timeout is dropped.
	 */
	private boolean isRequesting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply_consultation_chat);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		messageDB = new MessageDB(this);
		consultDB = new ConsultDB(this);
		// initData must come first, since it sets state, consultSid and the session that initViews
		// and loadLocal rely on.
		initData();
		initViews();
		loadLocal();
		registerReceiver(receiver, new IntentFilter(ACTION_CONSULTATION));
		getData();
	}

	private void initData() {
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		userId = sp.getString("userid", "");
		userName = sp.getString("nickname", "");
		headImg = sp.getString("headimg", "");
		Bundle b = getIntent().getExtras();
		fc_id = b.getString("fc_id");
		fc_user_id = b.getString("fc_userId");
		try {
			state = Integer.parseInt(b.getString("state"));
		} catch (Exception e) {
			state = -1;
		}
		// The "fc" prefix keeps this consultation's messages under their own sid in MessageDB.
		consultSid = "fc" + fc_id;
		session.setUid(userId);
		session.setSid(consultSid);
		session.setType(CONSULT_TYPE);
		// Opening the consultation counts all its messages as read.
		consultDB.clearUnread(userId, 0, fc_id);
	}

	private void initViews() {
		back_btn = (Button) findViewById(R.id.back_btn);
		bt_sub = (Button) findViewById(R.id.bt_sub);
		send_button = (Button) findViewById(R.id.send_button);
		et_content = (EditText) findViewById(R.id.et_content);
		reply_layout = findViewById(R.id.reply_layout);
		listView = (MsgListView) findViewById(R.id.msg_listView);
		// The footer is not used for paging, since pull loading is off. It shows the question's
		// loading state and acts as a retry button when the load fails.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		listView.setPullLoadEnable(false);
		adapter = new MessageAdapter(this, session, msgList);
		listView.setAdapter(adapter);

		// For example, state 3 shows the review button and hides the reply box, state 2 hides
		// both, and state 1 or -1 shows only the reply box.
		bt_sub.setVisibility(state == 3 || state == 4 || state == 5 ? View.VISIBLE : View.GONE);
		reply_layout.setVisibility(state >= 2 ? View.GONE : View.VISIBLE);
		back_btn.setOnClickListener(this);
		bt_sub.setOnClickListener(this);
		send_button.setOnClickListener(this);
		foot_more.setOnClickListener(this);
	}

	/** The replies kept on this device, oldest first, after the question. */
	private void loadLocal() {
		// Rebuilding from scratch lets this run again once the question arrives, placing it first
		// without duplicating the stored replies.
		msgList.clear();
		if (question != null) {
			msgList.add(question);
		}
		int total = messageDB.getTotal(userId, consultSid);
		if (total > 0) {
			msgList.addAll(messageDB.get(userId, consultSid, 1, total));
		}
		adapter.setMessageList(msgList);
		// Scrolls to the last row so the newest message is in view.
		listView.setSelection(adapter.getCount() - 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.bt_sub:
			controller.goWatchCommentsActivity(this, fc_id);
			break;
		case R.id.send_button:
			sendText();
			break;
		case R.id.listview_foot_more:
			// A footer tap retries only when no request is running and the question has not loaded
			// yet.
			if (!isRequesting && question == null) {
				getData();
			}
			break;
		default:
			break;
		}
	}

	private void sendText() {
		String text = et_content.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			showToast(getString(R.string.content_null));
			return;
		}
		MsgItem item = new MsgItem();
		item.setUid(userId);
		item.setSid(consultSid);
		item.setType(1);
		item.setTime(System.currentTimeMillis());
		item.setIncome(false);
		item.setMid(ChatUtils.getMessageId());
		item.setState(1);
		item.setSender(userId);
		item.setName(userName);
		item.setImg(headImg);
		item.setMsg(text);
		// The reply is stored and shown at once with state 1 (sending), before any network call.
		// sendReply later moves it to 2 or 3 in both memory and the database.
		messageDB.insert(item);
		msgList.add(item);
		adapter.setMessageList(msgList);
		listView.setSelection(adapter.getCount() - 1);
		et_content.setText("");
		sendReply(item);
	}

	/**
	 * Sends a reply to the asker as a consultation message. The outcome (2 sent, 3 failed) is
	 * stored on the message and shown.
	 */
	private void sendReply(final MsgItem item) {
		if (!NetworkUtils.isNetworkConnected(this)) {
			// Without a network, the reply fails straight away through the same handler path a
			// failed send takes.
			myHandler.obtainMessage(MSG_SEND_RESULT, 3, 0, item).sendToTarget();
			return;
		}
		new Thread() {
			public void run() {
				super.run();
				// Starts as failed, so an exception, a null response or any code other than 2
				// marks the reply as failed.
				int result = 3;
				try {
					JSONObject json = new JSONObject();
					json.put("id", item.getMid());
					json.put("type", item.getType());
					json.put("ttime", TimeUtils.fromMilliseconds(System.currentTimeMillis()));
					json.put("to_id", fc_user_id);
					// askerImg and askerName stay empty until the question has loaded, so a reply
					// sent earlier carries empty asker details.
					json.put("to_img", StringUtils.notAllowNull(askerImg));
					json.put("to_name", askerName);
					json.put("from_id", userId);
					json.put("from_img", StringUtils.notAllowNull(headImg));
					json.put("from_name", userName);
					json.put("from_type", 0);
					json.put("tType", CONSULT_TYPE);
					json.put("content", item.getMsg());
					json.put("extra", "");
					json.put("extra2", fc_id);
					json.put("appendixs", new JSONArray());
					String url = "http://api.healthapp.example:8080" + HttpMessageService.MESSAGE_SERVICE_METHOD
							+ "sendMessage&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8");
					String res = HttpUtils.getData(url, "UTF-8");
					if (res != null && new JSONObject(res).getInt("code") == 2) {
						result = 2;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				myHandler.obtainMessage(MSG_SEND_RESULT, result, 0, item).sendToTarget();
			}
		}.start();
	}

	/**
	 * MessageAdapter calls this for a reply that failed to send.
	 */
	public void showResendDialog(final MsgItem item) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.ct_consult_resend_tip);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A resend keeps the same mid, resets the state to sending in memory and in the
				// database, and then runs the normal send path.
				item.setState(1);
				messageDB.updateState(userId, consultSid, item.getMid(), 1);
				adapter.notifyDataSetChanged();
				sendReply(item);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/** Loads the question. */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			foot_more.setText(R.string.loading);
			foot_progress.setVisibility(View.VISIBLE);
			// After 30 s, timeout posts MSG_TIME_OUT. myHandler removes it as soon as any question
			// result arrives.
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = NetworkUtils.request(getApplicationContext(), new NetworkUtils.Request() {
						@Override
						public String send() throws Exception {
							return HttpPatientService.getFreeConsultById(fc_user_id, fc_id, "10", "1");
						}

						@Override
						public void onSuccess(JSONObject obj, Message msg) throws Exception {
							JSONObject ask = obj.getJSONObject("result").getJSONObject("getFreeConsultById");
							MsgItem item = new MsgItem();
							item.setUid(userId);
							item.setSid(consultSid);
							// The question is built as an incoming, already-sent message with a
							// fresh mid. It is never inserted into MessageDB, so each opening
							// fetches it from the server again.
							item.setTime(TimeUtils.toMilliseconds(ask.getString("ask_itime")));
							item.setSender(ask.getString("ask_userid"));
							item.setName(ask.getString("ask_userName"));
							item.setImg(ask.optString("ask_userImgUrl"));
							item.setMid(ChatUtils.getMessageId());
							item.setIncome(true);
							item.setState(2);
							item.setType(1);
							item.setMsg(ask.getString("ask_content"));
							msg.obj = item;
							msg.what = Globals.MSG_SUCCESS;
						}
					});
					// When the timeout has already been handled, isRequesting is false and this
					// late result is thrown away.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// No network: the default branch of myHandler marks the footer for retry and shows the
			// failure text.
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// The posted timeout Runnable also passes through dispatchMessage. super has already
			// run it, and it carries a callback, so it is skipped here.
			if (msg.getCallback() != null) {
				return;
			}
			// Send outcomes are handled apart from the question load: they leave the timeout and
			// isRequesting untouched.
			if (msg.what == MSG_SEND_RESULT) {
				MsgItem item = (MsgItem) msg.obj;
				item.setState(msg.arg1);
				messageDB.updateState(userId, consultSid, item.getMid(), msg.arg1);
				if (msg.arg1 == 2) {
					// A successful reply's text is passed to ChatUtils.updateConsult for this
					// consultation; a failure shows a toast instead.
					ChatUtils.updateConsult(getApplicationContext(), userId, fc_id, 0, item.getMsg());
				} else {
					showToast(getString(R.string.ct_consult_send_failure));
				}
				adapter.notifyDataSetChanged();
				return;
			}
			// Every other message ends the question load, so the pending timeout is cancelled.
			removeCallbacks(timeout);
			switch (msg.what) {
			case Globals.MSG_SUCCESS:
				question = (MsgItem) msg.obj;
				askerName = question.getName();
				askerImg = question.getImg();
				((TextView) findViewById(R.id.title)).setText(askerName);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				// Runs loadLocal again to put the question ahead of the stored replies.
				loadLocal();
				break;
			default:
				loadFailed();
				// isRequesting is still true at this point, because it is cleared only after the
				// switch.
				String text = NetworkUtils.getFailureText(getApplicationContext(), msg, isRequesting);
				if (text != null) {
					showToast(text);
				}
				break;
			}
			isRequesting = false;
		}
	};

	private void loadFailed() {
		foot_progress.setVisibility(View.GONE);
		foot_more.setText(R.string.rerefresh);
	}

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(Globals.MSG_TIME_OUT);
		}
	};

	/**
	 * A message of this consultation from the asker: kept and shown, and counted as read.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast is shared by all consultations, so messages for another fc_id are
			// ignored.
			if (!TextUtils.equals(fc_id, intent.getStringExtra("fc_id"))) {
				return;
			}
			MsgItem item = (MsgItem) intent.getSerializableExtra("item");
			if (item == null) {
				return;
			}
			// The item is re-keyed to this user and consultSid, so it is stored with the
			// consultation and not with the plain chat.
			item.setUid(userId);
			item.setSid(consultSid);
			// A message whose mid is already stored is not added again, so a repeated broadcast
			// does not duplicate rows.
			if (!messageDB.isExist(userId, item.getMid())) {
				messageDB.insert(item);
				msgList.add(item);
				adapter.setMessageList(msgList);
				listView.setSelection(adapter.getCount() - 1);
			}
			// Unread is cleared even for a duplicate, because the screen is open and the message
			// has been seen.
			consultDB.clearUnread(userId, 0, fc_id);
		}
	};

	@Override
	protected void onDestroy() {
		// Undoes the registerReceiver call in onCreate, before the activity is torn down.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
}
