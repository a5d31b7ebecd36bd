/*
 * Collects up to four search criteria, each filled in by a SelectAreaActivity round trip and shown
 * on the form, then passes them to ClientController.goDoctorSearchResultActivity. A row tap starts
 * the picker with the matching type, onActivityResult stores the returned text in the field for
 * that request code, and showValues redraws all four rows. The city answer is trimmed by toCity
 * before it is stored, and empty criteria are shown as health_any and sent as null.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;

/**
 * Doctor search form: city, profession, department and title are picked with SelectAreaActivity
 * (its type is also the request code, the choice comes back in "data"), then the search runs in
 * DoctorSearchResultActivity. A criterion left unset matches every doctor.
 */
public class DoctorSearchActivity extends BaseNotifActivity implements View.OnClickListener {

	/** SelectAreaActivity types: province (then its city), profession, title, department. */
	private static final int TYPE_CITY = SelectAreaActivity.REQUEST_PROVINCE;
	private static final int TYPE_PROFESSION = SelectAreaActivity.REQUEST_PERFESSIONAL;
	private static final int TYPE_POSITION = SelectAreaActivity.REQUEST_TITLE;
	private static final int TYPE_DEPARTMENT = SelectAreaActivity.REQUEST_DEPARTMENT;

	private Button back_button;
	private Button search_button;
	private TextView city_text, profession_text, department_text, position_text;
	private ClientController controller;

	/**
	 * Current criteria; null or empty means unset.
	 */
	private String city;
	private String profession;
	private String department;
	private String position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_search);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());

		back_button = (Button) findViewById(R.id.back_button);
		search_button = (Button) findViewById(R.id.search_button);
		city_text = (TextView) findViewById(R.id.city_text);
		profession_text = (TextView) findViewById(R.id.profession_text);
		department_text = (TextView) findViewById(R.id.department_text);
		position_text = (TextView) findViewById(R.id.position_text);

		back_button.setOnClickListener(this);
		search_button.setOnClickListener(this);
		findViewById(R.id.layout_city).setOnClickListener(this);
		findViewById(R.id.layout_profession).setOnClickListener(this);
		findViewById(R.id.layout_department).setOnClickListener(this);
		findViewById(R.id.layout_position).setOnClickListener(this);
		showValues();
	}

	private void showValues() {
		showValue(city_text, city);
		showValue(profession_text, profession);
		showValue(department_text, department);
		showValue(position_text, position);
	}

	private void showValue(TextView textView, String value) {
		// Null and empty both show health_any, so an unset row and one cleared by an empty answer
		// look the same.
		textView.setText(TextUtils.isEmpty(value) ? getString(R.string.health_any) : value);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first press only, not on key repeats; the event is still handed to the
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
		case R.id.layout_city:
			controller.goSelectAreaActivity(this, TYPE_CITY, "");
			break;
		case R.id.layout_profession:
			controller.goSelectAreaActivity(this, TYPE_PROFESSION, "");
			break;
		case R.id.layout_department:
			controller.goSelectAreaActivity(this, TYPE_DEPARTMENT, "");
			break;
		case R.id.layout_position:
			controller.goSelectAreaActivity(this, TYPE_POSITION, "");
			break;
		case R.id.search_button:
			// Empty strings become null here, so the result screen gets null for every unset
			// criterion.
			controller.goDoctorSearchResultActivity(this, emptyToNull(city), emptyToNull(profession),
					emptyToNull(department), emptyToNull(position));
			break;
		}
	}

	private static String emptyToNull(String s) {
		return TextUtils.isEmpty(s) ? null : s;
	}

	/**
	 * The city picker answers with the province followed by the city ("广东广州市"), or the province
	 * alone when it has no cities ("北京"). The search needs the city, so the province is cut off.
	 */
	private String toCity(String area) {
		for (String province : getResources().getStringArray(R.array.province)) {
			// The length test keeps an answer that is only a province: if the array holds P and
			// the answer is exactly P, nothing is cut and P is returned; for PC, C is returned.
			// The first matching province in array order wins.
			if (area.startsWith(province) && area.length() > province.length()) {
				return area.substring(province.length());
			}
		}
		// No province matches, or the answer is empty: the text is kept as it is.
		return area;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or a missing intent leaves every criterion unchanged.
		if (resultCode == RESULT_OK && data != null) {
			String value = data.getStringExtra("data");
			if (value == null) {
				// A missing extra clears the criterion, which then shows health_any and is sent as
				// null.
				value = "";
			}
			switch (requestCode) {
			case TYPE_CITY:
				city = toCity(value);
				break;
			case TYPE_PROFESSION:
				profession = value;
				break;
			case TYPE_DEPARTMENT:
				department = value;
				break;
			case TYPE_POSITION:
				position = value;
				break;
			}
			showValues();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
