package com.garrivik.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AddBloodPressureActivity;
import com.garrivik.medicalcircle.ys.activity.AddBodyWeightActivity;
import com.garrivik.medicalcircle.ys.activity.BloodGlucoseActivity;
import com.garrivik.medicalcircle.ys.activity.BloodOxygenActivity;
import com.garrivik.medicalcircle.ys.activity.BloodPressureActivity;
import com.garrivik.medicalcircle.ys.activity.BodyTemperatureActivity;
import com.garrivik.medicalcircle.ys.activity.BodyWeightActivity;
import com.garrivik.medicalcircle.ys.activity.HeartRateActivity;
import com.garrivik.medicalcircle.ys.activity.UserInfoActivity;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.widget.chart.MyChartView;

/** E2: each measurement's history (list + chart) and its add screen (addCheck, then the list shows it). */
@RunWith(RobolectricTestRunner.class)
public class MeasurementsTest {

	private String me;

	@Before
	public void setUp() {
		Server.start();
		TestData.TEST_DATA = false;
		me = Ui.newUser("自检用户", 1);
		Ui.signIn(me, "自检用户");
	}

	private Activity history(Class<? extends Activity> cls, String id) {
		Activity h = Robolectric.buildActivity(cls, new Intent().putExtra("id", id)).setup().get();
		Ui.settle();
		return h;
	}

	/** Opens the own history, adds a reading through the add screen (the values typed one per input row) and comes back. */
	private Activity addReading(Class<? extends Activity> cls, java.util.function.Consumer<Activity> beforeSave, String... values) {
		Activity h = history(cls, me);
		assertEquals(0, Ui.rows(h, R.id.listView));
		h.findViewById(R.id.add_button).performClick();
		ShadowActivity.IntentForResult it = Ui.started(h);
		Activity add = Ui.open(it);
		int[] rows = { R.id.layout02, R.id.layout03 };
		for (int i = 0; i < values.length; i++) {
			add.findViewById(rows[i]).performClick();
			Ui.input(values[i]);
		}
		if (beforeSave != null) {
			beforeSave.accept(add);
		}
		add.findViewById(R.id.bottom_button).performClick();
		App.waitFor(add::isFinishing, 15000);
		Ui.back(h, it, add);
		return h;
	}

	/** The history shows the one reading in its list, and its chart lays out and draws it. */
	private void assertShows(Activity h, String text) {
		assertEquals(1, Ui.rows(h, R.id.listView));
		App.waitFor(() -> App.texts(h).contains(text), 3000);
		MyChartView chart = (MyChartView) h.findViewById(R.id.chartView);
		assertTrue(chart.getWidth() > 0 && chart.getHeight() > 0);
		Bitmap b = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(b));
	}

	/** The reading is on the server: the history opened again loads it. */
	private JSONObject assertStored(Class<? extends Activity> cls, int type, String text) {
		assertShows(history(cls, me), text);
		List<JSONObject> rows = Ui.store().where("checks", r -> me.equals(r.optString("user_id")) && r.optInt("type") == type);
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	@Test
	public void bloodPressure() {
		assertShows(addReading(BloodPressureActivity.class, null, "135", "85"), "135");
		assertEquals("85", assertStored(BloodPressureActivity.class, 2, "135").optString("value2"));
	}

	@Test
	public void heartRate() {
		assertShows(addReading(HeartRateActivity.class, null, "72"), "72");
		assertStored(HeartRateActivity.class, 1, "72");
	}

	@Test
	public void bloodGlucoseWithMealState() {
		// the state list: row 1 is "2 h after a meal"
		Activity h = addReading(BloodGlucoseActivity.class, add -> {
			ListView states = (ListView) add.findViewById(R.id.listView);
			states.performItemClick(null, 1, 1);
		}, "6.8");
		assertShows(h, "6.8");
		assertEquals("1", assertStored(BloodGlucoseActivity.class, 3, "6.8").optString("value2"));
	}

	@Test
	public void bloodOxygen() {
		assertShows(addReading(BloodOxygenActivity.class, null, "97"), "97");
		assertStored(BloodOxygenActivity.class, 4, "97");
	}

	@Test
	public void bodyTemperature() {
		assertShows(addReading(BodyTemperatureActivity.class, null, "36.8"), "36.8");
		assertStored(BodyTemperatureActivity.class, 0, "36.8");
	}

	@Test
	public void bodyWeightWithHeight() {
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("height", "172").commit();
		assertShows(addReading(BodyWeightActivity.class, null, "68.5"), "68.5");
		assertEquals("172", assertStored(BodyWeightActivity.class, 5, "68.5").optString("value2"));
	}

	@Test
	public void anotherUsersRecordsCannotBeAddedTo() {
		String other = Ui.newUser("别人", 1);
		Activity h = history(BloodPressureActivity.class, other);
		assertEquals(View.GONE, h.findViewById(R.id.add_button).getVisibility());
	}

	@Test
	public void bloodPressureRulesKeepBadReadingsOff() {
		AddBloodPressureActivity add = Robolectric.buildActivity(AddBloodPressureActivity.class,
				new Intent().putExtra("id", me)).setup().get();
		add.findViewById(R.id.bottom_button).performClick();
		assertEquals(add.getString(R.string.please_input_systolic_pressure), ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.layout02).performClick();
		Ui.input("80");
		add.findViewById(R.id.layout03).performClick();
		Ui.input("120");
		add.findViewById(R.id.bottom_button).performClick();
		assertEquals(add.getString(R.string.blood_pressure_error), ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.layout02).performClick();
		Ui.input("230");
		add.findViewById(R.id.bottom_button).performClick();
		assertEquals(add.getString(R.string.blood_pressure_large_error), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertTrue(Ui.store().where("checks", r -> me.equals(r.optString("user_id"))).isEmpty());
	}

	@Test
	public void weightWithoutHeightSendsTheUserToHisInfo() {
		AddBodyWeightActivity add = Robolectric.buildActivity(AddBodyWeightActivity.class,
				new Intent().putExtra("id", me)).setup().get();
		add.findViewById(R.id.layout02).performClick();
		Ui.input("70");
		add.findViewById(R.id.bottom_button).performClick();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.positive_button).performClick();
		assertEquals(UserInfoActivity.class.getName(), App.nextStarted(add, 3000).getComponent().getClassName());
		assertTrue(Ui.store().where("checks", r -> me.equals(r.optString("user_id"))).isEmpty());
	}

	@Test
	public void serverRefusalIsShown() {
		// signed in as a user the server does not know: addCheck fails with its code and desc
		Ui.signIn("999999", "无此人");
		AddBloodPressureActivity add = Robolectric.buildActivity(AddBloodPressureActivity.class,
				new Intent().putExtra("id", "999999")).setup().get();
		add.findViewById(R.id.layout02).performClick();
		Ui.input("120");
		add.findViewById(R.id.layout03).performClick();
		Ui.input("80");
		add.findViewById(R.id.bottom_button).performClick();
		Ui.settle();
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}
}
