/*
 * Offers invitation by WeChat, QQ or Weibo, by mobile number, or from the address book. The three
 * share buttons go through showTargetDialog. It asks whether the invitee is a doctor or a patient,
 * picks the matching text and hands it to the ShareCircleActivity share method for the chosen
 * channel. The mobile and contact buttons start other screens through ClientController, passing a
 * title string.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.widget.ListDialog;

/**
 * 邀请好友：通过微信、QQ、微博发送邀请语，或按手机号(DirectInvitationActivity)、
 * 从通讯录(ContactInvActivity)邀请。
 */
public class InviteFriendsActivity extends BaseNotifActivity implements View.OnClickListener {

	/**
	 * Used only to tell the dialog callback which share method to call; any value other than WX
	 * and QQ falls through to Weibo.
	 */
	private static final int CHANNEL_WX = 0;
	private static final int CHANNEL_QQ = 1;
	private static final int CHANNEL_WEIBO = 2;

	private Button back_button;
	private Button wx_button, qq_button, weibo_button, mobile_button, contact_button;
	private ClientController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends);
		CommonApp.getInstance().addActivity(this);
		// The controller is built from the application context, so it does not hold this activity
		// beyond the call that starts another screen.
		controller = ClientController.getController(getApplicationContext());
		back_button = (Button) findViewById(R.id.back_button);
		wx_button = (Button) findViewById(R.id.wx_button);
		qq_button = (Button) findViewById(R.id.qq_button);
		weibo_button = (Button) findViewById(R.id.weibo_button);
		mobile_button = (Button) findViewById(R.id.mobile_button);
		contact_button = (Button) findViewById(R.id.contact_button);
		back_button.setOnClickListener(this);
		wx_button.setOnClickListener(this);
		qq_button.setOnClickListener(this);
		weibo_button.setOnClickListener(this);
		mobile_button.setOnClickListener(this);
		contact_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.wx_button:
			showTargetDialog(CHANNEL_WX);
			break;
		case R.id.qq_button:
			showTargetDialog(CHANNEL_QQ);
			break;
		case R.id.weibo_button:
			showTargetDialog(CHANNEL_WEIBO);
			break;
		case R.id.mobile_button:
			// The string passed along is the title shown by the started screen.
			controller.goDirectInvitationActivity(this, getString(R.string.acc_invite_by_mobile));
			break;
		case R.id.contact_button:
			controller.goContactInvActivity(this, getString(R.string.address_book_send));
			break;
		default:
			break;
		}
	}

	/**
	 * Asks whom to invite (R.array.doc_friends): the first row sends the doctors' text
	 * share_info_ys, the others the patients' text share_info_br, as FindFriendsActivity does.
	 */
	private void showTargetDialog(final int channel) {
		String[] names = getResources().getStringArray(R.array.doc_friends);
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.invitation);
		// Rows appear in the array's order, so which in the callback is the array index.
		for (String name : names) {
			builder.addItem(name);
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before sharing, so it is gone when another app's share
				// screen comes up.
				dialog.dismiss();
				// Only the text depends on the row, and only index 0 is special. Any number of
				// further rows in doc_friends all get the patient text.
				String text = getString(which == 0 ? R.string.share_info_ys : R.string.share_info_br);
				// channel is captured as a final parameter, so each dialog remembers the button
				// that opened it.
				if (channel == CHANNEL_WX) {
					ShareCircleActivity.shareToWX(InviteFriendsActivity.this, text, false);
				} else if (channel == CHANNEL_QQ) {
					ShareCircleActivity.shareToQQ(InviteFriendsActivity.this, text);
				} else {
					ShareCircleActivity.shareToWeibo(InviteFriendsActivity.this, text);
				}
			}
		});
		builder.show();
	}
}
