/*
 * Seeds a report row and a timeline case that share one ck_ichid, then follows the user's path
 * through the records list, the report header screen and the per-department item screen. The tests
 * check the header fields and that departments start folded and open on click. They also check
 * that sharing sends each chosen contact a message, and that an unknown report id is reported.
 */
package com.garrivik.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ContactSelectActivity;
import com.garrivik.medicalcircle.ys.activity.MedicalExaminationReportActivity2;
import com.garrivik.medicalcircle.ys.activity.MedicalExaminationReportNextActivity;
import com.garrivik.medicalcircle.ys.activity.MyMedicalRecordsActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** An exam report linked from the medical-record timeline: header, then the items by department. */
@RunWith(RobolectricTestRunner.class)
public class ExamReportTest {

	/**
	 * Id of the signed-in user, used as both owner and writer of the seeded case.
	 */
	private String me;

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("体检用户", 1);
	}

	/**
	 * Builds one report item with the server's field names; items with the same ck_cDeptCode end
	 * up under one department block.
	 */
	private static JSONObject item(String id, String name, String result, String ref, String abnormal, String dept, String deptName)
			throws Exception {
		return new JSONObject().put("ck_iid", id).put("ck_vItemName", name).put("cd_result", result).put("cd_RRs", ref)
				.put("cd_Abnormal", abnormal).put("ck_cDeptCode", dept).put("dp_vname", deptName);
	}

	/** An own exam report on the timeline, opened as the user does: its record row, then 查看报告详情. */
	private Activity openOwnReport(String rid) throws Exception {
		// Three items over two department codes, two under NK and one under JY, so the item screen
		// shows two department blocks.
		JSONArray items = new JSONArray().put(item("1", "收缩压", "150", "90-139 mmHg", "↑", "NK", "内科"))
				.put(item("2", "小结", "血压偏高", "", "", "NK", "内科"))
				.put(item("3", "总胆固醇", "4.1", "<5.2 mmol/L", "", "JY", "检验科"));
		// rid links this report to the case below; callers build it from System.nanoTime so each
		// test's report has its own id.
		Stand.store().insert("medical_reports", new JSONObject().put("ck_ichid", rid).put("ck_ccode", "TJ-77").put("ck_Final_time", "2026-03-01")
				.put("hospital", "北京市康华医院").put("pa_sex", "男").put("pa_vname", "体检用户").put("t_doctor_mobile", "").put("items", items));
		Stand.store().insert("cases", new JSONObject().put("user_id", me).put("writer_id", me).put("content", "年度体检报告")
				.put("d_time", "2026-03-02 09:00:00").put("type", 2).put("ck_ichid", rid).put("files", new JSONArray()));

		Activity list = Robolectric.buildActivity(MyMedicalRecordsActivity.class, new Intent().putExtra("id", me)).setup().get();
		App.waitFor(() -> App.count(list, R.id.listView) == 1, 10000);
		App.clickRow(list, R.id.listView, 1);
		ShadowActivity.IntentForResult it = App.started(list);
		assertEquals(MedicalExaminationReportNextActivity.class.getName(), it.intent.getComponent().getClassName());
		// The started intent must mark the report as the user's own; sharing depends on that.
		assertTrue(it.intent.getBooleanExtra("isSelf", false));
		Activity head = App.launch(it.intent);
		// The header number appears only after the report loads, so it is polled instead of
		// asserted at once.
		App.waitFor(() -> "TJ-77".equals(App.text(head, R.id.number)), 10000);
		assertEquals("体检用户", App.text(head, R.id.name));
		assertEquals("北京市康华医院", App.text(head, R.id.tv_address));

		head.findViewById(R.id.btn_next).performClick();
		ShadowActivity.IntentForResult next = App.started(head);
		assertEquals(MedicalExaminationReportActivity2.class.getName(), next.intent.getComponent().getClassName());
		return App.launch(next.intent);
	}

	@Test
	public void reportFromTheTimelineShowsHeaderAndDepartments() throws Exception {
		Activity report = openOwnReport("R" + System.nanoTime());
		LinearLayout departments = (LinearLayout) report.findViewById(R.id.container_layout);
		// One child per department code: NK and JY give 2.
		App.waitFor(() -> departments.getChildCount() == 2, 5000);
		assertTrue(App.texts(report).contains("内科"));
		assertFalse(App.texts(report).contains("收缩压")); // departments start folded
		for (int i = 0; i < 2; i++) {
			// Each block's layout01 toggles its items, so one click per block unfolds both.
			departments.getChildAt(i).findViewById(R.id.layout01).performClick();
		}
		// Lets the unfolding settle before the visible texts are collected.
		App.idle();
		String shown = App.texts(report);
		assertTrue(shown, shown.contains("内科") && shown.contains("检验科"));
		// A result with an abnormal mark is shown joined to it: "150" and "↑" become "150↑".
		assertTrue(shown, shown.contains("收缩压") && shown.contains("150↑") && shown.contains("总胆固醇"));
		// An item with no reference range shows its name and result on two lines.
		assertTrue(shown, shown.contains("小结\n血压偏高"));
	}

	@Test
	public void ownReportIsSharedToTwoContacts() throws Exception {
		// Kept so each share message's extra can be compared with it.
		String rid = "R" + System.nanoTime();
		String[] to = { Stand.newUser("同事甲", 0), Stand.newUser("同事乙", 0) };
		Activity report = openOwnReport(rid);
		App.visible(report, R.id.share_button);
		report.findViewById(R.id.share_button).performClick();
		ShadowActivity.IntentForResult pick = App.started(report);
		assertEquals(ContactSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
		ArrayList<Contact> selects = new ArrayList<Contact>();
		for (String id : to) {
			Contact c = new Contact();
			c.setId(id);
			c.setName(Stand.user(id).optString("name"));
			c.setImg("");
			selects.add(c);
		}
		// The contact picker is answered directly with a selects list of two Contacts, skipping
		// its screen.
		shadowOf(report).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selects", selects));
		for (String id : to) {
			JSONObject m = Stand.awaitRow("messages", r -> id.equals(r.optString("to_id")));
			// Each chosen contact gets a message of type 23 whose extra is the report id.
			assertEquals(23, m.optInt("type"));
			assertEquals(rid, m.optString("extra"));
		}
	}

	@Test
	public void missingReportIsReported() {
		// No report has the id NO-SUCH; the failure may show as a toast or as on-screen text, and
		// either one passes while the number field stays empty.
		Activity head = Robolectric.buildActivity(MedicalExaminationReportNextActivity.class,
				new Intent().putExtra("id", "NO-SUCH").putExtra("isSelf", true)).setup().get();
		App.waitFor(() -> "报告不存在".equals(ShadowToast.getTextOfLatestToast())
				|| App.texts(head).contains("报告不存在"), 10000);
		assertEquals("", App.text(head, R.id.number));
	}
}
