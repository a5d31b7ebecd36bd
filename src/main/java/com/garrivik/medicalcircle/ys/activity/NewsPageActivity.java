/*
 * Shows the page from the "url" extra in a JavaScript-enabled WebView, keeps a loading footer up
 * until the page finishes, and lets the user reload after an error or share the page's title and
 * address with contacts. isRequesting marks a load in flight: it is set before each loadUrl and
 * cleared by onReceivedError or the first onPageFinished. After a finish, delayShow hides the
 * footer and shows the WebView 2 seconds later. Sharing runs on the main thread and saves and
 * sends one chat message per selected contact.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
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
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.NetworkUtils;

import java.util.ArrayList;

public class NewsPageActivity extends Activity implements View.OnClickListener {

	private WebView myWebView = null;
	/**
	 * Both come from the intent extras set by jump; title is used only in the share text.
	 */
	private String url, title;

	private View loadingLayout;
	private TextView loadingTextView;
	private TextView titleTextView;
	private ProgressBar loadingProgressBar;
	private boolean isRequesting = false;
	private ClientController controller;
	/**
	 * Main-thread handler used only to delay delayShow.
	 */
	private Handler handler = new Handler();
	private Button back_button,right_button;
	private TextView show_state;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_page);

		title = this.getIntent().getStringExtra("title");
		url = this.getIntent().getStringExtra("url");
		controller = ClientController.getController(getApplicationContext());
		loadingLayout = findViewById(R.id.loading_layout);
		loadingLayout.setVisibility(View.VISIBLE);
		loadingTextView = (TextView) loadingLayout
				.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout
				.findViewById(R.id.listview_foot_progress);
		loadingTextView.setOnClickListener(this);

		myWebView = (WebView) findViewById(R.id.webView);
		titleTextView = (TextView) findViewById(R.id.title);
		back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		right_button=(Button) findViewById(R.id.share_button);
		right_button.setOnClickListener(this);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.setWebViewClient(new MyWebViewClient());
		// isRequesting is true while a load runs, so the reload click does nothing until it ends.
		isRequesting = true;
		myWebView.loadUrl(url);
	}

	private class MyWebViewClient extends WebViewClient {

		/**
		 * Every link loads inside this WebView, and returning true marks it handled.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Clearing the flag lets a tap on the footer start a reload.
			isRequesting = false;
			loadingTextView.setText(R.string.click_reload);
			loadingProgressBar.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), description,
					Toast.LENGTH_LONG).show();
		};

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only the finish that ends a footer-started load posts delayShow; navigations from
			// links never set the flag, so they post nothing.
			if (isRequesting) {
				isRequesting = false;
				handler.postDelayed(delayShow, 2000);
			}
		};
	}

	/**
	 * Hides the footer and shows the page, 2 s after the load finished.
	 */
	private Runnable delayShow = new Runnable() {

		@Override
		public void run() {
			loadingLayout.setVisibility(View.GONE);
			myWebView.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and closes the screen only when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK && myWebView.canGoBack()) {
			myWebView.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.share_button:
			ArrayList<Contact> selects = new ArrayList<Contact>();
			controller.goContactSelectActivity(this, selects, getString(R.string.share_zx));
			break;
		case R.id.listview_foot_more:
			// Taps during a load are ignored.
			if (!isRequesting) {
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				isRequesting = true;
				myWebView.loadUrl(url);
			}
			break;
		}

	}

	/**
	 * Caller supplies the title and url read in onCreate.
	 */
	public static void jump(Activity back, String title, String url) {
		Intent intent = new Intent(back, NewsPageActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		back.startActivity(intent);
	}
	/** 选择联系人后分享网页 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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
	private void doShare(ArrayList<Contact> tempList) {
		if(NetworkUtils.isNetworkConnected(this)){
			String userName = getSharedPreferences("config", Context.MODE_PRIVATE).getString("nickname", "");
			String headImg = getSharedPreferences("config", Context.MODE_PRIVATE).getString("headimg", "");
			// Read on every share; empty when no user id is stored.
			String userId = getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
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
				item.setType(1);
				// Timestamp is shifted by the client context's error time.
				item.setTime(System.currentTimeMillis() + controller.getClientContext().getErrorTime());
				item.setIncome(false);
				item.setMid(ChatUtils.getMessageId());
				item.setState(1);
				item.setSender(userId);
				item.setName(userName);
				item.setImg(headImg);
				item.setMsg(title+"  " + url);
				messageDB.insert(item);
				session.setMsg(item.getMsg());
				session.setTime(System.currentTimeMillis());
				sessionDB.save(session);
				HttpMessageService.sendMessage(getApplicationContext(), session, item);
			}
			showToast(getString(R.string.share_success));
		}else{
			showToast(getString(R.string.no_connection));
		}
	}
	private void showToast(String text){
		Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
}
