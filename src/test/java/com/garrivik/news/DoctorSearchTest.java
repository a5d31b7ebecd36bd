/*
 * Tests doctor search in two ways, both against the local server store. The first is the criteria
 * form, whose fields are filled through the area picker and whose search opens the results. The
 * second is the doctor list from the ＋ menu, which links to a departments page. A uniquely named
 * doctor with known profession and title is created in setup. rowOf locates his row in any loaded
 * list, and tapping it must open his user detail. Expected row counts are computed from the store
 * rather than hard-coded.
 */
package com.garrivik.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchActivity;
import com.garrivik.medicalcircle.ys.activity.AddMenuActivity;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchActivity2;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchKSActivity;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchResultActivity;
import com.garrivik.medicalcircle.ys.activity.SelectAreaActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;
import com.garrivik.widget.PullToRefreshListview;

/** Doctor search by criteria (DoctorSearchActivity, DoctorSearchResultActivity) and the doctor list with its departments page. */
@RunWith(RobolectricTestRunner.class)
public class DoctorSearchTest {

	private String found;

	@Before
	public void setUp() throws Exception {
		Server.start();
		Stand.signedIn("搜索医生", 0);
		// The name gets a suffix of up to five digits from nanoTime, so it is unlikely to match
		// another user's name.
		found = Stand.newUser("心内主任" + System.nanoTime() % 100000, 0);
		// The profile fields are set on the stored row after creation, so that the search criteria
		// below match this user.
		Stand.store().find("users", "id", found).put("profession", "心血管内科").put("position", "主任医师").put("workplace", "测试医院");
	}

	/** The list row (header rows counted) whose item is the text, or whose contact has the id. */
	private static int rowOf(Activity a, String textOrId) {
		// Adapter positions count the pull-to-refresh headers. The scan starts after them, and the
		// returned index is the position App.click expects.
		ListAdapter ad = ((ListView) a.findViewById(R.id.listView)).getAdapter();
		int headers = ((HeaderViewListAdapter) ad).getHeadersCount();
		for (int i = headers; i < ad.getCount(); i++) {
			Object item = ad.getItem(i);
			// A picker's items are plain strings, while result lists hold Contact objects, so
			// either kind of item can match.
			if (textOrId.equals(item) || item instanceof Contact && textOrId.equals(((Contact) item).getId())) {
				return i;
			}
		}
		// Fails the test rather than returning a sentinel when no row matches.
		throw new AssertionError("no row " + textOrId);
	}

	/** Picks the value in the SelectAreaActivity the row opens and brings it back. */
	private void pick(Activity form, int row, String value) {
		form.findViewById(row).performClick();
		ShadowActivity.IntentForResult it = App.started(form);
		assertEquals(SelectAreaActivity.class.getName(), it.intent.getComponent().getClassName());
		Activity picker = App.launch(it.intent);
		// The picker loads its values asynchronously, so the row lookup waits until more than one
		// row is present.
		App.waitFor(() -> App.count(picker, R.id.listView) > 1, 10000);
		App.click(picker, R.id.listView, rowOf(picker, value));
		// Choosing a value finishes the picker, and App.back hands its result to the form.
		assertTrue(picker.isFinishing());
		App.back(form, it, picker);
	}

	@Test
	public void searchByProfessionAndTitle() {
		Activity form = Robolectric.buildActivity(DoctorSearchActivity.class).setup().get();
		pick(form, R.id.layout_profession, "心血管内科");
		pick(form, R.id.layout_position, "主任医师");
		assertEquals("心血管内科", App.text(form, R.id.profession_text));
		form.findViewById(R.id.search_button).performClick();
		Intent it = App.nextStarted(form, 3000);
		assertEquals(DoctorSearchResultActivity.class.getName(), it.getComponent().getClassName());

		Activity results = App.launch(it);
		// The expected count covers every doctor with both fields in the store, so the results
		// must match the count exactly, not just contain the new doctor.
		List<JSONObject> match = Stand.store().where("users", u -> u.optInt("type") == 0
				&& "心血管内科".equals(u.optString("profession")) && "主任医师".equals(u.optString("position")));
		App.waitFor(() -> App.count(results, R.id.listView) == match.size(), 10000);
		App.click(results, R.id.listView, rowOf(results, found));
		Intent detail = App.nextStarted(results, 3000);
		assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail is opened with the tapped row's Contact as a serializable extra.
		assertEquals(found, ((Contact) detail.getSerializableExtra("contact")).getId());
	}

	@Test
	public void doctorListAndItsDepartments() {
		Activity menu = Robolectric.buildActivity(AddMenuActivity.class).setup().get();
		// Row 13 of the ＋ menu opens the doctor list.
		App.click(menu, R.id.listView, 13);
		Intent opened = App.nextStarted(menu, 3000);
		assertEquals(DoctorSearchActivity2.class.getName(), opened.getComponent().getClassName());
		Activity doctors = App.launch(opened);
		// Every type 0 user is expected in the list once the refresh completes.
		int count = Stand.store().where("users", u -> u.optInt("type") == 0).size();
		((PullToRefreshListview) doctors.findViewById(R.id.listView)).clickRefresh(); // a pull
		App.waitFor(() -> App.count(doctors, R.id.listView) == count, 10000);
		App.click(doctors, R.id.listView, rowOf(doctors, found));
		Intent detail = App.nextStarted(doctors, 3000);
		assertEquals(found, ((Contact) detail.getSerializableExtra("contact")).getId());

		doctors.findViewById(R.id.rev_lay_ks).performClick();
		Intent it = App.nextStarted(doctors, 3000);
		assertEquals(DoctorSearchKSActivity.class.getName(), it.getComponent().getClassName());
		Activity ks = App.launch(it);
		// The departments page must list as many rows as the departments table holds, and show the
		// first department's name.
		App.waitFor(() -> App.count(ks, R.id.listView) == Stand.store().table("departments").size(), 10000);
		assertTrue(App.texts(ks).contains(Stand.store().table("departments").get(0).optString("name")));

		// without a network the departments' footer offers a reload
		shadowOf((ConnectivityManager) ks.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity offline = App.launch(it);
		assertEquals(offline.getString(R.string.rerefresh), App.text(offline, R.id.listview_foot_more));
	}
}
