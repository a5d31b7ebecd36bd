package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garrivik.fragment.BackListFragment;
import com.garrivik.medicalcircle.ys.R;

/**
 * The blacklist (BackListFragment): list, search and delete. It offers no "add": the fragment's
 * add path (picker request 6) calls the assistants' addHelper, which would make the chosen
 * contacts assistants instead of blocking them.
 */
public class BackListActivity extends ContactListActivity implements
		BackListFragment.OnAssistantContactFragmentListener {

	@Override
	protected String getTitleText() {
		return getString(R.string.ct_blacklist_title);
	}

	@Override
	protected Fragment newListFragment() {
		return new BackListFragment();
	}

	public static void jump(Activity activity) {
		Intent it = new Intent(activity, BackListActivity.class);
		activity.startActivity(it);
	}
}
