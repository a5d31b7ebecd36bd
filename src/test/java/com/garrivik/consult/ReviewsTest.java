package com.garrivik.consult;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.contacts.People;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.UserCommentActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.medicalcircle.ys.activity.WatchCommentsActivity;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

/** D7: a patient's review of my answer, and the good reviews about a doctor on his card. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

	private String me, patient;
	private final List<String> rows = new ArrayList<String>();

	@Before
	public void setUp() {
		Server.start();
		TestData.TEST_DATA = false;
		me = People.user("评价医生", 0, "");
		patient = People.user("评价患者", 1, "");
		People.signIn(me);
	}

	@After
	public void tearDown() {
		People.store().delete("free_consults", r -> rows.contains(r.optString("id")));
	}

	/** A question the doctor answered, rated by the patient (comment_state 1 good, 2 medium, 3 bad). */
	private String rated(String doctor, String ask, int commentState, String comment) throws Exception {
		String id = People.store().insert("free_consults", new JSONObject().put("user_id", patient).put("content", ask)
				.put("iTime", "2026-01-0" + (rows.size() + 1) + " 10:00:00").put("d_id", doctor).put("state", 2 + commentState)
				.put("comment_state", commentState).put("comment", comment).put("money", "8")).getString("id");
		rows.add(id);
		return id;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void thePatientsReviewOfMyAnswer() throws Exception {
		String fc = rated(me, "高血压能吃阿司匹林吗？", 1, "回答很专业，谢谢");
		Intent it = new Intent(RuntimeEnvironment.getApplication(), WatchCommentsActivity.class).putExtra("fc_id", fc);
		WatchCommentsActivity a = Robolectric.buildActivity(WatchCommentsActivity.class, it).setup().get();
		App.waitFor(() -> a.findViewById(R.id.lay_show).getVisibility() == View.VISIBLE, 10000);
		assertEquals("问题:高血压能吃阿司匹林吗？", text(a, R.id.tv_title));
		assertEquals("评价患者", text(a, R.id.tv_name));
		assertEquals("好评", text(a, R.id.tv_lev));
		assertEquals("￥8", text(a, R.id.show_money));
		assertEquals("回答很专业，谢谢", text(a, R.id.tv_content));
	}

	@Test
	public void aDoctorsCardListsHisGoodReviews() throws Exception {
		String doc = People.user("被评医生", 0, "");
		rated(doc, "胃痛怎么办", 1, "很耐心");
		rated(doc, "头痛怎么办", 3, "答非所问");
		Contact c = new Contact();
		c.setId(doc);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra("contact", c);
		UserDetailActivity card = Robolectric.buildActivity(UserDetailActivity.class, it).setup().get();
		App.waitFor(() -> card.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 10000);
		card.findViewById(R.id.layout_comment).performClick();
		UserCommentActivity comments = App.follow(card, 3000);
		App.waitFor(() -> People.count(comments, R.id.listView) == 1, 10000);
		View row = Consults.rowView(comments, R.id.listView, 0);
		assertEquals("很耐心", ((TextView) row.findViewById(R.id.content)).getText().toString());
	}
}
