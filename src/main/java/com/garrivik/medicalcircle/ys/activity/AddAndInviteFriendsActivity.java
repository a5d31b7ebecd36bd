package com.garrivik.medicalcircle.ys.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;

/**
 * The ways to add or invite friends: search users, the address book, invite a mobile number, my
 * QR card and reading a QR card. Extra "type" is passed on to FindFriendsActivity: 1 sends a
 * business card (its wording is used here too), any other value adds friends.
 */
public class AddAndInviteFriendsActivity extends BaseNotifActivity implements View.OnClickListener {

	private ClientController controller;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_and_invite_friends);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		type = getIntent().getIntExtra("type", 0);
		TextView title = (TextView) findViewById(R.id.title);
		TextView contactText = (TextView) findViewById(R.id.contactTextView);
		if (type == 1) {
			title.setText(R.string.send_business_cards);
			contactText.setText(R.string.address_book_send);
		} else {
			title.setText(R.string.ct_add_invite_friends_title);
			contactText.setText(R.string.address_book_add);
		}
		Button back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		findViewById(R.id.layout01).setOnClickListener(this);
		findViewById(R.id.layout02).setOnClickListener(this);
		findViewById(R.id.layout03).setOnClickListener(this);
		findViewById(R.id.layout04).setOnClickListener(this);
		findViewById(R.id.layout05).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.layout01:
			controller.goFindFriendsActivity(this, type);
			break;
		case R.id.layout02:
			controller.goContactInvActivity(this,
					getString(type == 1 ? R.string.address_book_send : R.string.address_book_add));
			break;
		case R.id.layout03:
			controller.goDirectInvitationActivity(this, getString(R.string.ct_direct_invitation_title));
			break;
		case R.id.layout04:
			controller.goQRCodeCardActivity(this);
			break;
		case R.id.layout05:
			controller.goQRCaptureActivity(this);
			break;
		default:
			break;
		}
	}
}
