/*
 * Shows one hospital, named by the hos_name extra in the title, with two tabs holding
 * DoctorListFragment and HospitalDynamicsFragment, both added with no arguments. onCreate reads
 * the intent extras before initViews, because initViews puts hos_name in the title.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.fragment.DoctorListFragment;
import com.garrivik.fragment.HospitalDynamicsFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;

/**
 * 某医院的医生与动态
 */
public class DoctorSearchActivity6 extends FragmentActivity implements
		View.OnClickListener {
	private Button back_button;
	private TextView title_textView;
	private ClientController controller;
	private android.support.v4.app.FragmentTabHost tabHost;

	private String hi_id;
	private String hos_name;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_search6);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		getIntentInfo();
		initViews();
		setListener();
	}

	private void getIntentInfo() {
		Intent intent = getIntent();
		// Expects extras on the intent; getExtras() returns null when there are none, and this
		// call would then throw.
		hi_id = intent.getExtras().getString("hi_id");
		hos_name = intent.getExtras().getString("hos_name");
	}

	private void initViews() {
		title_textView = (TextView) findViewById(R.id.title_textView);
		title_textView.setText(hos_name);
		back_button = (Button) findViewById(R.id.back_button);
		tabHost = (android.support.v4.app.FragmentTabHost) findViewById(android.R.id.tabhost);
		// FragmentTabHost must be set up before tabs are added; realtabcontent is the container
		// the tab fragments are placed in.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		tabHost.addTab(
				tabHost.newTabSpec("tab1").setIndicator(
						getIndicator(getString(R.string.hospital_doctor))),
				DoctorListFragment.class, null);
		tabHost.addTab(
				tabHost.newTabSpec("tab2").setIndicator(
						getIndicator(getString(R.string.hospital_dynamics))),
				HospitalDynamicsFragment.class, null);

		// The doctor tab is shown first.
		tabHost.setCurrentTab(0);

		// The divider drawable is set only on API level 11 and above.
		if (Build.VERSION.SDK_INT >= 11) {
			// 设置分割线样式
		 tabHost.getTabWidget().setDividerDrawable(R.color.white);
		}
	}

	/**
	 * Inflates one tab label from tab_indicator, hiding its second text view and showing the given
	 * name.
	 */
	private View getIndicator(String name) {
		View mView = getLayoutInflater().inflate(R.layout.tab_indicator, null);
		TextView textView = (TextView) mView.findViewById(R.id.textView);
		TextView textView2 = (TextView) mView.findViewById(R.id.textView2);
		textView2.setVisibility(View.GONE);
		textView.setText(name);
		return mView;
	}

	private void setListener() {
		back_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		default:
			break;
		}
	}

	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
}
