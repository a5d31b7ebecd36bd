package com.garrivik.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AddPerformanceActivity;
import com.garrivik.medicalcircle.ys.activity.MyPerformanceActivity;
import com.garrivik.medicalcircle.ys.activity.PerformanceDetailActivity;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

/** E6: the cases feed: add a post with an image, its detail with comments, share and delete. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {

	private String me;

	@Before
	public void setUp() {
		Server.start();
		TestData.TEST_DATA = false;
		me = Ui.newUser("动态医生", 0);
		Ui.signIn(me, "动态医生");
	}

	private Activity feed(String id) {
		Activity a = Robolectric.buildActivity(MyPerformanceActivity.class, new Intent().putExtra("id", id)).setup().get();
		App.waitFor(() -> Ui.rows(a, R.id.listView) > 0 || a.findViewById(R.id.empty).getVisibility() == View.VISIBLE, 10000);
		return a;
	}

	private String seedPost(String owner, String content) throws Exception {
		return Ui.store().insert("performances", new JSONObject().put("user_id", owner).put("writer_id", owner).put("content", content)
				.put("d_time", "2026-02-03 08:00:00").put("files", new JSONArray())).getString("id");
	}

	private PerformanceDetailActivity openFirst(Activity feed, ShadowActivity.IntentForResult[] started) {
		Ui.clickRow(feed, R.id.listView, 1); // row 0 is the pull-to-refresh header
		started[0] = Ui.started(feed);
		PerformanceDetailActivity d = Ui.open(started[0]);
		App.waitFor(() -> d.findViewById(R.id.lay_content).getVisibility() == View.VISIBLE, 5000);
		return d;
	}

	@Test
	public void addPostWithImageThenFeedShowsIt() throws Exception {
		Activity feed = feed(me);
		feed.findViewById(R.id.add_button).performClick();
		ShadowActivity.IntentForResult it = Ui.started(feed);
		AddPerformanceActivity add = Ui.open(it);
		((EditText) add.findViewById(R.id.editText)).setText("成功完成一例冠脉介入手术");
		add.findViewById(R.id.img_button).performClick();
		Intent picker = shadowOf(add).getNextStartedActivity();
		File img = new File(RuntimeEnvironment.getApplication().getCacheDir(), "op.jpg");
		Files.write(img.toPath(), "jpeg".getBytes());
		ArrayList<String> images = new ArrayList<String>();
		images.add(img.getPath());
		shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("files", images));
		add.findViewById(R.id.send_button).performClick();
		App.waitFor(add::isFinishing, 15000);
		Ui.back(feed, it, add);
		App.waitFor(() -> Ui.rows(feed, R.id.listView) == 1, 10000);
		App.waitFor(() -> App.texts(feed).contains("冠脉介入"), 3000);
		JSONObject row = Ui.store().find("performances", "user_id", me);
		assertEquals(1, row.getJSONArray("files").length());
		assertEquals("op.jpg", row.getJSONArray("files").getJSONObject(0).optString("file_name"));
	}

	@Test
	public void detailCommentsAndShares() throws Exception {
		String id = seedPost(me, "今日门诊心得");
		String friend = Ui.newUser("同事", 0);
		PerformanceDetailActivity d = openFirst(feed(me), new ShadowActivity.IntentForResult[1]);
		assertTrue(App.texts(d).contains("今日门诊心得"));
		// the comments have loaded (none yet)
		App.waitFor(() -> App.texts(d).contains(d.getString(R.string.no_comment)), 10000);

		d.findViewById(R.id.comment_btn).performClick();
		((EditText) d.findViewById(R.id.chat_edit)).setText("学习了");
		d.findViewById(R.id.send_button).performClick();
		Ui.settle();
		assertEquals(1, Ui.rows(d, R.id.listView));
		assertEquals("学习了", Ui.store().find("performances_comments", "per_id", id).optString("content"));
		Ui.tapFirstComment(d);
		Ui.pick(0); // delete
		App.waitFor(() -> Ui.store().find("performances_comments", "per_id", id) == null, 10000);

		d.findViewById(R.id.share_button).performClick();
		ShadowActivity.IntentForResult pick = Ui.started(d);
		Contact c = new Contact();
		c.setId(friend);
		c.setName("同事");
		c.setImg("");
		ArrayList<Contact> selects = new ArrayList<Contact>();
		selects.add(c);
		shadowOf(d).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selects", selects));
		App.waitFor(() -> Ui.store().find("messages", "to_id", friend) != null, 10000);
		JSONObject m = Ui.store().find("messages", "to_id", friend);
		assertEquals(19, m.optInt("type"));
		assertEquals(id, m.optString("extra"));
	}

	@Test
	public void deletedPostLeavesTheFeed() throws Exception {
		String id = seedPost(me, "要删除的动态");
		Activity feed = feed(me);
		ShadowActivity.IntentForResult[] it = new ShadowActivity.IntentForResult[1];
		PerformanceDetailActivity d = openFirst(feed, it);
		d.findViewById(R.id.delete_btn).performClick();
		Ui.ok();
		App.waitFor(d::isFinishing, 10000);
		assertTrue(Ui.store().find("performances", "id", id) == null);
		Ui.back(feed, it[0], d);
		App.waitFor(() -> Ui.rows(feed, R.id.listView) == 0, 10000);
	}

	@Test
	public void sharedPostOpensFromItsIdAlone() throws Exception {
		// a chat message of type 19 carries only the post's id; the detail loads the rest
		String id = seedPost(Ui.newUser("发帖医生", 0), "分享来的动态");
		com.garrivik.bean.Performance shared = new com.garrivik.bean.Performance();
		shared.setId(id);
		PerformanceDetailActivity d = Robolectric.buildActivity(PerformanceDetailActivity.class,
				new Intent().putExtra("data", shared)).setup().get();
		App.waitFor(() -> d.findViewById(R.id.lay_content).getVisibility() == View.VISIBLE, 10000);
		Ui.shows(d, "分享来的动态");
	}

	@Test
	public void othersPostCannotBeSharedOrAddedTo() throws Exception {
		String other = Ui.newUser("别的医生", 0);
		String id = seedPost(other, "别人的动态");
		Activity feed = feed(other);
		assertEquals(View.GONE, feed.findViewById(R.id.add_button).getVisibility());
		PerformanceDetailActivity d = openFirst(feed, new ShadowActivity.IntentForResult[1]);
		assertEquals(View.GONE, d.findViewById(R.id.share_button).getVisibility());
	}
}
