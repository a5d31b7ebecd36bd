package com.garrivik.medicalcircle.ys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.db.ConsultDB;
import com.garrivik.fragment.NewConsultationFragment;
import com.garrivik.fragment.ReplyConsultationFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;

/**
 * Free consultations: tab 0 lists the open questions a doctor can take (NewConsultationFragment),
 * tab 1 the questions this doctor answers (ReplyConsultationFragment). Each tab shows a count:
 * open questions on tab 0, unread replies on tab 1.
 */
public class ConsultationActivity extends BaseNotifActivity implements
		View.OnClickListener, NewConsultationFragment.ConfirmListener {

	private static final String TAB_NEW = "new";
	private static final String TAB_REPLY = "reply";

	private Button back_button;
	private FragmentTabHost tabHost;
	/** The tab indicators, in tab order. */
	private final View[] indicators = new View[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consultation);
		CommonApp.getInstance().addActivity(this);
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.title)).setText(R.string.ct_consultation_title);
		back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		// The tab order gives the indexes setIndicatorCount uses: 0 new, 1 reply.
		indicators[0] = getIndicator(getString(R.string.ct_consultation_tab_new));
		indicators[1] = getIndicator(getString(R.string.ct_consultation_tab_reply));
		tabHost.addTab(tabHost.newTabSpec(TAB_NEW).setIndicator(indicators[0]), NewConsultationFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec(TAB_REPLY).setIndicator(indicators[1]), ReplyConsultationFragment.class, null);
		tabHost.setCurrentTab(0);
	}

	private View getIndicator(String name) {
		View v = getLayoutInflater().inflate(R.layout.tab_indicator, null);
		((TextView) v.findViewById(R.id.textView)).setText(name);
		v.findViewById(R.id.textView2).setVisibility(View.GONE);
		return v;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the reply tab's badge before that tab is first shown (it keeps it up to date afterwards)
		String userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		setIndicatorCount(1, new ConsultDB(this).getAllUnreadCount(userId, 0));
	}

	/**
	 * Shows count on the badge of tab index; 0 hides the badge.
	 */
	public void setIndicatorCount(int index, int count) {
		if (index < 0 || index >= indicators.length) {
			return;
		}
		TextView tv2 = (TextView) indicators[index].findViewById(R.id.textView2);
		if (count <= 0) {
			tv2.setVisibility(View.GONE);
		} else {
			tv2.setText(String.valueOf(count));
			tv2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A question was taken: its conversation goes on in the reply tab, which reloads when shown.
	 */
	@Override
	public void changeToReply() {
		tabHost.setCurrentTab(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The question chat is started from this activity (goNewConsultationChatActivity), so
		// its result reaches the new-questions tab only through here.
		if (requestCode == ClientController.REQUEST_CHANGE_FRAGMENT) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAB_NEW);
			if (fragment != null && fragment.isAdded()) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		default:
			break;
		}
	}
}
