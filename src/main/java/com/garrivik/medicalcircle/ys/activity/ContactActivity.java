package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.fragment.ContactFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;

/**
 * The friend list (ContactFragment), with an entry to find and invite new friends.
 */
public class ContactActivity extends BaseNotifActivity implements View.OnClickListener {

	private ClientController controller;
	private Button back_button, right_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		((TextView) findViewById(R.id.title)).setText(R.string.ct_contact_title);
		back_button = (Button) findViewById(R.id.back_button);
		right_button = (Button) findViewById(R.id.right_button);
		right_button.setText(R.string.ct_add_friends_title);
		back_button.setOnClickListener(this);
		right_button.setOnClickListener(this);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new ContactFragment()).commit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.right_button:
			controller.goAddAndInviteFriendsActivity(this, 0);
			break;
		default:
			break;
		}
	}

	public static void jump(Activity activity) {
		Intent it = new Intent(activity, ContactActivity.class);
		activity.startActivity(it);
	}
}
