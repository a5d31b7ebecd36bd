package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.fragment.MyServiceFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;

import java.util.List;

/**
 * The clients this doctor serves (MyServiceFragment); the title shows their number once loaded.
 */
public class MyServiceActivity extends BaseNotifActivity implements View.OnClickListener,
		MyServiceFragment.OnUnitContactFragmentListener {

	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		CommonApp.getInstance().addActivity(this);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.ct_my_service_title);
		Button back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		findViewById(R.id.right_button).setVisibility(View.GONE);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new MyServiceFragment()).commit();
		}
	}

	@Override
	public void onLoadStart() {
		title.setText(R.string.ct_my_service_title);
	}

	@Override
	public void onLoadFinish(List<Contact> list) {
		title.setText(getString(R.string.ct_my_service_title) + "(" + list.size() + ")");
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
		Intent it = new Intent(activity, MyServiceActivity.class);
		activity.startActivity(it);
	}
}
