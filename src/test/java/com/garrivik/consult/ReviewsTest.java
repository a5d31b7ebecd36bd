/*
 * Checks how a patient's rating of a free consultation reaches doctors: as a review screen opened
 * from a reply conversation, and as the list of good reviews on a doctor's card. rated inserts an
 * answered, rated question straight into the server store and records its id in rows. tearDown
 * deletes those rows after each test, so later tests do not see these questions.
 */
package com.garrivik.consult;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ConsultationActivity;
import com.garrivik.medicalcircle.ys.activity.ReplyConsultationChatActivity;
import com.garrivik.medicalcircle.ys.activity.UserCommentActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.medicalcircle.ys.activity.WatchCommentsActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** A patient's review of my answer, and the good reviews about a doctor on his card. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

	private String me, patient;
	/**
	 * Ids of the free_consults rows this test inserted; tearDown removes exactly these.
	 */
	private final List<String> rows = new ArrayList<String>();

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("评价医生", 0);
		patient = Stand.newUser("评价患者", 1);
	}

	@After
	public void tearDown() {
		Stand.store().delete("free_consults", r -> rows.contains(r.optString("id")));
	}

	/** A question the doctor answered, rated by the patient (comment_state 1 good, 2 medium, 3 bad). */
	private String rated(String doctor, String ask, int commentState, String comment) throws Exception {
		// state is 2 + commentState, so a good rating gives 3 and a bad one gives 5. iTime's day
		// is rows.size() + 1 in one digit, so the first row is dated 2026-01-01 and the second
		// 2026-01-02.
		String id = Stand.store().insert("free_consults", new JSONObject().put("user_id", patient).put("content", ask)
				.put("iTime", "2026-01-0" + (rows.size() + 1) + " 10:00:00").put("d_id", doctor).put("state", 2 + commentState)
				.put("comment_state", commentState).put("comment", comment).put("money", "8")).getString("id");
		rows.add(id);
		return id;
	}

	/** From my replies: the rated question's conversation takes no more replies and opens the review. */
	@Test
	public void thePatientsReviewOfMyAnswer() throws Exception {
		rated(me, "高血压能吃阿司匹林吗？", 1, "回答很专业，谢谢");
		// Tab 1 lists my replies; openReply, from ConsultationsTest, opens the rated question's
		// conversation there.
		ConsultationActivity c = ConsultationsTest.open();
		((FragmentTabHost) c.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		ReplyConsultationChatActivity chat = ConsultationsTest.openReply(c);
		// A rated question hides the reply layout, and bt_sub leads to the review screen instead.
		assertEquals(View.GONE, chat.findViewById(R.id.reply_layout).getVisibility());
		chat.findViewById(R.id.bt_sub).performClick();
		WatchCommentsActivity a = App.follow(chat, 3000);
		App.visible(a, R.id.lay_show);
		// The review screen prefixes the question and the money, and shows comment_state 1 as 好评.
		assertEquals("问题:高血压能吃阿司匹林吗？", App.text(a, R.id.tv_title));
		assertEquals("评价患者", App.text(a, R.id.tv_name));
		assertEquals("好评", App.text(a, R.id.tv_lev));
		assertEquals("￥8", App.text(a, R.id.show_money));
		assertEquals("回答很专业，谢谢", App.text(a, R.id.tv_content));
	}

	@Test
	public void aDoctorsCardListsHisGoodReviews() throws Exception {
		String doc = Stand.newUser("被评医生", 0);
		// One good and one bad rating go to the same doctor, and the card's list shows only the
		// good one.
		rated(doc, "胃痛怎么办", 1, "很耐心");
		rated(doc, "头痛怎么办", 3, "答非所问");
		UserDetailActivity card = App.card(doc, false);
		card.findViewById(R.id.layout_comment).performClick();
		UserCommentActivity comments = App.follow(card, 3000);
		App.waitFor(() -> App.count(comments, R.id.listView) == 1, 10000);
		View row = App.rowView(comments, R.id.listView, 0);
		assertEquals("很耐心", ((TextView) row.findViewById(R.id.content)).getText().toString());
	}
}
