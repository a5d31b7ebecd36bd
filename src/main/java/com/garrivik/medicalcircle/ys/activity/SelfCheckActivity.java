package com.garrivik.medicalcircle.ys.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;

/**
 * Self-check hub of the user in extra "id": one row for each of the six measurements and one for
 * the calendar of all records. Each row opens its screen for the same user.
 */
public class SelfCheckActivity extends BaseNotifActivity implements View.OnClickListener {

	private Button back_button;
	private ClientController controller;
	private String targetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_check);
		CommonApp.getInstance().addActivity(this);

		controller = ClientController.getController(getApplicationContext());
		targetId = getIntent().getStringExtra("id");

		back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		findViewById(R.id.layout_blood_pressure).setOnClickListener(this);
		findViewById(R.id.layout_heart_rate).setOnClickListener(this);
		findViewById(R.id.layout_blood_glucose).setOnClickListener(this);
		findViewById(R.id.layout_blood_oxygen).setOnClickListener(this);
		findViewById(R.id.layout_body_temperature).setOnClickListener(this);
		findViewById(R.id.layout_body_weight).setOnClickListener(this);
		findViewById(R.id.layout_calender).setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
		case R.id.layout_blood_pressure:// 血压
			controller.goBloodPressureActivity(this, targetId);
			break;
		case R.id.layout_heart_rate:// 心率
			controller.goHeartRateActivity(this, targetId);
			break;
		case R.id.layout_blood_glucose:// 血糖
			controller.goBloodGlucoseActivity(this, targetId);
			break;
		case R.id.layout_blood_oxygen:// 血氧
			controller.goBloodOxygenActivity(this, targetId);
			break;
		case R.id.layout_body_temperature:// 体温
			controller.goBodyTemperatureActivity(this, targetId);
			break;
		case R.id.layout_body_weight:// 体重
			controller.goBodyWeightActivity(this, targetId);
			break;
		case R.id.layout_calender:// 自检日历
			controller.goSelfCheckCalenderActivity(this, targetId);
			break;
		default:
			break;
		}
	}
}
