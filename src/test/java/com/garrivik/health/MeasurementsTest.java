package com.garrivik.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
import com.garrivik.medicalcircle.ys.activity.SelfCheckActivity;
import com.garrivik.medicalcircle.ys.activity.UserInfoActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;
import com.garrivik.widget.chart.MyChartView;

/** Each measurement's history (list + chart) and its add screen (addCheck, then the list shows it). */
@RunWith(RobolectricTestRunner.class)
public class MeasurementsTest {

	private String me;

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("自检用户", 0);
	}

	/** The measurement's history from its row of the self-check hub, loaded. */
	private Activity history(Activity hub, int row) {
		hub.findViewById(row).performClick();
		Activity h = App.follow(hub, 3000);
		App.settle();
		return h;
	}

	/** The own history, as the user opens it: the ＋ menu's self-check hub, then the measurement's row. */
	private Activity own(int row) {
		return history(Timeline.own(Timeline.SELF_CHECK, SelfCheckActivity.class), row);
	}

	/** Opens the own history, adds a reading through the add screen (the values typed one per input row) and comes back. */
	private Activity addReading(int row, Consumer<Activity> beforeSave, String... values) {
		Activity h = own(row);
		assertEquals(0, App.count(h, R.id.listView));
		h.findViewById(R.id.add_button).performClick();
		ShadowActivity.IntentForResult it = App.started(h);
		Activity add = App.launch(it.intent);
		int[] rows = { R.id.layout02, R.id.layout03 };
		for (int i = 0; i < values.length; i++) {
			add.findViewById(rows[i]).performClick();
			App.input(values[i]);
		}
		if (beforeSave != null) {
			beforeSave.accept(add);
		}
		add.findViewById(R.id.bottom_button).performClick();
		App.waitFor(add::isFinishing, 15000);
		App.back(h, it, add);
		return h;
	}

	/** The history shows the one reading in its list, and its chart lays out and draws it. */
	private void assertShows(Activity h, String text) {
		assertEquals(1, App.count(h, R.id.listView));
		App.waitFor(() -> App.texts(h).contains(text), 3000);
		MyChartView chart = (MyChartView) h.findViewById(R.id.chartView);
		assertTrue(chart.getWidth() > 0 && chart.getHeight() > 0);
		Bitmap b = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(b));
	}

	/** The reading is on the server: the history opened again loads it. */
	private JSONObject assertStored(int row, int type, String text) {
		assertShows(own(row), text);
		List<JSONObject> rows = Stand.store().where("checks", r -> me.equals(r.optString("user_id")) && r.optInt("type") == type);
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	/** Adds the reading on the screen: its history shows it, also opened again from the server, which holds it. */
	private JSONObject added(int row, int type, Consumer<Activity> beforeSave, String... values) {
		assertShows(addReading(row, beforeSave, values), values[0]);
		return assertStored(row, type, values[0]);
	}

	@Test
	public void eachMeasurementIsAddedAndShown() {
		assertEquals("85", added(R.id.layout_blood_pressure, 2, null, "135", "85").optString("value2"));
		added(R.id.layout_heart_rate, 1, null, "72");
		// the state list: row 1 is "2 h after a meal"
		assertEquals("1", added(R.id.layout_blood_glucose, 3, add -> {
			ListView states = (ListView) add.findViewById(R.id.listView);
			states.performItemClick(null, 1, 1);
		}, "6.8").optString("value2"));
		added(R.id.layout_blood_oxygen, 4, null, "97");
		added(R.id.layout_body_temperature, 0, null, "36.8");
		Stand.prefs().edit().putString("height", "172").commit();
		assertEquals("172", added(R.id.layout_body_weight, 5, null, "68.5").optString("value2"));
	}

	@Test
	public void anotherUsersRecordsCannotBeAddedTo() {
		String other = Stand.newUser("别人", 1);
		Activity h = history(Timeline.onCard(other, R.id.layout_self_check, SelfCheckActivity.class), R.id.layout_blood_pressure);
		assertEquals(View.GONE, h.findViewById(R.id.add_button).getVisibility());
	}

	@Test
	public void bloodPressureRulesKeepBadReadingsOff() {
		AddBloodPressureActivity add = Robolectric.buildActivity(AddBloodPressureActivity.class,
				new Intent().putExtra("id", me)).setup().get();
		add.findViewById(R.id.bottom_button).performClick();
		assertEquals(add.getString(R.string.please_input_systolic_pressure), ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.layout02).performClick();
		App.input("80");
		add.findViewById(R.id.layout03).performClick();
		App.input("120");
		add.findViewById(R.id.bottom_button).performClick();
		assertEquals(add.getString(R.string.blood_pressure_error), ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.layout02).performClick();
		App.input("230");
		add.findViewById(R.id.bottom_button).performClick();
		assertEquals(add.getString(R.string.blood_pressure_large_error), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertTrue(Stand.store().where("checks", r -> me.equals(r.optString("user_id"))).isEmpty());
	}

	@Test
	public void weightWithoutHeightSendsTheUserToHisInfo() {
		AddBodyWeightActivity add = Robolectric.buildActivity(AddBodyWeightActivity.class,
				new Intent().putExtra("id", me)).setup().get();
		add.findViewById(R.id.layout02).performClick();
		App.input("70");
		add.findViewById(R.id.bottom_button).performClick();
		App.ok();
		assertEquals(UserInfoActivity.class.getName(), App.nextStarted(add, 3000).getComponent().getClassName());
		assertTrue(Stand.store().where("checks", r -> me.equals(r.optString("user_id"))).isEmpty());
	}

	@Test
	public void aWeightThatIsNoNumberIsRefused() {
		AddBodyWeightActivity add = Robolectric.buildActivity(AddBodyWeightActivity.class,
				new Intent().putExtra("id", me)).setup().get();
		add.findViewById(R.id.layout02).performClick();
		App.input(".");
		assertEquals(add.getString(R.string.weight_error), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void serverRefusalIsShown() throws Exception {
		// signed in as a user the server does not know: addCheck fails with its code and desc
		Stand.signIn(new JSONObject().put("id", "999999").put("name", "无此人"));
		AddBloodPressureActivity add = Robolectric.buildActivity(AddBloodPressureActivity.class,
				new Intent().putExtra("id", "999999")).setup().get();
		add.findViewById(R.id.layout02).performClick();
		App.input("120");
		add.findViewById(R.id.layout03).performClick();
		App.input("80");
		add.findViewById(R.id.bottom_button).performClick();
		App.settle();
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}
}
