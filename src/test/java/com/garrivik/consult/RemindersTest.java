/*
 * Tests a chat's timed reminders: adding them through pickers, storing them on the test server,
 * opening one in its detail screen, sharing into the chat and deleting. open starts the list
 * screen and waits until it shows rows or its empty view. reminder finds a stored row by sender,
 * receiver and content, and returns null once that row is deleted. The second test checks that
 * saving is refused with a toast until both a time and a content are given, and that nothing is
 * stored in the meantime.
 */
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
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AddTimedReminderActivity;
import com.garrivik.medicalcircle.ys.activity.TimedReminderActivity;
import com.garrivik.medicalcircle.ys.activity.TimedReminderDetailActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** The timed reminders of a chat: add a common and a pregnancy reminder, open, share and delete them. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	/**
	 * Ids of the signed-in doctor and the patient; reminder matches stored rows on both.
	 */
	private String me, patient;

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("提醒医生", 0);
		patient = Stand.newUser("提醒患者", 1);
	}

	/** The screen as the chat settings open it for the chat with the patient. */
	private TimedReminderActivity open() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), TimedReminderActivity.class).putExtra("session", App.session(patient, "提醒患者", 0));
		TimedReminderActivity a = Robolectric.buildActivity(TimedReminderActivity.class, it).setup().get();
		// Either outcome of the first load ends the wait, so an empty list does not stall the
		// test.
		App.waitFor(() -> App.count(a, R.id.listView) > 0 || a.findViewById(R.id.empty).getVisibility() == View.VISIBLE, 10000);
		return a;
	}

	private JSONObject reminder(String content) {
		return Stand.store().first("reminders", r -> me.equals(r.optString("user_id")) && patient.equals(r.optString("to_id"))
				&& content.equals(r.optString("content")));
	}

	@Test
	public void addACommonAndAPregnancyReminderThenOpenShareAndDelete() throws Exception {
		TimedReminderActivity a = open();
		a.findViewById(R.id.add_button).performClick();
		App.pick(0); // 温馨提示
		// The common kind starts AddTimedReminderActivity for a result. It is launched from the
		// captured intent so that App.back can later return its result to this screen.
		ShadowActivity.IntentForResult it = App.started(a);
		AddTimedReminderActivity add = App.launch(it.intent);
		add.findViewById(R.id.layout01).performClick();
		// The month argument is zero-based, as in Calendar: 4 is stored as May, giving 2027-05-20.
		// The second call supplies only the hour and minute, 08:30.
		App.pickTime(2027, 4, 20, 0, 0);
		App.pickTime(0, 0, 0, 8, 30);
		add.findViewById(R.id.layout03).performClick();
		App.pick(2); // 每周
		App.type(add, R.id.et_content, "记得空腹复查血糖");
		add.findViewById(R.id.save_button).performClick();
		App.waitFor(add::isFinishing, 10000);
		// The event time and send time are stored equal, cycle matches the picked repeat index 2,
		// and alert_type 0 marks the common kind.
		JSONObject r = reminder("记得空腹复查血糖");
		assertEquals("2027-05-20 08:30:00", r.optString("event_time"));
		assertEquals("2027-05-20 08:30:00", r.optString("send_time"));
		assertEquals(2, r.optInt("cycle"));
		assertEquals(0, r.optInt("alert_type"));
		App.back(a, it, add);
		App.waitFor(() -> App.count(a, R.id.listView) == 1, 10000);

		// a pregnancy reminder: only the day, reminded at 9:00
		a.findViewById(R.id.add_button).performClick();
		// Index 1 picks the pregnancy kind, which skips the add screen and saves as soon as a date
		// is chosen. So 2027, 7, 1 is stored as 2027-08-01 09:00:00 with alert_type 1.
		App.pick(1);
		App.pickTime(2027, 7, 1, 0, 0);
		assertEquals("2027-08-01 09:00:00", Stand.awaitRow("reminders", x -> me.equals(x.optString("user_id")) && x.optInt("alert_type") == 1).optString("event_time"));
		App.waitFor(() -> App.count(a, R.id.listView) == 2, 10000);

		// the reminder message opens its detail
		Intent di = new Intent(RuntimeEnvironment.getApplication(), TimedReminderDetailActivity.class).putExtra("id", r.getString("id"));
		// Opened by the first reminder's id, the way a reminder message opens it; the content
		// shows in textView02.
		TimedReminderDetailActivity detail = Robolectric.buildActivity(TimedReminderDetailActivity.class, di).setup().get();
		App.visible(detail, R.id.scrollView);
		assertEquals("记得空腹复查血糖", App.text(detail, R.id.textView02));

		// shared into the chat
		a.findViewById(R.id.share_button).performClick();
		App.ok();
		// The share stores a message of type 22 from the doctor to the patient, whose content
		// carries the doctor's name.
		JSONObject m = Stand.awaitRow("messages", x -> me.equals(x.optString("from_id")) && x.optInt("type") == 22);
		assertEquals(patient, m.optString("to_id"));
		assertEquals("提醒医生分享了一条定时提醒", m.optString("content"));

		// a tap on my reminder offers to delete it
		int row = App.indexOf(App.adapter(a, R.id.listView), o -> "记得空腹复查血糖".equals(((com.garrivik.bean.TimedReminder) o).getContent()));
		// The list has one row before the adapter's items, hence row + 1. Picking 0 deletes the
		// reminder, and the list drops from two rows to one.
		App.click(a, R.id.listView, row + 1);
		App.pick(0);
		App.waitFor(() -> reminder("记得空腹复查血糖") == null, 10000);
		assertEquals(1, App.count(a, R.id.listView));
	}

	@Test
	public void aReminderNeedsATimeAndAContent() {
		TimedReminderActivity a = open();
		a.findViewById(R.id.add_button).performClick();
		App.pick(0);
		// Launched straight from the next started intent, since no result is passed back in this
		// test.
		AddTimedReminderActivity add = App.launch(shadowOf(a).getNextStartedActivityForResult().intent);
		add.findViewById(R.id.save_button).performClick();
		// The time is checked before the content, so the first refusal names the time.
		assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.layout01).performClick();
		App.pickTime(2027, 4, 20, 0, 0);
		App.pickTime(0, 0, 0, 8, 30);
		add.findViewById(R.id.save_button).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		// Neither refused save stores a reminder row for this doctor.
		assertNull(Stand.store().first("reminders", r -> me.equals(r.optString("user_id"))));
		assertNotNull(add);
	}
}
