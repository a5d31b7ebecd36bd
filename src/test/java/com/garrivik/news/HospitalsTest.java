/*
 * Drives the hospital list, its search, a hospital's page with its doctors and news tabs, and the
 * workplace hospital picker, checking screens against rows read back from Stand.store(). setUp
 * signs a user in and inserts one hospital with a per-run id, one doctor assigned to it and one
 * "hosdy" news item for it. The tests can therefore search for text that only their own rows
 * contain. Screens are opened and tapped through App, and expected values come from the store
 * rather than from constants.
 */
package com.garrivik.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;

import com.garrivik.bean.Contact;
import com.garrivik.fragment.HospitalDynamicsFragment;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchActivity4;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchActivity6;
import com.garrivik.medicalcircle.ys.activity.ModifyUserInfoActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.medicalcircle.ys.activity.WebviewActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** Hospitals (DoctorSearchActivity4, search, DoctorSearchActivity6 with its doctors and news tabs) and the hospital picker. */
@RunWith(RobolectricTestRunner.class)
public class HospitalsTest {

	/**
	 * Filled by setUp before each test: the inserted hospital's name and id, and the id of the
	 * doctor user placed in it.
	 */
	private String hospitalName;
	private int hospitalId;
	private String doctor;

	@Before
	public void setUp() throws Exception {
		Server.start();
		Stand.signedIn("找医院医生", 0);
		// a hospital of this test, with one doctor and one piece of news
		hospitalId = 9000 + (int) (System.nanoTime() % 900000);
		// The id comes from nanoTime, so a rerun against the same store gets a fresh hospital. For
		// example, nanoTime 1234567890 gives 9000 + 667890 = 676890. The name embeds that id, so a
		// server search for it matches only this row.
		hospitalName = "测试第" + hospitalId + "医院";
		Stand.store().insert("hospitals", new JSONObject().put("hospital_id", hospitalId).put("hi_vHospName", hospitalName)
				.put("Hi_vSencondName", "测试医院").put("hi_level", "二级甲等").put("hi_prov", "河北").put("hi_city", "保定"));
		// The doctor's stored row gets this hospital_id, so the hospital page's doctor list is
		// expected to hold exactly this one doctor.
		doctor = Stand.newUser("院内医生" + hospitalId, 0);
		Stand.store().find("users", "id", doctor).put("hospital_id", hospitalId).put("position", "主任医师");
		// The link embeds "hosdy_" plus the id, which the WebviewActivity intent is later checked
		// to carry.
		Stand.store().insert("news", new JSONObject().put("feed", "hosdy").put("hospital_id", hospitalId).put("title", "本院开设夜间门诊")
				.put("url", "").put("link", "http://api.healthapp.example:8080/hosdy_" + hospitalId + ".html").put("time", 1717000000000L)
				.put("content", "夜间门诊"));
	}

	@Test
	public void hospitalListSearchAndHospitalPage() {
		Activity hospitals = Robolectric.buildActivity(DoctorSearchActivity4.class).setup().get();
		// Waits for the first page of ten hospitals in the list's own adapter.
		App.waitFor(() -> App.count(hospitals, R.id.listView) == 10, 10000);
		JSONObject first = Stand.store().table("hospitals").get(0);
		// Position 1 is the first hospital, because App.click counts the list's header row as
		// position 0.
		App.click(hospitals, R.id.listView, 1);
		Intent page = App.nextStarted(hospitals, 3000);
		assertEquals(DoctorSearchActivity6.class.getName(), page.getComponent().getClassName());
		// The hospital id travels as a string extra, so the store's value is read with optString.
		assertEquals(first.optString("hospital_id"), page.getStringExtra("hi_id"));

		// typing filters the loaded page; the search button asks the server
		App.type(hospitals, R.id.search_edit, hospitalName);
		// The ten loaded rows do not include this test's hospital, so filtering them locally by
		// its name leaves no row.
		App.idle();
		assertEquals(0, App.count(hospitals, R.id.listView));
		hospitals.findViewById(R.id.search_ok_button).performClick();
		// Only the server search finds the new hospital, and its answer holds just that one row.
		App.waitFor(() -> App.count(hospitals, R.id.listView) == 1, 10000);
		App.click(hospitals, R.id.listView, 1);
		page = App.nextStarted(hospitals, 3000);
		assertEquals(String.valueOf(hospitalId), page.getStringExtra("hi_id"));
		assertEquals(hospitalName, page.getStringExtra("hos_name"));

		Activity hospital = App.launch(page);
		assertTrue(App.texts(hospital).contains(hospitalName));
		// The doctors tab shows first and must list exactly the one doctor inserted by setUp.
		App.waitFor(() -> App.count(hospital, R.id.listView) == 1 && App.texts(hospital).contains("院内医生" + hospitalId), 10000);
		App.click(hospital, R.id.listView, 1);
		Intent detail = App.nextStarted(hospital, 3000);
		assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The doctor's card receives a serialized Contact whose id is the doctor's user id.
		assertEquals(doctor, ((Contact) detail.getSerializableExtra("contact")).getId());

		((FragmentTabHost) hospital.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// After switching to the news tab, the same list id refers to that tab's list.
		App.waitFor(() -> App.texts(hospital).contains("本院开设夜间门诊"), 10000);
		App.click(hospital, R.id.listView, 1);
		Intent web = App.nextStarted(hospital, 3000);
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		// toUri(0) writes the extras into the string, so the news link can be found in it.
		assertTrue(web.toUri(0).contains("hosdy_" + hospitalId));

		// the news tab's own way in opens this hospital's page
		HospitalDynamicsFragment.jump(hospitals, String.valueOf(hospitalId));
		// The intent is read without waiting, so jump must start the hospital page before it
		// returns.
		page = shadowOf(hospitals).getNextStartedActivity();
		assertEquals(DoctorSearchActivity6.class.getName(), page.getComponent().getClassName());
		assertEquals(String.valueOf(hospitalId), page.getStringExtra("hi_id"));
	}

	@Test
	public void hospitalPickerFillsTheWorkplace() {
		// A second user is signed in for the picker, but the hospital inserted by setUp is still
		// in the store.
		Stand.signedIn("选医院医生", 0);
		Activity modify = Robolectric.buildActivity(ModifyUserInfoActivity.class).setup().get();
		modify.findViewById(R.id.workplace_button).performClick();
		Intent opened = App.nextStarted(modify, 3000);
		Activity picker = App.launch(opened);
		// A part of the hospital's name is enough for the server search to return that single
		// hospital.
		App.type(picker, R.id.search_edit, "第" + hospitalId);
		picker.findViewById(R.id.search_ok_button).performClick();
		App.waitFor(() -> App.count(picker, R.id.listView) == 1, 10000);
		// The picker's list has no header row here, so position 0 is the one result.
		App.click(picker, R.id.listView, 0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picker's result is handed back to ModifyUserInfoActivity by hand, as the system
		// would do after the picker finishes.
		shadowOf(modify).receiveResult(opened, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(hospitalName, ((android.widget.EditText) modify.findViewById(R.id.workplace_edit)).getText().toString());
	}
}
