package com.garrivik.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.health.Ui;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchActivity;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchActivity2;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchKSActivity;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchResultActivity;
import com.garrivik.medicalcircle.ys.activity.SelectAreaActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.widget.PullToRefreshListview;

/** G4: doctor search by criteria (DoctorSearchActivity, DoctorSearchResultActivity) and the doctor list with its departments page. */
@RunWith(RobolectricTestRunner.class)
public class DoctorSearchTest {

	private String found;

	@Before
	public void setUp() throws Exception {
		Server.start();
		TestData.TEST_DATA = false;
		String me = Ui.newUser("搜索医生", 0);
		Ui.signIn(me, "搜索医生");
		found = Ui.newUser("心内主任" + System.nanoTime() % 100000, 0);
		Ui.store().find("users", "id", found).put("profession", "心血管内科").put("position", "主任医师").put("workplace", "测试医院");
	}

	private static void tap(Activity a, int position) {
		((ListView) a.findViewById(R.id.listView)).performItemClick(null, position, position);
		App.waitFor(() -> true, 0);
	}

	/** The list row (header rows counted) whose item is the text, or whose contact has the id. */
	private static int rowOf(Activity a, String textOrId) {
		ListAdapter ad = ((ListView) a.findViewById(R.id.listView)).getAdapter();
		int headers = ((HeaderViewListAdapter) ad).getHeadersCount();
		for (int i = headers; i < ad.getCount(); i++) {
			Object item = ad.getItem(i);
			if (textOrId.equals(item) || item instanceof Contact && textOrId.equals(((Contact) item).getId())) {
				return i;
			}
		}
		throw new AssertionError("no row " + textOrId);
	}

	/** Picks the value in the SelectAreaActivity the row opens and brings it back. */
	private void pick(Activity form, int row, String value) {
		form.findViewById(row).performClick();
		ShadowActivity.IntentForResult it = Ui.started(form);
		assertEquals(SelectAreaActivity.class.getName(), it.intent.getComponent().getClassName());
		Activity picker = Ui.open(it);
		App.waitFor(() -> Ui.rows(picker, R.id.listView) > 1, 10000);
		tap(picker, rowOf(picker, value));
		assertTrue(picker.isFinishing());
		Ui.back(form, it, picker);
	}

	@Test
	public void searchByProfessionAndTitle() {
		Activity form = Robolectric.buildActivity(DoctorSearchActivity.class).setup().get();
		pick(form, R.id.layout_profession, "心血管内科");
		pick(form, R.id.layout_position, "主任医师");
		assertEquals("心血管内科", ((TextView) form.findViewById(R.id.profession_text)).getText().toString());
		form.findViewById(R.id.search_button).performClick();
		Intent it = App.nextStarted(form, 3000);
		assertEquals(DoctorSearchResultActivity.class.getName(), it.getComponent().getClassName());

		Activity results = App.launch(it);
		List<JSONObject> match = Ui.store().where("users", u -> u.optInt("type") == 0
				&& "心血管内科".equals(u.optString("profession")) && "主任医师".equals(u.optString("position")));
		App.waitFor(() -> Ui.rows(results, R.id.listView) == match.size(), 10000);
		tap(results, rowOf(results, found));
		Intent detail = App.nextStarted(results, 3000);
		assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(found, ((Contact) detail.getSerializableExtra("contact")).getId());
	}

	@Test
	public void doctorListAndItsDepartments() {
		Activity doctors = Robolectric.buildActivity(DoctorSearchActivity2.class).setup().get();
		int count = Ui.store().where("users", u -> u.optInt("type") == 0).size();
		((PullToRefreshListview) doctors.findViewById(R.id.listView)).clickRefresh(); // a pull
		App.waitFor(() -> Ui.rows(doctors, R.id.listView) == count, 10000);
		tap(doctors, rowOf(doctors, found));
		Intent detail = App.nextStarted(doctors, 3000);
		assertEquals(found, ((Contact) detail.getSerializableExtra("contact")).getId());

		doctors.findViewById(R.id.rev_lay_ks).performClick();
		Intent it = App.nextStarted(doctors, 3000);
		assertEquals(DoctorSearchKSActivity.class.getName(), it.getComponent().getClassName());
		Activity ks = App.launch(it);
		App.waitFor(() -> Ui.rows(ks, R.id.listView) == Ui.store().table("departments").size(), 10000);
		assertTrue(App.texts(ks).contains(Ui.store().table("departments").get(0).optString("name")));
	}
}
