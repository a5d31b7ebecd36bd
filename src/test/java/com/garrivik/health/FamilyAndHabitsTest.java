package com.garrivik.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.FamilyHistoryActivity;
import com.garrivik.medicalcircle.ys.activity.HabitsActivity;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

/** E3: family history (getFamilyHisById / updateFamilyHis) and daily habits (findRest / updateRest). */
@RunWith(RobolectricTestRunner.class)
public class FamilyAndHabitsTest {

	private String me;

	@Before
	public void setUp() {
		Server.start();
		TestData.TEST_DATA = false;
		me = Ui.newUser("家族史用户", 1);
		Ui.signIn(me, "家族史用户");
	}

	private Activity family(String id) {
		Activity a = Robolectric.buildActivity(FamilyHistoryActivity.class, new Intent().putExtra("id", id)).setup().get();
		App.waitFor(() -> a.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 10000);
		return a;
	}

	/** Ticks the rows of the latest multi-select dialog and presses OK. */
	private void tick(int... rows) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView l = (ListView) d.findViewById(R.id.listView);
		for (int r : rows) {
			l.performItemClick(null, r, r);
		}
		d.findViewById(R.id.positive_button).performClick();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void ownerEditsFamilyHistory() {
		Activity a = family(me);
		a.findViewById(R.id.layout03).performClick(); // hypertension
		tick(0, 1);
		App.waitFor(() -> Ui.store().find("family_history", "user_id", me) != null, 10000);
		Ui.settle();
		a.findViewById(R.id.layout06).performClick(); // other: a name, then the generations
		Ui.input("哮喘");
		tick(1);
		App.waitFor(() -> "哮喘".equals(Ui.store().find("family_history", "user_id", me).optString("other")), 10000);
		Ui.settle();

		JSONObject row = Ui.store().find("family_history", "user_id", me);
		assertEquals(3, row.optInt("EH"));
		assertEquals(2, row.optInt("otherMessage"));
		assertEquals(0, row.optInt("DM"));
		Activity again = family(me);
		assertEquals(a.getString(R.string.one_generation) + a.getString(R.string.space) + a.getString(R.string.two_generation),
				text(again, R.id.textView03));
		assertEquals("哮喘", text(again, R.id.title06));
		assertEquals(a.getString(R.string.two_generation), text(again, R.id.textView06));
	}

	@Test
	public void othersFamilyHistoryIsReadOnly() {
		// seed: patient 601 has CHD 1, EH 3, CVA 2
		Activity a = family("601");
		assertEquals(a.getString(R.string.one_generation) + a.getString(R.string.space), text(a, R.id.textView02));
		assertEquals(a.getString(R.string.two_generation), text(a, R.id.textView05));
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.layout03).performClick();
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals(View.GONE, a.findViewById(R.id.imageView03).getVisibility());
	}

	@Test
	public void ownerSetsHabitTimes() {
		Activity a = Robolectric.buildActivity(HabitsActivity.class, new Intent().putExtra("id", me)).setup().get();
		Ui.settle();
		assertEquals(a.getString(R.string.health_not_set), text(a, R.id.getup_text));
		a.findViewById(R.id.layout_getup).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(6, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.settle();
		assertEquals("06:30", text(a, R.id.getup_text));
		assertEquals("06:30", Ui.store().find("rests", "user_id", me).optString("getup_time"));

		Activity again = Robolectric.buildActivity(HabitsActivity.class, new Intent().putExtra("id", me)).setup().get();
		Ui.settle();
		assertEquals("06:30", text(again, R.id.getup_text));
	}

	@Test
	public void othersHabitsAreReadOnly() {
		Activity a = Robolectric.buildActivity(HabitsActivity.class, new Intent().putExtra("id", "601")).setup().get();
		Ui.settle();
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.layout_getup).performClick();
		assertSame(before, ShadowDialog.getLatestDialog());
		assertFalse(a.findViewById(R.id.layout_getup).hasOnClickListeners());
		assertTrue(Ui.store().find("rests", "user_id", "601") == null);
	}
}
