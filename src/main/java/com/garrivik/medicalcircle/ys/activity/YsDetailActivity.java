/*
 * Shows a doctor's profile for the Contact in the "contact" extra and, for a friend, opens a chat.
 * onCreate hides the content behind a loading layout and calls getData. getData fetches the detail
 * on a worker thread, copies it into the same Contact and posts a result code to myHandler; on
 * success the main thread fills the views from the contact. Each request gets a number from
 * requestId so the handler can drop superseded replies, and a 20-second timeout posts code 1001 to
 * the same handler. Failures leave a tap-to-reload footer that restarts the request only when none
 * is running.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpDoctorService;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

public class YsDetailActivity extends BaseNotifActivity implements View.OnClickListener{

	private Contact contact;
	private String userId;
	private Button bottomBtn, backBtn;
	private LinearLayout layout04, layout05;
	private ImageView img, gender;
	private TextView name, position, textView01, textView02, textView03, textView04;
	
	private View contentLayout, loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	
	private ClientController controller;
	/**
	 * volatile because the worker reads it before replying, while the main thread sets and clears
	 * it.
	 */
	private volatile boolean isRequesting = false;
	/**
	 * Incremented on the main thread per request, starting at 1, so an arg1 of 0 marks messages
	 * that carry no request number.
	 */
	private int requestId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ys_detail);
		controller = ClientController.getController(this);
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		contact = (Contact) getIntent().getSerializableExtra("contact");
		initViews();
		setListener();
		getData();
	}

	private void initViews() {
		contentLayout=findViewById(R.id.scrollView);
		loadingLayout=findViewById(R.id.loading_layout);
		loadingTextView=(TextView) loadingLayout.findViewById(R.id.listview_foot_more);
		loadingProgressBar=(ProgressBar) loadingLayout.findViewById(R.id.listview_foot_progress);
		contentLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		bottomBtn = (Button) findViewById(R.id.bottom_button);
		backBtn = (Button) findViewById(R.id.back_button);
		name = (TextView) findViewById(R.id.name);
		img = (ImageView) findViewById(R.id.img);
		gender = (ImageView) findViewById(R.id.gender);
		position = (TextView) findViewById(R.id.position);
		textView01 = (TextView) findViewById(R.id.textView01);
		textView02 = (TextView) findViewById(R.id.textView02);
		textView03 = (TextView) findViewById(R.id.textView03);
		textView04 = (TextView) findViewById(R.id.textView04);
		layout04 = (LinearLayout) findViewById(R.id.layout04);
		layout05 = (LinearLayout) findViewById(R.id.layout05);
		// Friends get the send-message label. For anyone else the button keeps its layout text,
		// and onClick does nothing for it.
		if(contact.isFriend()){
			bottomBtn.setText(getString(R.string.send_message));  
		}
	}

	private void dataToView() {
		name.setText(contact.getName());
		// Gender "1" shows the male icon; any other value, null included, shows the female icon.
		if ("1".equals(contact.getGender())) {
			gender.setImageResource(R.drawable.male);
		} else {
			gender.setImageResource(R.drawable.female);
		}
		// Position and department joined by a slash, for example "Chief/Surgery".
		position.setText(contact.getPosition()+"/"+contact.getDepartment());
		textView01.setText(contact.getAge());
		textView02.setText(contact.getAddress());
		textView03.setText(getString(R.string.detail_head_blank)+contact.getIntroduce());
		textView04.setText(getString(R.string.detail_head_blank)+contact.getField());
	}

	private void setListener() {
		loadingTextView.setOnClickListener(this);
		bottomBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		layout05.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		case R.id.bottom_button:
			if(contact.isFriend()){
				SessionDB recentDB=new SessionDB(this);
				// Reuses the stored one-to-one session (type 0) with this contact, or builds a new
				// one with no unread messages, before opening the chat.
				Session session =recentDB.get(userId, contact.getId(), 0);
				if(session==null){
					session = new Session();
					session.setUid(userId);
					session.setSid(contact.getId());
					session.setName(contact.getName());
					session.setImg(contact.getImg());
					session.setTime(System.currentTimeMillis());
					session.setType(0);
					session.setUnread(0);
				}
				controller.goChatActivity(this, session);
			}
			break;
		case R.id.listview_foot_more:
			// Ignored while a request is running; the handler clears isRequesting once that
			// request's outcome arrives.
			if (!isRequesting) {
				loadingTextView.setText(R.string.loging);
				loadingProgressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;
		}
	}

	//获取数据
	private void getData() {
		if(NetworkUtils.isNetworkConnected(this)){
			isRequesting = true;
			// Posted before the worker starts. The timeout message carries no request number, so
			// the handler accepts it whatever the current requestId.
			myHandler.postDelayed(timeout, 20000);
			// Captured for the worker's reply. For example, the third request tags its reply with
			// arg1 3, and a reply still carrying 2 is then dropped.
			final int id = ++requestId;
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// Defaults to 1004 with the no-server text, used when the response is null. A
					// code other than 2 replaces the text with the server's "desc".
					msg.what = 1004;
					msg.arg1 = id;
					msg.obj=getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						// The worker writes into the shared contact; the views read it only after
						// the 1003 message reaches the main thread.
						String result=HttpDoctorService.getYsDetail(contact.getId());
						if(result!=null){
						   JSONObject jo = new JSONObject(result);
						   int code = jo.getInt("code");
						   if (code == 2) {
							    JSONObject resObj = jo.getJSONObject("result").getJSONObject("doctorDetail");
							    contact.setAddress(resObj.getString("workplace"));
							    contact.setAge(resObj.getString("age"));
							    contact.setGender(resObj.getString("sex"));
							    contact.setDepartment(resObj.getString("dept"));
							    contact.setImg(resObj.getString("imgurl"));
							    contact.setIntroduce(resObj.getString("information"));
							    contact.setPosition(resObj.getString("position"));
							    contact.setField(resObj.getString("profession"));
								msg.what = 1003;
						   } else {
							   msg.obj=jo.getString("desc");
						   }
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception, a missing JSON key included, becomes 1002. The handler
						// appends the exception's message to its toast.
						msg.obj=e;
						msg.what = 1002;
					}
					// A reply that comes after the timeout finds the flag cleared and is not sent.
					if(isRequesting)
						myHandler.sendMessage(msg);
				}
				
			}.start();
		}else{
			// Sent without a request number or a timeout, so the handler shows the no-connection
			// toast at once.
			myHandler.sendEmptyMessage(1000);
		}
	}

	private final Handler myHandler =new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// A reply from an earlier request is ignored.
			if (msg.arg1 != 0 && msg.arg1 != requestId) {
				return;
			}
			// Every other message, the timeout's own included, cancels the pending timeout.
			myHandler.removeCallbacks(timeout);
			switch (msg.what) {
			case 1003:
				dataToView();
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				break;
			case 1000:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.no_connection));
				break;
			case 1002:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1001:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				// Read before the flag is cleared at the end of this method.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1004:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			// Cleared after any message of the current request, which re-enables retry and drops a
			// late worker reply.
			isRequesting = false;
		}
	};
	
	//超时时间
	private final Runnable timeout=new Runnable() {
		@Override
		public void run() {
			Message msg=new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	
	private void showToast(String str){
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

}
