package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.fragment.BackListFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;

import java.util.List;

/**
 * The blacklist (BackListFragment): list, search and delete. It offers no "add": the fragment's
 * add path (picker request 6) calls the assistants' addHelper, which would make the chosen
 * contacts assistants instead of blocking them.
 */
public class BackListActivity extends BaseNotifActivity implements View.OnClickListener,
		BackListFragment.OnAssistantContactFragmentListener {

	private static final String TAG_LIST = "blacklist";

	private TextView title;
	private Button back_button, right_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		CommonApp.getInstance().addActivity(this);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.ct_blacklist_title);
		back_button = (Button) findViewById(R.id.back_button);
		right_button = (Button) findViewById(R.id.right_button);
		right_button.setVisibility(View.GONE);
		back_button.setOnClickListener(this);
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
		title.setText(getString(R.string.ct_blacklist_title) + "(" + list.size() + ")");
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

	public static void jump(Activity activity) {
		Intent it = new Intent(activity, BackListActivity.class);
		activity.startActivity(it);
	}
}
