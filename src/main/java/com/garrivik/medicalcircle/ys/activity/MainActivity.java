package com.garrivik.medicalcircle.ys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.db.SessionDB;
import com.garrivik.fragment.MoreFragment;
import com.garrivik.fragment.SessionFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen after sign-in: a conversations tab and the "me" tab (MoreFragment), and the add
 * menu (AddMenuActivity) that leads to the app's other sections. Starts the message receiving
 * service.
 */
public class MainActivity extends BaseNotifActivity implements View.OnClickListener {

	private static final String TAB_SESSION = "session";
	private static final String TAB_MORE = "more";

	private FragmentTabHost tabHost;
	/** the tabs' indicators, in tab order */
	private List<View> indicators = new ArrayList<View>();
	private TextView title_textView;
	private Button add_button;
	private ClientController controller;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		controller.startReceiveService();
		initViews();
	}

	private void initViews() {
		title_textView = (TextView) findViewById(R.id.title_textView);
		add_button = (Button) findViewById(R.id.add_button);
		add_button.setOnClickListener(this);

		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		// tab 0 conversations, tab 1 me
		tabHost.addTab(tabHost.newTabSpec(TAB_SESSION).setIndicator(getIndicator(getString(R.string.tab_message))),
				SessionFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec(TAB_MORE).setIndicator(getIndicator(getString(R.string.tab_me))),
				MoreFragment.class, null);
		tabHost.setOnTabChangedListener(new android.widget.TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				setTitleText();
			}
		});
		tabHost.setCurrentTab(0);
		setTitleText();
	}

	private void setTitleText() {
		if (TAB_MORE.equals(tabHost.getCurrentTabTag())) {
			title_textView.setText(R.string.tab_me);
		} else {
			title_textView.setText(R.string.tab_message);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showUnread();
	}

	/**
	 * Badge of the conversations tab: unread messages of all sessions.
	 */
	public void showUnread() {
		setIndicatorCount(0, new SessionDB(this).getAllUnreadCount(userId));
	}

	/**
	 * 设置tab显示数量
	 *
	 * @param index tab序号
	 * @param count 数量，为0时隐藏
	 */
	public View setIndicatorCount(int index, int count) {
		View v = indicators.get(index);
		TextView tv2 = (TextView) v.findViewById(R.id.textView2);
		if (count == 0) {
			tv2.setVisibility(View.GONE);
		} else {
			tv2.setText(count + "");
			tv2.setVisibility(View.VISIBLE);
		}
		return v;
	}

	private View getIndicator(String name) {
		View v = getLayoutInflater().inflate(R.layout.tab_indicator, null);
		TextView tv = (TextView) v.findViewById(R.id.textView);
		TextView tv2 = (TextView) v.findViewById(R.id.textView2);
		tv2.setVisibility(View.GONE);
		tv.setText(name);
		indicators.add(v);
		return v;
	}

	@Override
	protected void onNewMessage(Intent intent) {
		// the conversation list shows it; no notice here
		showUnread();
		Fragment f = getSupportFragmentManager().findFragmentByTag(TAB_SESSION);
		if (f != null && f.isAdded()) {
			((SessionFragment) f).refresh();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_button:
			controller.goAddMenuActivity(this);
			break;
		default:
			break;
		}
	}

	/**
	 * The tabs start screens through this activity, so their results arrive here: each goes to
	 * the tab that asked (More: user info 14, verify mobile 18; conversations: list menu 15).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String tag = null;
		if (requestCode == ClientController.REQUEST_USER_INFO
				|| requestCode == ClientController.REQUEST_VERIFY_MOBILE) {
			tag = TAB_MORE;
		} else if (requestCode == ClientController.REQUEST_MENU) {
			tag = TAB_SESSION;
		}
		if (tag != null) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
			if (f != null && f.isAdded()) {
				f.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
