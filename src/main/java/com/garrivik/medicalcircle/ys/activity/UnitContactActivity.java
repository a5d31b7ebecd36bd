package com.garrivik.medicalcircle.ys.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.fragment.UnitContactFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;

import java.util.List;

/**
 * The colleagues of one workplace (extra "workplace", which UnitContactFragment reads from this
 * intent). The title is the workplace, followed by the number of colleagues once loaded.
 */
public class UnitContactActivity extends BaseNotifActivity implements View.OnClickListener,
		UnitContactFragment.OnUnitContactFragmentListener {

	private TextView title;
	private String workplace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		CommonApp.getInstance().addActivity(this);
		workplace = getIntent().getStringExtra("workplace");
		if (TextUtils.isEmpty(workplace)) {
			workplace = getString(R.string.ct_unit_contact_title);
		}
		title = (TextView) findViewById(R.id.title);
		title.setText(workplace);
		Button back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		findViewById(R.id.right_button).setVisibility(View.GONE);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new UnitContactFragment()).commit();
		}
	}

	@Override
	public void onLoadStart() {
		title.setText(workplace);
	}

	@Override
	public void onLoadFinish(List<Contact> list) {
		title.setText(workplace + "(" + list.size() + ")");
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
}
