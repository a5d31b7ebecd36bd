package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.fragment.BackListFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The blacklist (BackListFragment). "Add" opens the contact picker from the fragment, so the
 * chosen contacts come back to BackListFragment.onActivityResult (request 6).
 */
public class BackListActivity extends BaseNotifActivity implements View.OnClickListener,
		BackListFragment.OnAssistantContactFragmentListener {

	private static final String TAG_LIST = "blacklist";

	private TextView title;
	private Button back_button, right_button;
	/** The blocked contacts on screen, handed to the picker as already chosen. */
	private List<Contact> current = new ArrayList<Contact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		CommonApp.getInstance().addActivity(this);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.ct_blacklist_title);
		back_button = (Button) findViewById(R.id.back_button);
		right_button = (Button) findViewById(R.id.right_button);
		right_button.setText(R.string.add);
		back_button.setOnClickListener(this);
		right_button.setOnClickListener(this);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new BackListFragment(), TAG_LIST).commit();
		}
	}

	@Override
	public void onLoadStart() {
		title.setText(R.string.ct_blacklist_title);
	}

	@Override
	public void onLoadFinish(List<Contact> list) {
		current = list;
		title.setText(getString(R.string.ct_blacklist_title) + "(" + list.size() + ")");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.right_button:
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_LIST);
			if (fragment != null) {
				ContactSelectActivity.jump(fragment, new ArrayList<Contact>(current),
						getString(R.string.ct_add_blacklist), ContactSelectActivity.TYPE_MULTI_ALL);
			}
			break;
		default:
			break;
		}
	}

	public static void jump(Activity activity) {
		Intent it = new Intent(activity, BackListActivity.class);
		activity.startActivity(it);
	}
}
