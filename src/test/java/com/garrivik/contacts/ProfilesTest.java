package com.garrivik.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.BrDetailActivity;
import com.garrivik.medicalcircle.ys.activity.ImagePreviewActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.medicalcircle.ys.activity.YsDetailActivity;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

/** C8 profiles (a user's card, a doctor's and a patient's profile, the review of a doctor's data) */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	private String me;

	@Before
	public void setUp() {
		Server.start();
		TestData.TEST_DATA = false;
		me = People.user("资料医生", 0, "");
		People.signIn(me);
	}

	/** The card of the user with this id, as most callers open it: a Contact with only the id. */
	private UserDetailActivity card(String id, boolean review) {
		Contact c = new Contact();
		c.setId(id);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra("contact", c);
		if (review) {
			it.putExtra("isReview", true);
		}
		UserDetailActivity a = Robolectric.buildActivity(UserDetailActivity.class, it).setup().get();
		App.waitFor(() -> a.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 10000);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void doctorAndPatientCardsLeadToTheirProfiles() throws Exception {
		String doc = People.user("钱心内", 0, "北京市康华医院");
		People.row(doc).put("position", "主任医师").put("dept", "内科").put("profession", "心血管内科").put("information", "擅长高血压").put("imgurl", "head/qian.jpg");
		String pat = People.user("韩患者", 1, "");
		People.row(pat).put("bloodType", "AB").put("address", "上海浦东新区");
		People.link(me, doc);

		UserDetailActivity d = card(doc, false);
		assertEquals("钱心内", text(d, R.id.name));
		assertEquals("医生", text(d, R.id.type_text));
		assertEquals("主任医师/内科", text(d, R.id.textView01));
		assertEquals(View.VISIBLE, d.findViewById(R.id.chat_button).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.layout_comment).getVisibility());
		d.findViewById(R.id.img).performClick();
		android.content.Intent preview = App.nextStarted(d, 1000);
		assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("http://files.example/head/qian.jpg", preview.getStringExtra("url"));
		d.findViewById(R.id.layout_profile).performClick();
		YsDetailActivity ys = App.follow(d, 3000);
		App.waitFor(() -> ys.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 10000);
		assertTrue(text(ys, R.id.textView03).contains("擅长高血压"));
		assertTrue(text(ys, R.id.textView04), text(ys, R.id.textView04).contains("心血管内科"));

		UserDetailActivity p = card(pat, false);
		assertEquals("患者", text(p, R.id.type_text));
		assertEquals(View.VISIBLE, p.findViewById(R.id.add_button).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.layout_health).getVisibility());
		p.findViewById(R.id.layout_profile).performClick();
		BrDetailActivity br = App.follow(p, 3000);
		App.waitFor(() -> br.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 10000);
		assertEquals("AB", text(br, R.id.textView02));
		assertEquals("上海浦东新区", text(br, R.id.textView03));
		assertEquals(People.row(pat).optString("mobile"), text(br, R.id.textView04));
	}

	@Test
	public void reviewPassesADoctorsData() throws Exception {
		String applicant = People.user("申请医生", 0, "");
		People.row(applicant).put("isEmpower", 1);
		UserDetailActivity d = card(applicant, true);
		assertEquals(View.VISIBLE, d.findViewById(R.id.layout_review).getVisibility());
		d.findViewById(R.id.pass_button).performClick();
		App.waitFor(d::isFinishing, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals(2, People.row(applicant).getInt("isEmpower"));
		assertNotNull(People.store().first("messages", m -> applicant.equals(m.optString("to_id")) && "您的资料审核已通过".equals(m.optString("content"))));
	}

	@Test
	public void reviewRejectionNeedsAReason() throws Exception {
		String applicant = People.user("被拒医生", 0, "");
		People.row(applicant).put("isEmpower", 1);
		UserDetailActivity d = card(applicant, true);
		d.findViewById(R.id.reject_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.positive_button).performClick();
		assertEquals("请输入不通过的原因", ShadowToast.getTextOfLatestToast());
		assertEquals(1, People.row(applicant).getInt("isEmpower"));

		((EditText) dialog.findViewById(R.id.editText)).setText("执业证书照片不清楚");
		dialog.findViewById(R.id.positive_button).performClick();
		App.waitFor(d::isFinishing, 10000);
		assertEquals(3, People.row(applicant).getInt("isEmpower"));
		assertEquals("执业证书照片不清楚", People.row(applicant).optString("auditReason"));
	}
}
