package com.garrivik.medicalcircle.ys.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;

import java.util.List;

/**
 * A list fragment in activity_contact_list under a title and a back button; the right button is
 * hidden unless the screen shows it. A list fragment's listener calls onLoadStart and
 * onLoadFinish, which put the number of entries after the title.
 */
public abstract class ContactListActivity extends BaseNotifActivity implements View.OnClickListener {

	/** The tag of the list fragment. */
	protected static final String TAG_LIST = "list";

	private TextView title;
	private String titleText;

	/** The title; the number of entries follows it once they are loaded. */
	protected abstract String getTitleText();

	/** The list fragment, added when the screen is first created. */
	protected abstract Fragment newListFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		CommonApp.getInstance().addActivity(this);
		titleText = getTitleText();
		title = (TextView) findViewById(R.id.title);
		title.setText(titleText);
		findViewById(R.id.back_button).setOnClickListener(this);
		findViewById(R.id.right_button).setVisibility(View.GONE);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, newListFragment(), TAG_LIST).commit();
		}
	}

	/**
	 * Shows the right button with text; a tap on it calls onRightClick.
	 */
	protected void showRightButton(int text) {
		Button right_button = (Button) findViewById(R.id.right_button);
		right_button.setText(text);
		right_button.setVisibility(View.VISIBLE);
		right_button.setOnClickListener(this);
	}

	protected void onRightClick() {
	}

	public void onLoadStart() {
		title.setText(titleText);
	}

	public void onLoadFinish(List<Contact> list) {
		title.setText(titleText + "(" + list.size() + ")");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.right_button:
			onRightClick();
			break;
		default:
			break;
		}
	}
}
