/*
 * Covers ConsultationActivity's two tabs: "new" lists open free questions and "reply" lists the
 * questions this doctor took. The screens that take and answer a question are covered too. ask
 * inserts questions straight into the shared store, and tearDown removes them. askerWrites injects
 * the asker's messages through ChatUtils.processMessage. Tests read the tab badges from
 * Robolectric's tab specs, find rows by question id, follow the activities started from the list,
 * and check both the UI and the store rows.
 */
package com.garrivik.consult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.garrivik.bean.Consultation;
import com.garrivik.bean.MsgItem;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ConsultationActivity;
import com.garrivik.medicalcircle.ys.activity.NewConsultationChatActivity;
import com.garrivik.medicalcircle.ys.activity.ReplyConsultationChatActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;
import com.garrivik.utils.ChatUtils;

/** The consultation tabs with their counts, taking a free question and replying to it. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationsTest {

	private String me, patient;
	/**
	 * Ids created by ask during the current test, so tearDown removes only these and leaves seed
	 * rows alone.
	 */
	private final List<String> asked = new ArrayList<String>();

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("咨询医生", 0);
		patient = Stand.newUser("提问患者", 1);
	}

	@After
	public void tearDown() {
		// the store is shared by every test of the JVM: leave no open question of ours behind
		Stand.store().delete("free_consults", r -> asked.contains(r.optString("id")));
	}

	/** An open free question of the patient, asked now (newer than the seed ones, so it is on the first page). */
	private String ask(String content) throws Exception {
		// The current time makes the question newer than the seeded ones; an empty d_id and state
		// 0 make it open, and the id returned is the one the store assigned.
		String id = Stand.store().insert("free_consults", new JSONObject().put("user_id", patient).put("content", content)
				.put("iTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("d_id", "").put("state", 0))
				.getString("id");
		asked.add(id);
		return id;
	}

	/** The count badge of a tab ("" when hidden). */
	private static String badge(Activity a, String tag) {
		FragmentTabHost tabs = (FragmentTabHost) a.findViewById(android.R.id.tabhost);
		// Robolectric keeps the indicator views with its tab specs (not in the TabWidget)
		View indicator = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorAsView();
		TextView tv = (TextView) indicator.findViewById(R.id.textView2);
		// A hidden badge reads as "", so assertions compare strings whether or not a count is
		// shown.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	/** Waits for the replies tab's list with my one question. */
	private static void repliesShown(Activity a) {
		// findViewById returns null while the reply tab's views do not exist yet, so the null
		// check has to come before counting rows.
		App.waitFor(() -> a.findViewById(R.id.reply_listView) != null && App.count(a, R.id.reply_listView) == 1, 10000);
	}

	/** Opens the conversation of my one question in the replies tab. */
	static ReplyConsultationChatActivity openReply(Activity a) {
		repliesShown(a);
		// repliesShown saw exactly one row, yet the click goes to position 1, so click positions
		// on these lists run one ahead of the adapter rows.
		App.click(a, R.id.reply_listView, 1);
		return App.follow(a, 3000);
	}

	static ConsultationActivity open() {
		ConsultationActivity a = Robolectric.buildActivity(ConsultationActivity.class).setup().get();
		App.waitFor(() -> App.count(a, R.id.listView) > 0, 10000);
		return a;
	}

	private static int rowOf(Activity a, int listId, String fcId) {
		// Matches on getFc_id; tests assert -1 for a question that must not be on that list.
		return App.indexOf(App.adapter(a, listId), o -> fcId.equals(((Consultation) o).getFc_id()));
	}

	private static int openQuestionsOnFirstPage() {
		// Assumes a first page of at most 10 rows: with 14 untaken rows in the whole shared store,
		// seed rows included, the badge should read "10", and with 3 it should read "3".
		return Math.min(10, Stand.store().where("free_consults", r -> r.optString("d_id").isEmpty()).size());
	}

	/** A message of the asker about the question reaches the doctor's phone (as ReceiveService hands it over). */
	private void askerWrites(String fcId, String text) throws Exception {
		// nanoTime makes every injected message id different, so two calls in one test count as
		// two messages; extra2 ties the message to the question by its id.
		JSONObject m = new JSONObject().put("id", "t" + System.nanoTime()).put("tType", 4).put("type", 1).put("content", text)
				.put("ttime", "2026-01-01 10:00:00").put("from_id", patient).put("from_name", "提问患者").put("from_img", "")
				.put("to_id", me).put("to_name", "咨询医生").put("to_img", "").put("extra", "").put("extra2", fcId);
		ChatUtils.processMessage(RuntimeEnvironment.getApplication(), m.toString());
	}

	@Test
	public void tabsListOpenQuestionsAndMyRepliesWithCounts() throws Exception {
		String open = ask("最近睡眠不好，早醒，需要吃药吗？");
		String mine = ask("孩子发烧38.5度要去医院吗？");
		// Marked as taken by me directly in the store, so it belongs to the reply tab and not to
		// the new tab.
		Stand.row("free_consults", mine).put("d_id", me).put("state", 1);
		askerWrites(mine, "现在退到37.8了");
		askerWrites(mine, "还需要吃退烧药吗");

		ConsultationActivity a = open();
		assertTrue(rowOf(a, R.id.listView, open) >= 0);
		assertEquals(-1, rowOf(a, R.id.listView, mine));
		assertEquals(String.valueOf(openQuestionsOnFirstPage()), badge(a, "new"));
		// "2" is the number of messages the asker sent about that question.
		assertEquals("2", badge(a, "reply"));

		((FragmentTabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		repliesShown(a);
		assertEquals(mine, ((Consultation) App.adapter(a, R.id.reply_listView).getItem(0)).getFc_id());
		// The row's own unread counter shows the same two asker messages.
		assertEquals("2", ((TextView) App.rowView(a, R.id.reply_listView, 0).findViewById(R.id.unread)).getText().toString());
	}

	@Test
	public void takeAQuestionFromTheListThenReplyToIt() throws Exception {
		String fc = ask("胸口偶尔刺痛几秒钟，是心脏的问题吗？");
		ConsultationActivity a = open();
		int row = rowOf(a, R.id.listView, fc);
		// The row's bt_sub button takes the question without opening its conversation.
		App.rowView(a, R.id.listView, row).findViewById(R.id.bt_sub).performClick();
		App.waitFor(() -> me.equals(Stand.row("free_consults", fc).optString("d_id")), 10000);
		// The store change alone does not mean the screen has caught up, so settle runs before the
		// toast and the current tab are read.
		App.settle();
		assertEquals("抢答成功", ShadowToast.getTextOfLatestToast());

		// the reply tab now shows it; its conversation takes the reply
		FragmentTabHost tabs = (FragmentTabHost) a.findViewById(android.R.id.tabhost);
		// After a successful take the screen has switched to the reply tab.
		assertEquals("reply", tabs.getCurrentTabTag());
		ReplyConsultationChatActivity chat = openReply(a);
		App.waitFor(() -> "提问患者".equals(App.text(chat, R.id.title)), 10000);
		assertEquals("胸口偶尔刺痛几秒钟，是心脏的问题吗？", ((MsgItem) App.adapter(chat, R.id.msg_listView).getItem(0)).getMsg());
		App.type(chat, R.id.et_content, "多为肋间神经痛，建议做心电图排除心脏问题");
		chat.findViewById(R.id.send_button).performClick();
		// The sent row is found by extra2, the question id, and must be a tType 4 message from me
		// to the patient.
		JSONObject sent = Stand.awaitRow("messages", m -> fc.equals(m.optString("extra2")));
		assertEquals(me, sent.optString("from_id"));
		assertEquals(patient, sent.optString("to_id"));
		assertEquals(4, sent.optInt("tType"));
		assertEquals("多为肋间神经痛，建议做心电图排除心脏问题", sent.optString("content"));
		// Item 0 is the question itself, so my reply is item 1; the test waits until its state
		// reads 2.
		App.waitFor(() -> ((MsgItem) App.adapter(chat, R.id.msg_listView).getItem(1)).getState() == 2, 5000);

		// the asker's answer shows in the open conversation
		askerWrites(fc, "好的，明天去做");
		// Question, reply and the asker's answer make 3 rows in the open conversation.
		App.waitFor(() -> App.count(chat, R.id.msg_listView) == 3, 5000);
	}

	@Test
	public void openAQuestionAndTakeIt() throws Exception {
		String fc = ask("体检发现尿酸高，平时要注意什么？");
		ConsultationActivity a = open();
		// The click uses the row found by rowOf plus one, the same offset openReply relies on.
		App.click(a, R.id.listView, rowOf(a, R.id.listView, fc) + 1);
		// The question screen is started for a result, which App.back later hands back to the list
		// screen.
		ShadowActivity.IntentForResult it = App.started(a);
		NewConsultationChatActivity q = App.launch(it.intent);
		App.visible(q, R.id.show_bt);
		assertEquals("体检发现尿酸高，平时要注意什么？", ((MsgItem) App.adapter(q, R.id.msg_listView).getItem(0)).getMsg());
		q.findViewById(R.id.bt_sub).performClick();
		App.waitFor(q::isFinishing, 10000);
		assertEquals(me, Stand.row("free_consults", fc).optString("d_id"));
		App.back(a, it, q);
		// Taking from the conversation screen also ends with the reply tab selected once the
		// result comes back.
		App.waitFor(() -> "reply".equals(((FragmentTabHost) a.findViewById(android.R.id.tabhost)).getCurrentTabTag()), 3000);
		repliesShown(a);
	}

	@Test
	public void aQuestionAnotherDoctorTookFirstCannotBeTaken() throws Exception {
		String fc = ask("牙龈经常出血怎么办？");
		ConsultationActivity a = open();
		// Another doctor takes the question in the store after the list loaded, so the stale row
		// still offers its bt_sub button.
		Stand.row("free_consults", fc).put("d_id", Stand.newUser("抢先医生", 0)).put("state", 1);
		int row = rowOf(a, R.id.listView, fc);
		App.rowView(a, R.id.listView, row).findViewById(R.id.bt_sub).performClick();
		App.waitFor(() -> "抢答失败，该问题已被其他医生回答".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// A failed take keeps the "new" tab selected.
		assertEquals("new", ((FragmentTabHost) a.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}
}
