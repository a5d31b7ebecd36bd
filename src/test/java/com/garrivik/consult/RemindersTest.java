package com.garrivik.consult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivik.bean.Session;
import com.garrivik.contacts.People;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AddTimedReminderActivity;
import com.garrivik.medicalcircle.ys.activity.TimedReminderActivity;
import com.garrivik.medicalcircle.ys.activity.TimedReminderDetailActivity;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

/** D9: the timed reminders of a chat: add a common and a pregnancy reminder, open, share and delete them. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	private String me, patient;

	@Before
	public void setUp() {
		Server.start();
		TestData.TEST_DATA = false;
		me = People.user("提醒医生", 0, "");
		patient = People.user("提醒患者", 1, "");
		People.signIn(me);
	}

	/** The screen as the chat settings open it for the chat with the patient. */
	private TimedReminderActivity open() {
		Session s = new Session();
		s.setUid(me);
		s.setSid(patient);
		s.setName("提醒患者");
		s.setType(0);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), TimedReminderActivity.class).putExtra("session", s);
		TimedReminderActivity a = Robolectric.buildActivity(TimedReminderActivity.class, it).setup().get();
		App.waitFor(() -> People.count(a, R.id.listView) > 0 || a.findViewById(R.id.empty).getVisibility() == View.VISIBLE, 10000);
		return a;
	}

	/** Picks the day (and the hour on a time dialog) and presses OK. */
	private static void pick(int year, int month, int day, int hour, int minute) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof DatePickerDialog) {
			((DatePickerDialog) d).updateDate(year, month, day);
		} else {
			((TimePickerDialog) d).updateTime(hour, minute);
		}
		((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> true, 0);
	}

	private JSONObject reminder(String content) {
		return People.store().first("reminders", r -> me.equals(r.optString("user_id")) && patient.equals(r.optString("to_id"))
				&& content.equals(r.optString("content")));
	}

	@Test
	public void addACommonAndAPregnancyReminderThenOpenShareAndDelete() throws Exception {
		TimedReminderActivity a = open();
		a.findViewById(R.id.add_button).performClick();
		People.dialogItem(0); // 温馨提示
		ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
		AddTimedReminderActivity add = App.launch(it.intent);
		add.findViewById(R.id.layout01).performClick();
		pick(2027, 4, 20, 0, 0);
		pick(0, 0, 0, 8, 30);
		add.findViewById(R.id.layout03).performClick();
		People.dialogItem(2); // 每周
		((EditText) add.findViewById(R.id.et_content)).setText("记得空腹复查血糖");
		add.findViewById(R.id.save_button).performClick();
		App.waitFor(add::isFinishing, 10000);
		JSONObject r = reminder("记得空腹复查血糖");
		assertEquals("2027-05-20 08:30:00", r.optString("event_time"));
		assertEquals("2027-05-20 08:30:00", r.optString("send_time"));
		assertEquals(2, r.optInt("cycle"));
		assertEquals(0, r.optInt("alert_type"));
		shadowOf(a).receiveResult(it.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		App.waitFor(() -> People.count(a, R.id.listView) == 1, 10000);

		// a pregnancy reminder: only the day, reminded at 9:00
		a.findViewById(R.id.add_button).performClick();
		People.dialogItem(1);
		pick(2027, 7, 1, 0, 0);
		App.waitFor(() -> People.store().first("reminders", x -> me.equals(x.optString("user_id")) && x.optInt("alert_type") == 1) != null, 10000);
		assertEquals("2027-08-01 09:00:00", People.store().first("reminders", x -> me.equals(x.optString("user_id")) && x.optInt("alert_type") == 1).optString("event_time"));
		App.waitFor(() -> People.count(a, R.id.listView) == 2, 10000);

		// the reminder message opens its detail
		Intent di = new Intent(RuntimeEnvironment.getApplication(), TimedReminderDetailActivity.class).putExtra("id", r.getString("id"));
		TimedReminderDetailActivity detail = Robolectric.buildActivity(TimedReminderDetailActivity.class, di).setup().get();
		App.waitFor(() -> detail.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 10000);
		assertEquals("记得空腹复查血糖", ((TextView) detail.findViewById(R.id.textView02)).getText().toString());

		// shared into the chat
		a.findViewById(R.id.share_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		App.waitFor(() -> People.store().first("messages", m -> me.equals(m.optString("from_id")) && m.optInt("type") == 22) != null, 10000);
		JSONObject m = People.store().first("messages", x -> me.equals(x.optString("from_id")) && x.optInt("type") == 22);
		assertEquals(patient, m.optString("to_id"));
		assertEquals("提醒医生分享了一条定时提醒", m.optString("content"));

		// a tap on my reminder offers to delete it
		int row = Consults.indexOf(People.rows(a, R.id.listView), o -> "记得空腹复查血糖".equals(((com.garrivik.bean.TimedReminder) o).getContent()));
		People.click(a, R.id.listView, row + 1);
		People.dialogItem(0);
		App.waitFor(() -> reminder("记得空腹复查血糖") == null, 10000);
		assertEquals(1, People.count(a, R.id.listView));
	}

	@Test
	public void aReminderNeedsATimeAndAContent() {
		TimedReminderActivity a = open();
		a.findViewById(R.id.add_button).performClick();
		People.dialogItem(0);
		AddTimedReminderActivity add = App.launch(shadowOf(a).getNextStartedActivityForResult().intent);
		add.findViewById(R.id.save_button).performClick();
		assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.layout01).performClick();
		pick(2027, 4, 20, 0, 0);
		pick(0, 0, 0, 8, 30);
		add.findViewById(R.id.save_button).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertNull(People.store().first("reminders", r -> me.equals(r.optString("user_id"))));
		assertNotNull(add);
	}
}
