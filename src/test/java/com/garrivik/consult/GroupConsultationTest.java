/*
 * Fills in AddGroupConsultationActivity as it is opened for a patient in group g77, submits it,
 * and checks the resulting store row and toast. The first test supplies time, mobile and content.
 * The second presses submit after each field in turn, showing that the checks run in the order
 * time, mobile, content and that no row is written while any of them fails.
 */
package com.garrivik.consult;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AddGroupConsultationActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** Booking a group consultation for the patient of a VIP group chat. */
@RunWith(RobolectricTestRunner.class)
public class GroupConsultationTest {

	private String me, patient;

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("会诊发起医生", 0);
		patient = Stand.newUser("会诊对象", 1);
	}

	/** The screen as ChatDetailActivity opens it (goAddGroupConsultationActivity). */
	private AddGroupConsultationActivity open() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), AddGroupConsultationActivity.class).putExtra("fq_name", "会诊发起医生")
				.putExtra("fq_user_id", me).putExtra("br_name", "会诊对象").putExtra("br_user_id", patient).putExtra("group_id", "g77");
		return Robolectric.buildActivity(AddGroupConsultationActivity.class, it).setup().get();
	}

	/** Picks 2027-03-15 in the date dialog, 14:30 in the time dialog. */
	private static void ok() {
		// The month argument is zero-based as in Android's date pickers, so 2 selects the third
		// month; the same call answers the date dialog and then the time dialog.
		App.pickTime(2027, 2, 15, 14, 30);
	}

	@Test
	public void bookWithTimeMobileAndContent() {
		AddGroupConsultationActivity a = open();
		assertEquals("会诊对象", App.text(a, R.id.tv_br_name));
		// layout01 opens the date dialog, and confirming it leads to the time dialog, which is why
		// ok runs twice.
		a.findViewById(R.id.layout01).performClick();
		ok(); // the day
		ok(); // the hour
		assertEquals("2027-03-15 14:30:00", App.text(a, R.id.tv_time));
		// layout04 opens an input dialog for the mobile number, which App.input fills and
		// confirms.
		a.findViewById(R.id.layout04).performClick();
		App.input("13912345678");
		App.type(a, R.id.et_content, "冠心病术后复查，请心内、康复科会诊");
		a.findViewById(R.id.sub_button).performClick();
		// The booking is found by my user id; patient, time, mobile and the group id from the
		// extras are then compared.
		JSONObject row = Stand.awaitRow("group_consultations", r -> me.equals(r.optString("user_id")));
		assertEquals(patient, row.optString("patient_id"));
		assertEquals("2027-03-15 14:30:00", row.optString("time"));
		assertEquals("13912345678", row.optString("mobile"));
		assertEquals("g77", row.optString("group_id"));
		App.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	@Test
	public void eachFieldIsRequiredInTurn() {
		AddGroupConsultationActivity a = open();
		a.findViewById(R.id.sub_button).performClick();
		assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.layout01).performClick();
		ok();
		ok();
		a.findViewById(R.id.sub_button).performClick();
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.layout04).performClick();
		App.input("13912345678");
		a.findViewById(R.id.sub_button).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		// After three refused submits the store still holds no booking for me.
		assertEquals(null, Stand.store().first("group_consultations", r -> me.equals(r.optString("user_id"))));
	}
}
