/*
 * Opens the family-history and habits screens through Timeline, either as the owner or from
 * another user's card. The owner edits them through dialogs: ticking generations for a condition
 * or picking a time. Each edit is read back from the store and from a freshly reopened screen. On
 * another user's screen, clicks open no dialog and nothing is written.
 */
package com.garrivik.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.FamilyHistoryActivity;
import com.garrivik.medicalcircle.ys.activity.HabitsActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** Family history (getFamilyHisById / updateFamilyHis) and daily habits (findRest / updateRest). */
@RunWith(RobolectricTestRunner.class)
public class FamilyAndHabitsTest {

	private String me;

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("家族史用户", 0);
	}

	/**
	 * Waits for scrollView to become visible, so callers get the screen after its content has
	 * loaded.
	 */
	private Activity family(Activity a) {
		App.visible(a, R.id.scrollView);
		return a;
	}

	/** Ticks the rows of the latest multi-select dialog and presses OK. */
	private void tick(int... rows) {
		for (int r : rows) {
			App.pick(r);
		}
		App.ok();
	}

	@Test
	public void ownerEditsFamilyHistory() {
		Activity a = family(Timeline.own(Timeline.FAMILY, FamilyHistoryActivity.class));
		a.findViewById(R.id.layout03).performClick(); // hypertension
		tick(0, 1);
		// Waits for the first write and lets the screen settle, so the second edit starts from the
		// saved state.
		Stand.awaitRow("family_history", r -> me.equals(r.optString("user_id")));
		App.settle();
		// The other-condition row asks for a name first, then shows the generation dialog.
		a.findViewById(R.id.layout06).performClick(); // other: a name, then the generations
		App.input("哮喘");
		tick(1);
		// The typed name is stored in other, and the generations go separately into otherMessage.
		App.waitFor(() -> "哮喘".equals(Stand.store().find("family_history", "user_id", me).optString("other")), 10000);
		App.settle();

		JSONObject row = Stand.store().find("family_history", "user_id", me);
		// Ticking rows 0 and 1 stored 3, and ticking row 1 alone stored 2; DM, never touched,
		// stays 0.
		assertEquals(3, row.optInt("EH"));
		assertEquals(2, row.optInt("otherMessage"));
		assertEquals(0, row.optInt("DM"));
		Activity again = family(Timeline.own(Timeline.FAMILY, FamilyHistoryActivity.class));
		// The value 3 reads back as both generation labels with a space between them.
		assertEquals(a.getString(R.string.one_generation) + a.getString(R.string.space) + a.getString(R.string.two_generation),
				App.text(again, R.id.textView03));
		assertEquals("哮喘", App.text(again, R.id.title06));
		assertEquals(a.getString(R.string.two_generation), App.text(again, R.id.textView06));
	}

	@Test
	public void othersFamilyHistoryIsReadOnly() {
		// seed: patient 601 has CHD 1, EH 3, CVA 2
		Activity a = family(Timeline.onCard("601", R.id.layout_family, FamilyHistoryActivity.class));
		// Seeded CHD 1 shows one_generation followed by a space; CVA 2 shows two_generation alone.
		assertEquals(a.getString(R.string.one_generation) + a.getString(R.string.space), App.text(a, R.id.textView02));
		assertEquals(a.getString(R.string.two_generation), App.text(a, R.id.textView05));
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.layout03).performClick();
		// The latest dialog is unchanged, so the click opened none; the row's edit arrow is GONE
		// as well.
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals(View.GONE, a.findViewById(R.id.imageView03).getVisibility());
	}

	@Test
	public void ownerSetsHabitTimes() {
		Activity a = Timeline.own(Timeline.HABITS, HabitsActivity.class);
		App.settle();
		assertEquals(a.getString(R.string.health_not_set), App.text(a, R.id.getup_text));
		a.findViewById(R.id.layout_getup).performClick();
		// Picks 6:30; both the label and the stored getup_time are zero-padded to "06:30".
		App.pickTime(0, 0, 0, 6, 30);
		App.settle();
		assertEquals("06:30", App.text(a, R.id.getup_text));
		assertEquals("06:30", Stand.store().find("rests", "user_id", me).optString("getup_time"));

		// A reopened screen loads the saved time back from the server.
		Activity again = Timeline.own(Timeline.HABITS, HabitsActivity.class);
		App.settle();
		assertEquals("06:30", App.text(again, R.id.getup_text));
	}

	@Test
	public void othersHabitsAreReadOnly() {
		Activity a = Timeline.onCard("601", R.id.layout_habits, HabitsActivity.class);
		App.settle();
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.layout_getup).performClick();
		assertSame(before, ShadowDialog.getLatestDialog());
		// Another user's row has no click listener at all, and merely viewing creates no rests row
		// for 601.
		assertFalse(a.findViewById(R.id.layout_getup).hasOnClickListeners());
		assertTrue(Stand.store().find("rests", "user_id", "601") == null);
	}
}
