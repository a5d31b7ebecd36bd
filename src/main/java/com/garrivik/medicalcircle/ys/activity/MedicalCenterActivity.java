package com.garrivik.medicalcircle.ys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.fragment.MedicalCenterNewFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;

/**
 * Medical-center cases (会诊): the open cases a doctor can take (MedicalCenterNewFragment), with
 * their number on the title badge.
 */
public class MedicalCenterActivity extends BaseNotifActivity implements
		View.OnClickListener, MedicalCenterNewFragment.ConfirmListener {

	private static final String TAG_NEW = "new";

	private Button back_button;
	private TextView countText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_center);
		CommonApp.getInstance().addActivity(this);
		((TextView) findViewById(R.id.title)).setText(R.string.ct_medical_center_title);
		back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		countText = (TextView) findViewById(R.id.textView2);
		countText.setVisibility(View.GONE);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.realtabcontent, new MedicalCenterNewFragment(), TAG_NEW).commit();
		}
	}

	/**
	 * Shows the number of open cases (index 0, the only list here); 0 hides the badge.
	 */
	public void setIndicatorCount(int index, int count) {
		if (index != 0) {
			return;
		}
		if (count <= 0) {
			countText.setVisibility(View.GONE);
		} else {
			countText.setText(String.valueOf(count));
			countText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A case was taken or its chat closed, and the fragment emptied its list. There is no reply
	 * list for medical-center cases, so the open cases are loaded again in a fresh list.
	 */
	@Override
	public void changeToReply() {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.realtabcontent, new MedicalCenterNewFragment(), TAG_NEW).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// MedicalCenterNewChatActivity.jumpActivityFrom starts the case chat from this activity,
		// so the fragment gets its result only through here.
		if (requestCode == ClientController.REQUEST_CHANGE_FRAGMENT) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_NEW);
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
