/*
 * Shows one conversation and keeps its list, the MessageAdapter and the stored session in step.
 * History is read from MessageDB in pages of PAGE_SIZE. When the stored messages run out, a
 * background thread fetches older ones from the server and stores them, and myHandler rebuilds the
 * list on the UI thread. Each outgoing message is stored with state 1 before it is sent, so later
 * state changes can find it by mid. Attachments are uploaded first on a background thread, which
 * marks the message failed (state 3) when the upload gives no URL. onCreate must read the session
 * and build the adapter before the first load, and onResume, onPause and a new message of this
 * chat all reset the unread count.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.MessageAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.fragment.FaceFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.HttpUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.Recorder;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.xlistivew.MsgListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天界面: the conversation of extra "session" (Serializable Session). History comes from
 * MessageDB, and from the server (getChatMessage, or getGroupMessage for groups) when older
 * messages are asked for. Sends text with faces, voice, images, camera photos and files (uploaded
 * first), drug advice (RecommendationsActivity); opens the chat details and the timed reminders.
 * The session is marked read while it is shown.
 */
public class ChatActivity extends BaseNotifActivity implements View.OnClickListener {

	/**
	 * Size of one local page and the count asked of the server; a server reply shorter than this
	 * marks the end of history.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Sent by the upload thread only to redraw; myHandler handles it before the loading branch, so
	 * it leaves the header's loading state alone.
	 */
	private static final int MSG_REFRESH = 1;
	/**
	 * Broadcast action that makes the screen reread the stored states of pending messages
	 * (refreshStates).
	 */
	private static final String ACTION_SEND_FAILURE = "com.garrivik.medicalcircle.ys.chat.sendfailure";

	private Button back_button, detail_button, voice_button, record_button, face_button,
			more_button, send_button, image_button, camera_button, file_button, drugs_button,
			reminder_button;
	private TextView title_textView;
	private EditText msg_edit;
	private LinearLayout more_layout;
	private MsgListView listView;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private FaceFragment fragment_face;

	private ClientController controller;
	private Session session;
	private String userId, userName, headImg;
	private MessageDB messageDB;
	private SessionDB sessionDB;
	/**
	 * The same list object the adapter shows; loadingLocationData clears and refills it in place,
	 * so replacing it would leave the adapter showing a stale list.
	 */
	private List<MsgItem> list = new ArrayList<MsgItem>();
	private MessageAdapter adapter;

	/** pages of PAGE_SIZE read from MessageDB */
	private int pagerNum = 1;
	/**
	 * Number of stored messages of this session, compared with pagerNum * PAGE_SIZE to decide
	 * whether older messages are still local.
	 */
	private int totalCount = 0;
	/**
	 * True while a server request is running; header taps are ignored, and a thread result
	 * arriving after myHandler has cleared it (e.g. after the timeout) is dropped.
	 */
	private boolean isRequesting = false;
	/**
	 * Set once a server reply has fewer than PAGE_SIZE messages and never cleared, so the header
	 * stops loading for the rest of the screen's life.
	 */
	private boolean isLoadingFinish = false;
	/**
	 * Lets showToast stay silent while the screen is not in front.
	 */
	private boolean isResume = false;

	private Recorder recorder;
	private File cameraFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		// The "session" extra is required; everything below reads it.
		session = (Session) getIntent().getExtras().getSerializable("session");
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		userName = getSharedPreferences("config", MODE_PRIVATE).getString("nickname", "");
		headImg = getSharedPreferences("config", MODE_PRIVATE).getString("headimg", "");
		// A session that came without an owner is given the current user's id before it is shown
		// or saved.
		if (TextUtils.isEmpty(session.getUid())) {
			session.setUid(userId);
		}
		messageDB = new MessageDB(this);
		sessionDB = new SessionDB(this);
		recorder = new Recorder(this);
		initViews();
		setListener();
		// Built after initViews, because listView must exist, and before loadingFirstPage, which
		// notifies it.
		adapter = new MessageAdapter(this, session, list);
		listView.setAdapter(adapter);
		// Registered before the first load, so failure broadcasts for pending messages shown at
		// once are not missed.
		registerLocalReceiver(sendFailureReceiver, new IntentFilter(ACTION_SEND_FAILURE));
		loadingFirstPage();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		detail_button = (Button) findViewById(R.id.detail_button);
		title_textView = (TextView) findViewById(R.id.title_textView);
		title_textView.setText(session.getName());
		listView = (MsgListView) findViewById(R.id.msg_listView);
		// Pulling is turned off; older messages are loaded by tapping the header view added below
		// instead.
		listView.setPullLoadEnable(false);
		// the header loads older messages
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		foot_more.setText(R.string.load_earlier);
		foot_progress.setVisibility(View.GONE);
		listView.addHeaderView(loadMoreView);

		voice_button = (Button) findViewById(R.id.voice_button);
		record_button = (Button) findViewById(R.id.record_button);
		msg_edit = (EditText) findViewById(R.id.msg_edit);
		face_button = (Button) findViewById(R.id.face_button);
		more_button = (Button) findViewById(R.id.more_button);
		send_button = (Button) findViewById(R.id.send_button);
		more_layout = (LinearLayout) findViewById(R.id.more_layout);
		image_button = (Button) findViewById(R.id.image_button);
		camera_button = (Button) findViewById(R.id.camera_button);
		file_button = (Button) findViewById(R.id.file_button);
		drugs_button = (Button) findViewById(R.id.drugs_button);
		reminder_button = (Button) findViewById(R.id.reminder_button);

		fragment_face = (FaceFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_face);
		// The face panel starts hidden and writes its faces into msg_edit.
		fragment_face.getView().setVisibility(View.GONE);
		fragment_face.setMsgEt(msg_edit);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		detail_button.setOnClickListener(this);
		voice_button.setOnClickListener(this);
		face_button.setOnClickListener(this);
		more_button.setOnClickListener(this);
		send_button.setOnClickListener(this);
		image_button.setOnClickListener(this);
		camera_button.setOnClickListener(this);
		file_button.setOnClickListener(this);
		drugs_button.setOnClickListener(this);
		reminder_button.setOnClickListener(this);
		loadMoreView.setOnClickListener(this);
		// Pressing starts a recording, lifting stops it and sends it, and a cancelled gesture
		// stops it and deletes the file; returning true keeps the UP and CANCEL events coming to
		// this button.
		record_button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					record_button.setText(R.string.release_to_send);
					recorder.startRecord();
					break;
				case MotionEvent.ACTION_UP:
					record_button.setText(R.string.press_to_record);
					recorder.stopRecord();
					sendVoice();
					break;
				case MotionEvent.ACTION_CANCEL:
					record_button.setText(R.string.press_to_record);
					recorder.stopRecord();
					if (recorder.getFile() != null) {
						recorder.getFile().delete();
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The header has no case in the switch, so it is matched by identity first; taps are
		// ignored while a request runs or after history has ended.
		if (v == loadMoreView) {
			if (!isRequesting && !isLoadingFinish) {
				loadingNextPage();
			}
			return;
		}
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.detail_button:
			controller.goChatDetailActivity(this, session);
			break;
		case R.id.voice_button:
			// switches between typing and holding to record
			if (record_button.getVisibility() == View.VISIBLE) {
				record_button.setVisibility(View.GONE);
				msg_edit.setVisibility(View.VISIBLE);
				voice_button.setText(R.string.voice);
			} else {
				record_button.setVisibility(View.VISIBLE);
				msg_edit.setVisibility(View.GONE);
				fragment_face.getView().setVisibility(View.GONE);
				voice_button.setText(R.string.keyboard);
			}
			break;
		case R.id.face_button:
			more_layout.setVisibility(View.GONE);
			// Showing faces also switches back from recording to the text box, because faces are
			// inserted into msg_edit.
			if (fragment_face.getView().getVisibility() == View.VISIBLE) {
				fragment_face.getView().setVisibility(View.GONE);
			} else {
				record_button.setVisibility(View.GONE);
				msg_edit.setVisibility(View.VISIBLE);
				voice_button.setText(R.string.voice);
				fragment_face.getView().setVisibility(View.VISIBLE);
			}
			break;
		case R.id.more_button:
			fragment_face.getView().setVisibility(View.GONE);
			more_layout.setVisibility(more_layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.send_button:
			sendText();
			break;
		case R.id.image_button:
			controller.goImageSelect(this);
			break;
		case R.id.camera_button:
			File dir = new File(Globals.IMAGE_SAVEPATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
			controller.goCamera(this, Uri.fromFile(cameraFile));
			break;
		case R.id.file_button:
			controller.goFileSelect(this);
			break;
		case R.id.drugs_button:
			controller.goRecommendationsActivity(this, session);
			break;
		case R.id.reminder_button:
			controller.goTimedReminderActivity(this, session);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back first closes the face panel or the more panel
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (fragment_face.getView().getVisibility() == View.VISIBLE) {
				fragment_face.getView().setVisibility(View.GONE);
				return true;
			}
			if (more_layout.getVisibility() == View.VISIBLE) {
				more_layout.setVisibility(View.GONE);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		isResume = true;
		super.onResume();
		// Picks up messages stored while another screen was in front, then clears the unread count
		// they caused.
		addNewMessages();
		markRead();
	}

	@Override
	protected void onPause() {
		isResume = false;
		markRead();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(sendFailureReceiver);
		super.onDestroy();
	}

	/**
	 * Sets the stored session's unread count to 0.
	 */
	private void markRead() {
		// Writes to the database only when the stored count is not already 0; the in-memory
		// session is zeroed too, so a later save in addToChat does not bring the old count back.
		Session stored = sessionDB.get(userId, session.getSid(), session.getType());
		if (stored != null && stored.getUnread() != 0) {
			stored.setUnread(0);
			sessionDB.save(stored);
		}
		session.setUnread(0);
	}

	private boolean isGroup() {
		// Session types 1 and 3 fetch history with getGroupMessage; the rest use getChatMessage.
		return session.getType() == 1 || session.getType() == 3;
	}

	/* ---------- history ---------- */

	private void loadingLocationData() {
		// Rebuilds the list from the store for the first pagerNum pages instead of appending, and
		// refreshes totalCount at the same time.
		list.clear();
		list.addAll(messageDB.get(userId, session.getSid(), pagerNum, PAGE_SIZE));
		totalCount = messageDB.getTotal(userId, session.getSid());
	}

	private void loadingFirstPage() {
		pagerNum = 1;
		loadingLocationData();
		adapter.notifyDataSetChanged();
		// The header takes position 0, so getCount() selects the newest message at the bottom.
		listView.setSelection(adapter.getCount());
		// fewer than a page stored: ask the server for older messages
		if (list.size() < PAGE_SIZE) {
			loadingNetworkData();
		}
	}

	private void loadingNextPage() {
		// Example: 35 stored and 2 pages shown gives 35 <= 40, so the server is asked; with 45
		// stored, page 3 comes from the store.
		if (totalCount <= pagerNum * PAGE_SIZE) {
			loadingNetworkData();
		} else {
			int before = list.size();
			pagerNum++;
			loadingLocationData();
			adapter.notifyDataSetChanged();
			// Example: 20 shown and 40 after the reload selects position 20, so the view stays
			// near the message that was on top before.
			listView.setSelection(list.size() - before);
		}
	}

	private void loadingNetworkData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			foot_more.setText(R.string.loading);
			foot_progress.setVisibility(View.VISIBLE);
			// After 20 s the timeout runnable ends the request through myHandler; any result
			// removes it again.
			myHandler.postDelayed(timeout, 20000L);
			// Copied for the thread, because onActivityResult can replace session while the
			// request runs.
			final String sid = session.getSid();
			final boolean group = isGroup();
			new Thread() {
				@Override
				public void run() {
					super.run();
					// its own MessageDB: each call of one closes the database, which would break a
					// query of the screen's instance running at the same time
					final MessageDB messageDB = new MessageDB(getApplicationContext());
					Message msg = NetworkUtils.request(getApplicationContext(), new NetworkUtils.Request() {
						@Override
						public String send() throws Exception {
							// The request is anchored at the time of the oldest stored message, so
							// each stored reply moves the next request further back.
							String time = TimeUtils.fromMilliseconds(messageDB.getOldestMessageTime(userId, sid));
							return group
									? HttpMessageService.getGroupMessage(sid, time, String.valueOf(PAGE_SIZE))
									: HttpMessageService.getChatMessage(userId, sid, time, String.valueOf(PAGE_SIZE));
						}

						@Override
						public void onSuccess(JSONObject obj, Message msg) throws Exception {
							JSONArray resArray = obj.getJSONArray("result");
							for (int i = 0; i < resArray.length(); i++) {
								MsgItem item = toMsgItem(resArray.getJSONObject(i), sid);
								// Messages already stored under the same mid are skipped, so
								// overlapping replies add no duplicates.
								if (!messageDB.isExist(userId, item.getMid())) {
									messageDB.insert(item);
								}
							}
							if (resArray.length() < PAGE_SIZE) {
								isLoadingFinish = true;
							}
							msg.arg1 = resArray.length();
							msg.what = Globals.MSG_SUCCESS;
						}
					});
					// A result is posted only while the request is still open; after the timeout
					// it is discarded.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// Goes through the same handler, so the header is reset and the failure text is shown.
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	/**
	 * A message of the server's history, in the form ChatUtils.processMessage reads.
	 */
	private MsgItem toMsgItem(JSONObject jo, String sid) throws Exception {
		String id = JsonUtils.getJSONString(jo, "id");
		// A message without a server id gets a new local id, which never matches a stored mid, so
		// it is always inserted.
		if (TextUtils.isEmpty(id)) {
			id = ChatUtils.getMessageId();
		}
		String from_id = jo.getString("from_id");
		MsgItem item = new MsgItem();
		item.setUid(userId);
		item.setSid(sid);
		item.setMid(id);
		item.setType(jo.getInt("type"));
		item.setMsg(jo.getString("content"));
		item.setTime(TimeUtils.toMilliseconds(jo.getString("ttime")));
		item.setSender(from_id);
		item.setName(JsonUtils.getJSONString(jo, "from_name"));
		item.setImg(JsonUtils.getJSONString(jo, "from_img"));
		// The message counts as received when the sender is not the current user; received ones
		// get state 5, own ones state 2.
		item.setIncome(!userId.equals(from_id));
		item.setState(item.isIncome() ? 5 : 2);
		item.setExtra(JsonUtils.getJSONString(jo, "extra"));
		JSONArray appendixs = JsonUtils.getJsonArray(jo, "appendixs");
		if (appendixs != null && appendixs.length() > 0) {
			// Only the first attachment of the list is kept.
			JSONObject file = appendixs.getJSONObject(0);
			item.setFileUrl(file.getString("url"));
			item.setFileName(file.getString("file_name"));
			item.setFileSize(file.getLong("file_size"));
		}
		return item;
	}

	/* ---------- sending ---------- */

	private MsgItem newItem(int type) {
		MsgItem item = new MsgItem();
		item.setUid(userId);
		item.setSid(session.getSid());
		item.setType(type);
		// Adds the client context's error time to the local clock when the message is stamped.
		item.setTime(System.currentTimeMillis() + controller.getClientContext().getErrorTime());
		item.setIncome(false);
		item.setMid(ChatUtils.getMessageId());
		// State 1 marks a message as pending; refreshStates and the resend dialog both rely on it.
		item.setState(1);
		item.setSender(userId);
		item.setName(userName);
		item.setImg(headImg);
		return item;
	}

	/**
	 * Stores the message, makes it the session's last one and shows it.
	 */
	private void addToChat(MsgItem item) {
		// Stored before it is sent, so the send code and setFailed can update its state by mid;
		// the session also takes the message as its latest text and time.
		messageDB.insert(item);
		session.setMsg(item.getMsg());
		session.setTime(item.getTime());
		session.setUnread(0);
		sessionDB.save(session);
		adapter.upDateMsg(item);
		listView.setSelection(adapter.getCount());
	}

	private void sendText() {
		String text = msg_edit.getText().toString();
		// Text made only of whitespace is ignored, but the text is sent untrimmed.
		if (TextUtils.isEmpty(text.trim())) {
			return;
		}
		MsgItem item = newItem(1);
		item.setMsg(text);
		addToChat(item);
		msg_edit.setText("");
		HttpMessageService.sendMessage(getApplicationContext(), session, item);
	}

	private void sendVoice() {
		File file = recorder.getFile();
		// Recordings shorter than 1000 ms or with an empty or missing file are deleted and not
		// sent.
		if (recorder.getRecorderTime() < 1000 || file == null || !file.exists() || file.length() == 0) {
			if (file != null) {
				file.delete();
			}
			toast(getString(R.string.record_too_short));
			return;
		}
		// For voice the size field carries the duration in milliseconds, not the file length.
		sendFile(2, file.getAbsolutePath(), recorder.getRecorderTime());
	}

	/**
	 * Voice (2), image (3) or file (4): shown at once, then uploaded and sent. For voice the size
	 * is the length in milliseconds.
	 */
	private void sendFile(int type, String path, long size) {
		MsgItem item = newItem(type);
		item.setFilePath(path);
		item.setFileName(FileUtils.getFileName(path));
		item.setFileSize(size);
		if (type == 2) {
			item.setMsg(getString(R.string.chat_voice));
		} else if (type == 3) {
			item.setMsg(getString(R.string._image_));
		} else {
			item.setMsg(getString(R.string.chat_file));
		}
		addToChat(item);
		uploadAndSend(item);
	}

	private void uploadAndSend(final MsgItem item) {
		// Offline, the message is marked failed (3) at once and keeps no URL, so a resend uploads
		// it again.
		if (!NetworkUtils.isNetworkConnected(this)) {
			setFailed(messageDB, item);
			adapter.notifyDataSetChanged();
			toast(getString(R.string.no_connection));
			return;
		}
		final Context context = getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				super.run();
				MessageDB messageDB = new MessageDB(context);
				try {
					// The upload reply must be JSON with a non-empty "url"; a null reply, a
					// missing url or any exception ends in setFailed.
					String ret = HttpUtils.doUploadFile(Globals.UPLOAD_URL, item.getFilePath());
					if (ret != null) {
						String url = new JSONObject(ret).getString("url");
						if (!TextUtils.isEmpty(url)) {
							// The URL is stored before sending, so a resend after a failed send
							// skips the upload (see showResendDialog).
							item.setFileUrl(url);
							messageDB.update(item);
							HttpMessageService.sendMessage(context, session, item);
							// The item is the same object as in the list, so a redraw is enough to
							// show its new state.
							myHandler.sendEmptyMessage(MSG_REFRESH);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				setFailed(messageDB, item);
				myHandler.sendEmptyMessage(MSG_REFRESH);
			}
		}.start();
	}

	/**
	 * Updates both the shown item and its stored row, so the two agree after a reload.
	 */
	private void setFailed(MessageDB messageDB, MsgItem item) {
		item.setState(3);
		messageDB.updateState(userId, item.getSid(), item.getMid(), 3);
	}

	private boolean isAttachment(MsgItem item) {
		return item.getType() == 2 || item.getType() == 3 || item.getType() == 4;
	}

	/**
	 * Asks whether to send a failed message again (the warning icon of MessageAdapter).
	 */
	public void showResendDialog(final MsgItem item) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.resend_tip);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The message goes back to pending; one with an attachment but no URL is uploaded
				// again, and any other is only sent again.
				item.setState(1);
				messageDB.updateState(userId, item.getSid(), item.getMid(), 1);
				adapter.notifyDataSetChanged();
				if (isAttachment(item) && TextUtils.isEmpty(item.getFileUrl())) {
					uploadAndSend(item);
				} else {
					HttpMessageService.sendMessage(getApplicationContext(), session, item);
				}
			}
		});
		builder.show();
	}

	/**
	 * Takes the stored state of the messages still being sent.
	 */
	private void refreshStates() {
		// Only outgoing messages still pending are checked; their state is copied from the store,
		// where a failed send has already been recorded.
		for (MsgItem item : list) {
			if (item.getState() == 1 && !item.isIncome()) {
				MsgItem stored = messageDB.get(userId, item.getSid(), item.getMid());
				if (stored != null) {
					item.setState(stored.getState());
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private BroadcastReceiver sendFailureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshStates();
		}
	};

	/**
	 * A new message of this chat is shown here and read at once; others get the usual notice.
	 */
	@Override
	protected void onNewMessage(Intent intent) {
		// A message of another conversation falls back to the base class's notice.
		if (!session.getSid().equals(intent.getStringExtra("sid"))) {
			super.onNewMessage(intent);
			return;
		}
		addNewMessages();
		markRead();
	}

	/**
	 * Appends the stored messages newer than the shown ones, e.g. received while another screen
	 * was in front.
	 */
	private void addNewMessages() {
		// Mids already shown are collected so that only new messages are appended; only the newest
		// 10 stored messages are looked at, so if more than 10 arrived, the older ones among them
		// are not added.
		Set<String> shown = new HashSet<String>();
		for (MsgItem item : list) {
			shown.add(item.getMid());
		}
		boolean added = false;
		for (MsgItem item : messageDB.get(userId, session.getSid(), 1, 10)) {
			if (!shown.contains(item.getMid())) {
				list.add(item);
				added = true;
			}
		}
		if (added) {
			adapter.notifyDataSetChanged();
			listView.setSelection(adapter.getCount());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, camera or details screen changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case ClientController.REQUEST_IMAGE:
		case ClientController.REQUEST_FILE:
			if (data != null && data.getData() != null) {
				// The content URI is turned into a file path; if there is no path or no file at
				// that path, the user is told and nothing is sent.
				String path = FileUtils.getPath(this, data.getData());
				if (TextUtils.isEmpty(path) || !new File(path).exists()) {
					toast(getString(R.string.get_file_path_failure));
				} else {
					int type = requestCode == ClientController.REQUEST_IMAGE ? 3 : 4;
					sendFile(type, path, new File(path).length());
				}
			}
			break;
		case ClientController.REQUEST_CAMERA:
			// The file exists only if the camera wrote the photo into the path given to it.
			if (cameraFile != null && cameraFile.exists()) {
				sendFile(3, cameraFile.getAbsolutePath(), cameraFile.length());
			}
			break;
		case ClientController.REQUEST_CHAT_DETAIL:
			if (data != null && data.getSerializableExtra("session") != null) {
				// The chat details screen can return a changed session, e.g. a new name, which
				// replaces the shown one and its title.
				session = (Session) data.getSerializableExtra("session");
				title_textView.setText(session.getName());
			}
			break;
		case ClientController.REQUEST_USEDRUGS:
			if (data != null) {
				// the saved prescription, opened by UseDrugsDetails from the message (type 9)
				MsgItem item = newItem(9);
				item.setMsg(getString(R.string.chat_drugs));
				// The prescription id is kept in extra, as 0 when the result has none.
				item.setExtra(String.valueOf(data.getIntExtra("pre_id", 0)));
				addToChat(item);
				HttpMessageService.sendMessage(getApplicationContext(), session, item);
			}
			break;
		default:
			break;
		}
	}

	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs on the UI thread and takes every loading result, plus MSG_REFRESH from the upload
	 * thread.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Posted runnables such as timeout have a callback and are already run by super; only
			// plain messages go on.
			if (msg.getCallback() != null) {
				return;
			}
			if (msg.what == MSG_REFRESH) {
				adapter.notifyDataSetChanged();
				return;
			}
			// Every loading result, including the timeout, stops the timer and restores the
			// header.
			removeCallbacks(timeout);
			foot_progress.setVisibility(View.GONE);
			foot_more.setText(R.string.load_earlier);
			switch (msg.what) {
			case Globals.MSG_SUCCESS:
				int before = list.size();
				totalCount = messageDB.getTotal(userId, session.getSid());
				// show every stored message fetched so far
				pagerNum = Math.max(1, (totalCount + PAGE_SIZE - 1) / PAGE_SIZE);
				loadingLocationData();
				adapter.notifyDataSetChanged();
				// The first load jumps to the newest message; later loads keep the reader near
				// where they were.
				if (before == 0) {
					listView.setSelection(adapter.getCount());
				} else {
					listView.setSelection(list.size() - before);
				}
				break;
			default:
				// Passes isRequesting, which is still set here; a null text shows nothing.
				String text = NetworkUtils.getFailureText(getApplicationContext(), msg, isRequesting);
				if (text != null) {
					showToast(text);
				}
				break;
			}
			if (isLoadingFinish) {
				foot_more.setText(R.string.no_earlier);
			}
			// Cleared last, so a thread that finishes after the timeout finds it false and drops
			// its result.
			isRequesting = false;
		}
	};

	/**
	 * Turns the 20 s timer into a MSG_TIME_OUT message, so the timeout is handled by the same code
	 * as a failed reply.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(Globals.MSG_TIME_OUT);
		}
	};
}
