/*
 * Fills in the hooks of ContactListActivity for the friend list: its title, a new ContactFragment
 * as the list, and a right button labelled ct_add_friends_title that opens the
 * add-and-invite-friends screen through ClientController.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garrivik.fragment.ContactFragment;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;

/**
 * The friend list (ContactFragment), with an entry to find and invite new friends.
 */
public class ContactActivity extends ContactListActivity {

	private ClientController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The controller must be set here, before any tap on the right button can reach
		// onRightClick.
		controller = ClientController.getController(getApplicationContext());
		showRightButton(R.string.ct_add_friends_title);
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.ct_contact_title);
	}

	@Override
	protected Fragment newListFragment() {
		return new ContactFragment();
	}

	@Override
	protected void onRightClick() {
		controller.goAddAndInviteFriendsActivity(this, 0);
	}

	/**
	 * Opens the friend list from the given activity, with no extras.
	 */
	public static void jump(Activity activity) {
		Intent it = new Intent(activity, ContactActivity.class);
		activity.startActivity(it);
	}
}
