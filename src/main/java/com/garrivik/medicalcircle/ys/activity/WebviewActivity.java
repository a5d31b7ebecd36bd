/*
 * Shows a web page in a WebView and lets the user share its link as a chat message. The title and
 * url come from the extras set by jump; the page loads with JavaScript on, and links open in the
 * same view. The loading layout gives way to the page one second after a load finishes. The share
 * button opens contact selection through ClientController, the chosen contacts come back in
 * onActivityResult, and doShare stores and sends one outgoing message per contact.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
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

public class WebviewActivity extends Activity implements View.OnClickListener {
	
	private WebView myWebView=null;

	private String title;
	private String url;

	private View loadingLayout;
	private Button back_button, right_button;
	private TextView titleTextView;

	private ClientController controller;
	/**
	 * Created with the activity, so delayShow runs on the main thread.
	 */
	private Handler handler=new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		title = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		controller = ClientController.getController(getApplicationContext());
		loadingLayout = findViewById(R.id.loading_layout);
		loadingLayout.setVisibility(View.VISIBLE);
		myWebView = (WebView) findViewById(R.id.webView);
		titleTextView = (TextView) findViewById(R.id.title);
		// Without a title extra, the layout's own title text stays.
		if (!TextUtils.isEmpty(title)) {
			titleTextView.setText(title);
		}
		back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		right_button = (Button) findViewById(R.id.share_button);
		right_button.setOnClickListener(this);
		myWebView.getSettings().setJavaScriptEnabled(true); // 设置支持javascript
		myWebView.setWebViewClient(new MyWebViewClient());
		myWebView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and closes the activity only when there is no
		// earlier page. Every back press is consumed, and other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && myWebView.canGoBack()) {
			myWebView.goBack(); // goBack()表示返回WebView的上一页面
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		} else
			return super.onKeyDown(keyCode, event);
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		case R.id.share_button:
			// Starts with an empty selection; the chosen contacts return through onActivityResult.
			ArrayList<Contact> selects = new ArrayList<Contact>();
			controller.goContactSelectActivity(this, selects, getString(R.string.share));
			break;
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the url here and returning true keeps every navigation inside this view.
			view.loadUrl(url);// 在当前的webview中跳转到新的url
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs for every finished page, so each load schedules another delayShow; repeat runs
			// only set the same visibility again.
			handler.postDelayed(delayShow, 1000);
		}
	}

	private Runnable delayShow = new Runnable() {
		@Override
		public void run() {
			loadingLayout.setVisibility(View.GONE);
			myWebView.setVisibility(View.VISIBLE);
		}
	};

	public static void jump(Activity activity, String title, String url) {
		Intent intent = new Intent(activity, WebviewActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only request code 6 with RESULT_OK is handled, reading the chosen contact list from the
		// "selects" extra.
		case 6:
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<Contact> tempList = (ArrayList<Contact>) data.getSerializableExtra("selects");
				doShare(tempList);
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void doShare(ArrayList<Contact> tempList) {
		// The shared text falls back from the page's own title to the title extra, then to the
		// share_link string. The url is appended after two spaces.
		String content=myWebView.getTitle();
		if(TextUtils.isEmpty(content)){
			content=title;
		}
		if(TextUtils.isEmpty(content)){
			content=getString(R.string.share_link);
		}
		if (NetworkUtils.isNetworkConnected(this)) {
			// Sender name, avatar and id come from the "config" preferences, or are empty strings
			// when unset.
			String userName = getSharedPreferences("config", MODE_PRIVATE).getString("nickname", "");
			String headImg = getSharedPreferences("config", MODE_PRIVATE).getString("headimg", "");
			String userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
			MessageDB messageDB = new MessageDB(getApplicationContext());
			SessionDB sessionDB = new SessionDB(getApplicationContext());
			for (Contact temp : tempList) {
				// Reuses the stored one-to-one session (type 0) with this contact; otherwise a new
				// one is built from the contact and saved below.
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
				// The message time is shifted by the client context's error time, while the
				// session time below uses the plain device clock.
				item.setTime(System.currentTimeMillis() + controller.getClientContext().getErrorTime());
				item.setIncome(false);
				item.setMid(ChatUtils.getMessageId());
				item.setState(1);
				item.setSender(userId);
				item.setName(userName);
				item.setImg(headImg);
				item.setMsg(content + "  " + url);

				// For each contact in turn, the message is stored locally, then the session's last
				// text and time are saved, then the message is sent.
				messageDB.insert(item);

				session.setMsg(item.getMsg());
				session.setTime(System.currentTimeMillis());
				sessionDB.save(session);
				HttpMessageService.sendMessage(getApplicationContext(), session, item);
			}
			// Shown once after the loop; with no network, nothing is stored or sent.
			showToast(getString(R.string.share_success));
		} else {
			showToast(getString(R.string.no_connection));
		}

	}
	
	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
	
}
