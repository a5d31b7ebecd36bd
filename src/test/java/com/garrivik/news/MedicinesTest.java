/*
 * Drives the medicine dictionary, finding drugs by disease, the brand zone and the drug sheet. It
 * also checks two failure paths: an unknown drug id, and an answer that arrives after its screen
 * is gone. The helpers work on the list's own adapter rows, which exclude headers. App.click
 * positions, in contrast, include header rows, so the tests add the header count when moving from
 * one to the other. Expected rows always come from Stand.store() tables, and a short screen size
 * makes the lists scroll so the side-bar jump is visible in getFirstVisiblePosition.
 */
package com.garrivik.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.garrivik.bean.BrandZone;
import com.garrivik.bean.MedicineDic;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.BrandZoneActivity;
import com.garrivik.medicalcircle.ys.activity.DrugsActivity;
import com.garrivik.medicalcircle.ys.activity.DrugsDetail;
import com.garrivik.medicalcircle.ys.activity.ExpandableListview;
import com.garrivik.medicalcircle.ys.activity.MedicineDictionaryActivity;
import com.garrivik.medicalcircle.ys.activity.RelateDrugsBrandActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;
import com.garrivik.widget.SideBar;

import stubserver.StubServer;

/** The medicine dictionary (A-Z list, side-bar jump, drug sheet), find by disease, and the brand zone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h240dp") // a short screen, so that the lists scroll
public class MedicinesTest {

	/**
	 * The side bar's letters in order: '#' first and then A to Z, 27 bands in all. touchLetter
	 * uses a letter's index here to find the height where that letter is drawn.
	 */
	private static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	@Before
	public void setUp() {
		Server.start();
		Stand.signedIn("药典医生", 0);
	}

	private Activity dictionary() {
		// setup runs the activity through create, start and resume before the list starts loading.
		Activity a = Robolectric.buildActivity(MedicineDictionaryActivity.class).setup().get();
		int drugs = Stand.store().table("drugs").size();
		// The dictionary is treated as loaded only when every row of the drugs table is in the
		// adapter.
		App.waitFor(() -> App.count(a, R.id.listView) == drugs, 10000);
		return a;
	}

	private static Object item(Activity a, int row) {
		// Rows here are adapter indexes without header rows.
		return App.adapter(a, R.id.listView).getItem(row);
	}

	/** The first letter of a drug's or a maker's sort key. */
	private static char initial(Activity a, int row) {
		Object o = item(a, row);
		// Handles a drug or a maker row; any other item type fails the cast, and an empty sort key
		// fails charAt(0).
		return (o instanceof MedicineDic ? ((MedicineDic) o).getSortKey() : ((BrandZone) o).getSortKey()).toUpperCase().charAt(0);
	}

	/** The row of the list's first item of its second letter. */
	private static int secondLetter(Activity a) {
		int first = 0;
		// Scans until the initial changes. For initials A, A, B the result is row 2. If every row
		// shares one letter, the scan runs past the end of the adapter.
		while (initial(a, first) == initial(a, 0)) {
			first++;
		}
		return first;
	}

	/** Touches the letter on the screen's side bar; returns the list's first visible position afterwards. */
	private int touchLetter(Activity a, char letter) {
		SideBar bar = (SideBar) a.findViewById(R.id.sideBar);
		// Aims at the middle of the letter's band. For a bar 540 high and 'B' at index 2, y = 540
		// × 2.5 / 27 = 50.
		float y = bar.getHeight() * (LETTERS.indexOf(letter) + 0.5f) / LETTERS.length();
		// A down and an up at the bar's horizontal centre make a complete touch on that letter.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
		ListView l = (ListView) a.findViewById(R.id.listView);
		// Five 20 ms frames give the list time to scroll and lay out before its first visible
		// position is read.
		for (int i = 0; i < 5; i++) {
			App.frame();
		}
		return l.getFirstVisiblePosition();
	}

	/** The drug sheet of the started intent shows the drug of that id. */
	private void assertSheet(Activity from, int id) throws Exception {
		Intent it = App.nextStarted(from, 3000);
		assertEquals(DrugsDetail.class.getName(), it.getComponent().getClassName());
		// The drug id travels as an int extra.
		assertEquals(id, it.getExtras().getInt("id"));
		Activity sheet = App.launch(it);
		JSONObject drug = Stand.store().find("drugs", "id", id);
		// The sheet is filled by a request, so the test waits for the drug's indications text
		// before checking its name.
		App.waitFor(() -> App.texts(sheet).contains(drug.optString("indications")), 10000);
		assertTrue(App.texts(sheet).contains(drug.optString("name")));
	}

	@Test
	public void dictionaryJumpsByLetterAndOpensADrugSheet() throws Exception {
		Activity a = dictionary();
		// the second letter of the list: its first drug
		int first = secondLetter(a);
		// The jump must put the letter's first drug at the top of the list, three header rows
		// below position 0.
		assertEquals(3 + first, touchLetter(a, initial(a, first))); // 3 rows above the drugs: refresh, find drugs, brand zone

		// The item is read by adapter index, while the click uses the list position, which is
		// three higher.
		MedicineDic d = (MedicineDic) item(a, first);
		App.click(a, R.id.listView, 3 + first);
		assertSheet(a, d.getId());
	}

	@Test
	public void findDrugsByDisease() throws Exception {
		Activity a = dictionary();
		// Position 1 is the "find drugs" header row.
		App.click(a, R.id.listView, 1);
		Intent it = App.nextStarted(a, 3000);
		assertEquals(ExpandableListview.class.getName(), it.getComponent().getClassName());
		Activity find = App.launch(it);
		ExpandableListView groups = (ExpandableListView) find.findViewById(android.R.id.list);
		// The adapter is null until the categories arrive; the group count must then match the
		// symptoms table.
		App.waitFor(() -> groups.getExpandableListAdapter() != null
				&& groups.getExpandableListAdapter().getGroupCount() == Stand.store().table("symptoms").size(), 10000);

		// the first category opens into its diseases
		JSONObject category = Stand.store().table("symptoms").get(0);
		// The diseases expected under the first category are those with the same type_id.
		List<JSONObject> illnesses = Stand.store().where("illness", i -> i.optInt("type_id") == category.optInt("type_id"));
		// Flat position 0 is the first group's header, and clicking it expands the group.
		groups.performItemClick(null, 0, 0);
		App.waitFor(() -> groups.getExpandableListAdapter().getChildrenCount(0) == illnesses.size(), 10000);
		JSONObject illness = illnesses.get(0);
		// Once group 0 is expanded, flat position 1 is its first disease.
		groups.performItemClick(null, 1, 1);
		Intent disease = App.nextStarted(find, 3000);
		assertEquals(DrugsActivity.class.getName(), disease.getComponent().getClassName());
		assertEquals(illness.optInt("id"), disease.getExtras().getInt("id"));

		Activity page = App.launch(disease);
		// The disease page shows the illness content once its request is answered.
		App.waitFor(() -> App.texts(page).contains(illness.optString("content")), 10000);
		((FragmentTabHost) page.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// The pattern matches the id only as a whole element of the illness array. For id 12,
		// "[3,12,40]" matches, but "[112]" does not.
		List<JSONObject> drugs = Stand.store().where("drugs", dr -> dr.optJSONArray("illness") != null
				&& dr.optJSONArray("illness").toString().matches(".*[\\[,]" + illness.optInt("id") + "[,\\]].*"));
		App.waitFor(() -> {
			// The drugs tab's list is looked up on each check, because it is null until that tab's
			// view exists.
			ListView l = (ListView) page.findViewById(R.id.listView);
			return l != null && l.getAdapter() != null && l.getAdapter().getCount() == drugs.size();
		}, 10000);
		assertTrue(App.texts(page).contains(drugs.get(0).optString("name")));
		// This list has no header row, so position 0 is the first drug.
		App.click(page, R.id.listView, 0);
		assertSheet(page, drugs.get(0).optInt("id"));
	}

	@Test
	public void brandZoneListsMakersAndTheirDrugs() throws Exception {
		Activity a = dictionary();
		// Position 2 is the brand zone header row.
		App.click(a, R.id.listView, 2);
		Intent it = App.nextStarted(a, 3000);
		assertEquals(BrandZoneActivity.class.getName(), it.getComponent().getClassName());
		Activity brands = App.launch(it);
		App.waitFor(() -> App.count(brands, R.id.listView) > 1, 10000);

		int first = secondLetter(brands);
		// The maker list has a single refresh header above its rows, so the expected position is
		// first + 1.
		assertEquals(1 + first, touchLetter(brands, initial(brands, first))); // 1 row above the makers: refresh

		// the footer row is no maker
		App.click(brands, R.id.listView, ((ListView) brands.findViewById(R.id.listView)).getCount() - 1);
		// Tapping the last position, which is the footer, must start no screen.
		assertNull(shadowOf(brands).getNextStartedActivity());

		String vender = ((BrandZone) item(brands, first)).getName();
		App.click(brands, R.id.listView, 1 + first);
		Intent maker = App.nextStarted(brands, 3000);
		assertEquals(RelateDrugsBrandActivity.class.getName(), maker.getComponent().getClassName());
		Activity list = App.launch(maker);
		// The maker's drugs are the rows whose vender equals the tapped maker's name.
		List<JSONObject> drugs = Stand.store().where("drugs", d -> vender.equals(d.optString("vender")));
		// The maker's list is complete when its row count equals the number of those drugs.
		App.waitFor(() -> ((ListView) list.findViewById(R.id.listView)).getCount() == drugs.size(), 10000);
		App.waitFor(() -> App.texts(list).contains(drugs.get(0).optString("name")), 3000);
		App.click(list, R.id.listView, 0);
		assertSheet(list, drugs.get(0).optInt("id"));
	}

	@Test
	public void unknownDrugIsReported() {
		// Id 987654 is taken not to exist in the drugs table; the sheet then reports that the
		// server cannot be reached.
		Activity sheet = Robolectric.buildActivity(DrugsDetail.class, new Intent().putExtra("id", 987654)).setup().get();
		App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(sheet.getString(R.string.cannot_connection_server), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void drugsOfADiseaseWithoutDrugsAnsweredAfterTheScreenClosedAreDroppedQuietly() throws Exception {
		CountDownLatch answer = new CountDownLatch(1);
		// While held, the server's findByIllness answer blocks until the latch opens. The handler
		// it replaced is kept so that finally can restore it.
		StubServer.Handler old = Stand.hold("MedicationService", "findByIllness", answer);
		try {
			ActivityController<DrugsActivity> c = Robolectric.buildActivity(DrugsActivity.class,
					new Intent().putExtra("id", 987654).putExtra("name", "无药之病")).setup();
			// Waits for the first tab's loading dialog to close before switching to the drugs tab.
			App.settle();
			((FragmentTabHost) c.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
			App.idle();
			// Cancelling the loading dialog comes first, and then the activity goes through pause,
			// stop and destroy before any answer exists.
			ShadowDialog.getLatestDialog().cancel(); // back closes the "loading" dialog, then the screen
			c.pause().stop().destroy();
			// Opening the latch lets the answer arrive only after the screen is destroyed. The
			// sleep and idle then let any posted callback run.
			answer.countDown();
			Thread.sleep(1000);
			App.idle();
			// A "no data" toast here would mean the late, empty answer still reached the destroyed
			// screen.
			assertNotEquals(c.get().getString(R.string.nodata), ShadowToast.getTextOfLatestToast());
		} finally {
			// Counting down again covers a failure before the first countDown, so the held handler
			// never stays blocked. On a latch already at zero it does nothing.
			answer.countDown();
			Stand.restore("MedicationService", "findByIllness", old);
		}
	}
}
