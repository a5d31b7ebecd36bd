/*
 * Shows the app name and the installed version, read through CheckUpdateUtils for this package.
 * Its three buttons navigate through ClientController to the agreement, share and invite screens.
 * Registering with CommonApp lets finishAllActivity close this screen together with the others.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.CheckUpdateUtils;

/**
 * 关于：应用名称和版本号，以及用户协议、分享医生圈和邀请好友的入口
 */
public class AboutActivity extends BaseNotifActivity implements View.OnClickListener {

	private Button back_button;
	private TextView name;
	private TextView version;
	private Button agreement_button, share_button, invite_button;
	private ClientController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Added so that CommonApp.finishAllActivity can finish it; CommonApp removes it again when
		// it is destroyed.
		CommonApp.getInstance().addActivity(this);
		back_button = (Button) findViewById(R.id.back_button);
		name = (TextView) findViewById(R.id.name);
		version = (TextView) findViewById(R.id.version);
		agreement_button = (Button) findViewById(R.id.agreement_button);
		share_button = (Button) findViewById(R.id.share_button);
		invite_button = (Button) findViewById(R.id.invite_button);
		controller = ClientController.getController(getApplicationContext());
		back_button.setOnClickListener(this);
		agreement_button.setOnClickListener(this);
		share_button.setOnClickListener(this);
		invite_button.setOnClickListener(this);
		name.setText(getString(R.string.app_name));
		version.setText(getString(R.string.acc_version_format,
				CheckUpdateUtils.getVersionName(this, getPackageName())));
	}

	@Override
	public void onClick(View v) {
		// Back only finishes this screen. The other buttons start new screens and leave this one
		// open beneath them.
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.agreement_button:
			controller.goAgreementActivity(this);
			break;
		case R.id.share_button:
			controller.goShareCircleActivity(this);
			break;
		case R.id.invite_button:
			controller.goInviteFriendsActivity(this);
			break;
		default:
			break;
		}
	}
}
