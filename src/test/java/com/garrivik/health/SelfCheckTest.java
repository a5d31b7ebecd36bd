/*
 * Checks the self-check hub's navigation and the calendar's period filtering. The hub's rows must
 * pass the viewed patient's id, not the signed-in doctor's, to every measurement screen. The
 * calendar test inserts readings straight into the store at two chosen dates. It then switches the
 * period to see which readings are listed.
 */
package com.garrivik.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.BloodGlucoseActivity;
import com.garrivik.medicalcircle.ys.activity.BloodOxygenActivity;
import com.garrivik.medicalcircle.ys.activity.BloodPressureActivity;
import com.garrivik.medicalcircle.ys.activity.BodyTemperatureActivity;
import com.garrivik.medicalcircle.ys.activity.BodyWeightActivity;
import com.garrivik.medicalcircle.ys.activity.HeartRateActivity;
import com.garrivik.medicalcircle.ys.activity.SelfCheckActivity;
import com.garrivik.medicalcircle.ys.activity.SelfCheckCalenderActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** The self-check hub opens each measurement and the calendar; the calendar lists a period's records of all types. */
@RunWith(RobolectricTestRunner.class)
public class SelfCheckTest {

	private String doctor;
	private String patient;

	@Before
	public void setUp() {
		Server.start();
		// A doctor is signed in while a separate patient is viewed, so an id mix-up between the
		// two would show.
		doctor = Stand.signedIn("日历医生", 0);
		patient = Stand.newUser("日历患者", 1);
	}

	@Test
	public void hubOpensEachMeasurementOfTheUser() {
		Activity hub = Robolectric.buildActivity(SelfCheckActivity.class, new Intent().putExtra("id", patient)).setup().get();
		// These arrays run in parallel: row i must open screens[i]. Adding a hub row needs an
		// entry in both arrays at the same index.
		int[] rows = { R.id.layout_blood_pressure, R.id.layout_heart_rate, R.id.layout_blood_glucose, R.id.layout_blood_oxygen,
				R.id.layout_body_temperature, R.id.layout_body_weight, R.id.layout_calender };
		Class<?>[] screens = { BloodPressureActivity.class, HeartRateActivity.class, BloodGlucoseActivity.class,
				BloodOxygenActivity.class, BodyTemperatureActivity.class, BodyWeightActivity.class, SelfCheckCalenderActivity.class };
		for (int i = 0; i < rows.length; i++) {
			hub.findViewById(rows[i]).performClick();
			Intent it = App.nextStarted(hub, 2000);
			assertEquals(screens[i].getName(), it.getComponent().getClassName());
			// Every screen receives the patient's id as the id extra.
			assertEquals(patient, it.getStringExtra("id"));
		}
	}

	/**
	 * Writes a reading directly to the checks table with the patient as owner. The time is
	 * formatted as yyyy-MM-dd HH:mm:ss and the unit is left empty.
	 */
	private void check(int type, Date time, String v1, String v2) throws Exception {
		Stand.store().insert("checks", new JSONObject().put("user_id", patient).put("type", type)
				.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time)).put("value1", v1).put("value2", v2).put("unit", ""));
	}

	@Test
	public void calendarListsThePeriodsRecordsOfAllTypes() throws Exception {
		Calendar c = Calendar.getInstance();
		Date now = c.getTime();
		// another day of the same year
		if (c.get(Calendar.DAY_OF_YEAR) == 1) {
			c.set(Calendar.MONTH, Calendar.DECEMBER);
			c.set(Calendar.DAY_OF_MONTH, 31);
		} else {
			c.set(Calendar.DAY_OF_YEAR, 1);
		}
		// A blood-pressure reading (type 2) at now, and a heart-rate reading (type 1) on the other
		// date.
		check(2, now, "128", "82");
		check(1, c.getTime(), "66", "");

		Activity cal = Robolectric.buildActivity(SelfCheckCalenderActivity.class, new Intent().putExtra("id", patient)).setup().get();
		App.settle();
		// The calendar's opening period takes in now but not the other date, so only the 128
		// reading is listed.
		assertEquals(1, App.count(cal, R.id.listView));
		App.waitFor(() -> App.texts(cal).contains("128"), 3000);

		// Widening to the year brings in both readings, so the 66 reading now appears.
		cal.findViewById(R.id.button04).performClick(); // year
		App.settle();
		assertEquals(2, App.count(cal, R.id.listView));
		App.waitFor(() -> App.texts(cal).contains("66"), 3000);

		cal.findViewById(R.id.leftButton).performClick(); // the year before
		App.settle();
		// The previous year holds no readings. The empty view shows while the date bar stays
		// visible, so the period can still be changed.
		assertEquals(0, App.count(cal, R.id.listView));
		assertEquals(View.VISIBLE, cal.findViewById(R.id.empty).getVisibility());
		assertTrue(cal.findViewById(R.id.date_layout).isShown());
	}
}
