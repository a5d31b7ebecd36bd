/*
 * Loads one news item by id on a background thread and, once the reply arrives, shows its title,
 * author, time, content and image; it also lets the user share the item to chosen contacts as chat
 * messages. Worker threads never touch views: they fill the string fields and send a Message to
 * myHandler, which runs on the main thread, cancels the pending 30-second timeout, dismisses any
 * progress dialog and switches on msg.what. isRequesting is set before each request and cleared
 * after every handled message, so a worker result that comes in after the timeout was handled is
 * not sent. onActivityResult handles request code 6 by passing the selected contacts to doShare,
 * which saves each message locally before sending it.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.garrivik.bean.Contact;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.service.http.HttpNewsService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewsDetailsActivity extends Activity implements View.OnClickListener {

	//标题
	private Button back_button,right_button;
	// 内容主体
	private TextView tv_news_author,tv_time,tv_content,tv_title;
	/**
	 * Written by the worker thread in getData and read by dataView on the main thread, only after
	 * message 1003 has been handled.
	 */
	private String tv_news_author_str,tv_time_str,tv_content_str,iv_img_str,tv_title_str;
	private ImageView iv_img;
	/**
	 * Sent in the details query and stored as the extra of every message shared from this screen.
	 */
	private String id;
	
	// 主体内容布局
	private LinearLayout lay_news_details;
	
	/**
	 * Loading footer holding foot_more and foot_progress; it stays visible until the details
	 * arrive, then shows the reload text on failure.
	 */
	private View loadView;
	/** 是否在请求中 */
	private boolean isRequesting = false;
	
	private TextView foot_more;
	private ProgressBar foot_progress;
	private ClientController controller;
	private String userId;
	
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_details);
		controller = ClientController.getController(getApplicationContext());
		// Empty string when no user id is stored; used as uid and sender for shared messages.
		userId = getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
		initViews();
		setListener();
		// The launching intent must carry an "id" string extra.
		id = this.getIntent().getExtras().getString("id");
		// ic_personal is shown while loading, for an empty address and on failure; results are
		// cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_personal)
		.showImageForEmptyUri(R.drawable.ic_personal)
		.showImageOnFail(R.drawable.ic_personal)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		// Runs last because the 1003 path uses the views and options set up above.
		getData();
	}


	/** 初始化布局元素*/
	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		tv_news_author = (TextView) findViewById(R.id.tv_news_author);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_content = (TextView) findViewById(R.id.tv_content);
		lay_news_details=(LinearLayout) findViewById(R.id.lay_news_details);
		// Details stay hidden until a successful reply makes them visible.
		lay_news_details.setVisibility(View.GONE);
		loadView = findViewById(R.id.loadView);
		foot_more = (TextView) loadView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadView
				.findViewById(R.id.listview_foot_progress);
		iv_img = (ImageView) findViewById(R.id.iv_img);
		tv_title = (TextView) findViewById(R.id.tv_title);
		right_button=(Button) findViewById(R.id.share_button);
	}
	/** 给一些控件加以监听，设置动作 */
	private void setListener() {
		back_button.setOnClickListener(this);
		right_button.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.share_button:
			ArrayList<Contact> selects = new ArrayList<Contact>();
			// Starts contact selection with an empty preselection; the chosen contacts come back
			// through onActivityResult.
			controller.goContactSelectActivity(this, selects, getString(R.string.share_zx));
			break;
		default:
			break;
		}
	}
	/**
	 * The message starts as 1004 with the "cannot connect" text, becomes 1003 only when the
	 * reply's code is 2, and becomes 1002 with the exception on any throw. Example: a reply
	 * {"code":1} leaves 1004, so the user sees the cannot-connect toast.
	 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting=true;
			// If 30 s pass first, the timeout's 1001 is handled, isRequesting becomes false and
			// the worker's later message is dropped.
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					
					try {
						String result = HttpNewsService.queryNewsDetails(id);
						System.out.println("result-->"+result);
						if(result!=null){
							JSONObject obj= new JSONObject(result);
							int code = obj.getInt("code");
							if(code == 2){
								JSONObject resObj = obj.getJSONObject("result");
								tv_content_str = JsonUtils.getJSONString(resObj,"content");
								tv_time_str = JsonUtils.getJSONString(resObj,"mtime");
								tv_news_author_str = JsonUtils.getJSONString(resObj,"writer");
								iv_img_str = JsonUtils.getJSONString(resObj,"url");
								tv_title_str = JsonUtils.getJSONString(resObj,"title");
								msg.what = 1003;
							}
						}
						
						
					} catch (Exception e) {
						msg.obj = e;
						msg.what = 1002;
					}
					// Skips sending when the timeout or another message already ended the request.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// No network: report 1000 at once without starting a thread.
			myHandler.sendEmptyMessage(1000);
		}
	}
	/**
	 * Sends 1001 as a plain message so the handler's shared cleanup and switch run for it.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	private ProgressDialog dialog;
	/**
	 * Created as a field while the activity is built on the main thread, so its messages are
	 * handled on the main thread and can touch views.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Posted Runnables such as the timeout carry a callback; super already ran them, so
			// returning here keeps them from also running the cleanup below.
			if (msg.getCallback() != null) {
				return;
			}
			
			// Any result cancels the pending timeout, and any open progress dialog is closed.
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case 1000:
				// 没有联网，或网络错误
				loadView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toastInfo(getString(R.string.no_connection));
				break;
			case 1001:
				// 访问超时
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The toast appears only while a request is still marked in flight.
				if (isRequesting) {
					toastInfo(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				// 出现异常
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// msg.obj must be an Exception here; both worker threads set it that way for 1002.
				toastInfo(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				loadView.setVisibility(View.GONE);
				lay_news_details.setVisibility(View.VISIBLE);
				dataView();
				break;
			case 1004:
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// 1004 carries the message text in msg.obj.
				if(msg.obj != null){
					toastInfo((String)msg.obj);
				}
				break;
			// Sent by doShare after every selected contact has been processed.
			case 4:
				showToast(getString(R.string.share_success));
				break;
			default:
				break;
			}
			// Cleared after every message, including 1000 and 4, which ends the in-flight state.
			isRequesting = false;
		}
	};
	private void toastInfo(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	private void dataView() {
		tv_content.setText(tv_content_str);
		tv_news_author.setText(tv_news_author_str);
		tv_time.setText(tv_time_str);
		tv_title.setText(tv_title_str);
		// The "url" field is a relative path appended to a fixed base address; options supply the
		// placeholder image.
		imageLoader.displayImage("http://files.example/" + iv_img_str, iv_img,options);
		// Sharing is offered only once details have loaded.
		right_button.setVisibility(View.VISIBLE);
	}
	/**
	 * Kept in dialog so the next handled message dismisses it; cancelling it also removes the
	 * pending timeout.
	 */
	private void getDefaultProgressDialog(String msg,boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// The worker keeps running, and its message is still delivered if isRequesting is
				// true.
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}
	/** 选择联系人后分享资讯 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 6 is handled here; every code still reaches super.
		switch (requestCode) {
		case 6:
			if(resultCode == Activity.RESULT_OK){
				@SuppressWarnings("unchecked")
				ArrayList<Contact> tempList = (ArrayList<Contact>)data.getSerializableExtra("selects");
				doShare(tempList);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * For each contact: reuse or build a type-0 session, build an outgoing type-20 message with
	 * the news id as extra, insert it, update the session preview and time, save, then send over
	 * HTTP. An exception stops the loop, leaving earlier contacts already saved and sent, and
	 * reports 1002 instead of 4.
	 */
	private void doShare(final ArrayList<Contact> tempList) {
		if(NetworkUtils.isNetworkConnected(this)){
			getDefaultProgressDialog(getString(R.string.sending),false);
			isRequesting = true;
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String userName = getSharedPreferences("config", Context.MODE_PRIVATE).getString("nickname", "");
						String headImg = getSharedPreferences("config", Context.MODE_PRIVATE).getString("headimg", "");
						MessageDB messageDB = new MessageDB(getApplicationContext());
						SessionDB sessionDB = new SessionDB(getApplicationContext());
						for(Contact temp : tempList){
							Session session = sessionDB.get(userId, temp.getId(), 0);
							if (session == null) {
								session = new Session();
								session.setUid(userId);
								session.setSid(temp.getId());
								session.setName(temp.getName());
								session.setImg(temp.getImg());
								session.setTime(System.currentTimeMillis());
								session.setType(0);
							}
							
							MsgItem item = new MsgItem();
							item.setUid(session.getUid());
							item.setSid(session.getSid());
							item.setType(20);
							// Timestamp is shifted by the client context's error time.
							item.setTime(System.currentTimeMillis() + controller.getClientContext().getErrorTime());
							item.setIncome(false);
							item.setMid(ChatUtils.getMessageId());
							item.setState(1);
							item.setSender(userId);
							item.setName(userName);
							item.setImg(headImg);
							item.setMsg(String.format(getString(R.string.share_health_format), userName,null));
							item.setExtra(id);
							messageDB.insert(item);
							session.setMsg(item.getMsg());
							session.setTime(System.currentTimeMillis());
							sessionDB.save(session);
							HttpMessageService.sendMessage(getApplicationContext(), session, item);
						}
						msg.what = 4;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				};
			}.start();
		}else {
			myHandler.sendEmptyMessage(1000);
		}
	}
	private void showToast(String text){
		Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
}
