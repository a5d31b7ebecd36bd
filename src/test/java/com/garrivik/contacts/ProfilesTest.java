/*
 * Opens user cards through App.card and checks what a doctor's card and a patient's card show and
 * where their rows lead; it then exercises the review buttons on a card opened in review mode.
 * Before each test a server is started and a user signed in. Tests change stored users with put on
 * what Stand.user returns, and read isEmpower and auditReason back through it to see the server's
 * writes.
 */
package com.garrivik.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.BrDetailActivity;
import com.garrivik.medicalcircle.ys.activity.ImagePreviewActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.medicalcircle.ys.activity.YsDetailActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** Profiles (a user's card, a doctor's and a patient's profile, the review of a doctor's data) */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	/**
	 * Id of the signed-in user; only the doctor is linked to it, so the doctor's card shows chat
	 * while the patient's shows add.
	 */
	private String me;

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("资料医生", 0);
	}

	/**
	 * The doctor's textView01 joins position and dept with a slash ("主任医师" and "内科" give
	 * "主任医师/内科"). The head image opens a preview whose url is the file host joined with imgurl,
	 * and the profile rows lead to YsDetailActivity or BrDetailActivity depending on the user's
	 * type.
	 */
	@Test
	public void doctorAndPatientCardsLeadToTheirProfiles() throws Exception {
		String doc = Stand.newUser("钱心内", 0, "北京市康华医院");
		Stand.user(doc).put("position", "主任医师").put("dept", "内科").put("profession", "心血管内科").put("information", "擅长高血压").put("imgurl", "head/qian.jpg");
		String pat = Stand.newUser("韩患者", 1);
		Stand.user(pat).put("bloodType", "AB").put("address", "上海浦东新区");
		Stand.link(me, doc);

		// The false argument opens a plain card; the review tests pass true, which shows
		// layout_review.
		UserDetailActivity d = App.card(doc, false);
		assertEquals("钱心内", App.text(d, R.id.name));
		assertEquals("医生", App.text(d, R.id.type_text));
		assertEquals("主任医师/内科", App.text(d, R.id.textView01));
		assertEquals(View.VISIBLE, d.findViewById(R.id.chat_button).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.layout_comment).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.layout_performance).getVisibility());
		d.findViewById(R.id.img).performClick();
		android.content.Intent preview = App.nextStarted(d, 1000);
		assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("http://files.example/head/qian.jpg", preview.getStringExtra("url"));
		d.findViewById(R.id.layout_profile).performClick();
		YsDetailActivity ys = App.follow(d, 3000);
		App.visible(ys, R.id.scrollView);
		assertTrue(App.text(ys, R.id.textView03).contains("擅长高血压"));
		// The first argument is the failure message, so a failure prints the text that was shown.
		assertTrue(App.text(ys, R.id.textView04), App.text(ys, R.id.textView04).contains("心血管内科"));

		UserDetailActivity p = App.card(pat, false);
		assertEquals("患者", App.text(p, R.id.type_text));
		assertEquals(View.VISIBLE, p.findViewById(R.id.add_button).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.layout_health).getVisibility());
		// layout_performance is shown for the doctor but GONE for the patient.
		assertEquals(View.GONE, p.findViewById(R.id.layout_performance).getVisibility());
		p.findViewById(R.id.layout_profile).performClick();
		BrDetailActivity br = App.follow(p, 3000);
		App.visible(br, R.id.scrollView);
		assertEquals("AB", App.text(br, R.id.textView02));
		assertEquals("上海浦东新区", App.text(br, R.id.textView03));
		assertEquals(Stand.user(pat).optString("mobile"), App.text(br, R.id.textView04));
	}

	@Test
	public void reviewPassesADoctorsData() throws Exception {
		String applicant = Stand.newUser("申请医生", 0);
		Stand.user(applicant).put("isEmpower", 1);
		UserDetailActivity d = App.card(applicant, true);
		assertEquals(View.VISIBLE, d.findViewById(R.id.layout_review).getVisibility());
		d.findViewById(R.id.pass_button).performClick();
		App.waitFor(d::isFinishing, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals(2, Stand.user(applicant).getInt("isEmpower"));
		assertNotNull(Stand.store().first("messages", m -> applicant.equals(m.optString("to_id")) && "您的资料审核已通过".equals(m.optString("content"))));
	}

	@Test
	public void reviewRejectionNeedsAReason() throws Exception {
		String applicant = Stand.newUser("被拒医生", 0);
		Stand.user(applicant).put("isEmpower", 1);
		UserDetailActivity d = App.card(applicant, true);
		d.findViewById(R.id.reject_button).performClick();
		// Pressed before any text is entered, to hit the empty-reason check.
		App.ok();
		assertEquals("请输入不通过的原因", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Stand.user(applicant).getInt("isEmpower"));

		App.input("执业证书照片不清楚");
		App.waitFor(d::isFinishing, 10000);
		assertEquals(3, Stand.user(applicant).getInt("isEmpower"));
		assertEquals("执业证书照片不清楚", Stand.user(applicant).optString("auditReason"));
	}
}
