/*
 * Puts four news fragments in a FragmentTabHost under the tags news, science, drug and care, in
 * that order, and opens the first. Each tab uses a tab_indicator view with its label set and its
 * count badge hidden; the back button and the back key both close the screen.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.fragment.DrugIntroductionFragment;
import com.garrivik.fragment.HealthNewsFragment2;
import com.garrivik.fragment.HealthcareFragment2;
import com.garrivik.fragment.MedicalScienceFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;

/**
 * Health news (健康资讯): the four news feeds as tabs, hosted the way DrugsActivity hosts its
 * fragments.
 */
public class HealthConsultationActivity extends BaseNotifActivity implements View.OnClickListener {

	private Button back_button;
	private FragmentTabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_consultation);
		CommonApp.getInstance().addActivity(this);

		back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);

		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before addTab; each selected fragment is shown in realtabcontent.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		tabHost.addTab(tabHost.newTabSpec("news").setIndicator(getIndicator(getString(R.string.health_tab_news))),
				HealthNewsFragment2.class, null);
		tabHost.addTab(tabHost.newTabSpec("science").setIndicator(getIndicator(getString(R.string.health_tab_science))),
				MedicalScienceFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("drug").setIndicator(getIndicator(getString(R.string.health_tab_drug))),
				DrugIntroductionFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("care").setIndicator(getIndicator(getString(R.string.health_tab_care))),
				HealthcareFragment2.class, null);
		tabHost.setCurrentTab(0);
	}

	private View getIndicator(String name) {
		// Inflated without a parent; the tab host attaches it when it is set as the indicator.
		View v = getLayoutInflater().inflate(R.layout.tab_indicator, null);
		((TextView) v.findViewById(R.id.textView)).setText(name);
		// The shared indicator layout has a count badge that these tabs never use.
		v.findViewById(R.id.textView2).setVisibility(View.GONE);
		return v;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first press only, not on key repeats; the event still goes to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		}
	}
}
