package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garrivik.bean.Contact;
import com.garrivik.fragment.AssistantFragment;
import com.garrivik.medicalcircle.ys.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The doctor's assistants (AssistantFragment). "Add" opens the contact picker from the fragment,
 * so the chosen doctors come back to AssistantFragment.onActivityResult (request 6), which adds
 * the new ones.
 */
public class AssistantActivity extends ContactListActivity implements
		AssistantFragment.OnAssistantContactFragmentListener {

	/** The assistants on screen, handed to the picker as already chosen. */
	private List<Contact> current = new ArrayList<Contact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showRightButton(R.string.add);
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.ct_assistant_title);
	}

	@Override
	protected Fragment newListFragment() {
		return new AssistantFragment();
	}

	@Override
	public void onLoadFinish(List<Contact> list) {
		current = list;
		super.onLoadFinish(list);
	}

	@Override
	protected void onRightClick() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_LIST);
		if (fragment != null) {
			ContactSelectActivity.jump(fragment, new ArrayList<Contact>(current),
					getString(R.string.ct_add_assistant),
					ContactSelectActivity.TYPE_ONLY_YS | ContactSelectActivity.TYPE_MULTI);
		}
	}

	public static void jump(Activity activity) {
		Intent it = new Intent(activity, AssistantActivity.class);
		activity.startActivity(it);
	}
}
