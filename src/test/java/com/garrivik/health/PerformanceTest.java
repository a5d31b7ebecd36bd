/*
 * Covers the cases feed in the same way as the record tests, but with the feed's own table,
 * comment table and share type. Each test signs in a fresh doctor, and Timeline helpers drive the
 * screens through Robolectric. Results are checked both on screen and in the server store.
 */
package com.garrivik.health;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.MyPerformanceActivity;
import com.garrivik.medicalcircle.ys.activity.PerformanceDetailActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** The cases feed: add a post with an image, its detail with comments, share and delete. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {

	private String me;

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("动态医生", 0);
	}

	@Test
	public void addPostWithImageThenFeedShowsIt() throws Exception {
		// No extra step is passed to the add screen, so the post carries only its text and the
		// picked image. The last argument is the text the feed must show.
		Timeline.add(Timeline.open(Timeline.own(Timeline.CASES, MyPerformanceActivity.class)), "成功完成一例冠脉介入手术", Timeline.file("op.jpg", "jpeg"), add -> {}, "冠脉介入");
		JSONObject row = Stand.store().find("performances", "user_id", me);
		// Exactly one file entry, and its name must be the picked image's file name.
		assertEquals(1, row.getJSONArray("files").length());
		assertEquals("op.jpg", row.getJSONArray("files").getJSONObject(0).optString("file_name"));
	}

	@Test
	public void detailCommentsAndShares() throws Exception {
		String id = Timeline.seed("performances", me, me, "今日门诊心得");
		String friend = Stand.newUser("同事", 0);
		Activity d = Timeline.openFirst(Timeline.open(Timeline.own(Timeline.CASES, MyPerformanceActivity.class)), "今日门诊心得");
		// Feed comments are stored in performances_comments and keyed by per_id.
		Timeline.commentAndDelete(d, "学习了", "performances_comments", "per_id", id);

		// The share here goes through share_button, and the sent message must have type 19 with
		// the post id in extra.
		JSONObject m = App.shareTo(d, R.id.share_button, friend, "同事");
		assertEquals(19, m.optInt("type"));
		assertEquals(id, m.optString("extra"));
	}

	@Test
	public void deletedPostLeavesTheFeed() throws Exception {
		String id = Timeline.seed("performances", me, me, "要删除的动态");
		Timeline.deleteFirst(Timeline.open(Timeline.own(Timeline.CASES, MyPerformanceActivity.class)), "要删除的动态", "performances", id);
	}

	@Test
	public void sharedPostOpensFromItsIdAlone() throws Exception {
		// a chat message of type 19 carries only the post's id; the detail loads the rest
		String poster = Stand.newUser("发帖医生", 0);
		String id = Timeline.seed("performances", poster, poster, "分享来的动态");
		com.garrivik.bean.Performance shared = new com.garrivik.bean.Performance();
		shared.setId(id);
		PerformanceDetailActivity d = Robolectric.buildActivity(PerformanceDetailActivity.class,
				new Intent().putExtra("data", shared)).setup().get();
		// Waits for the content layout to become visible before checking the text. Opened from an
		// id alone, the detail fills in only after loading.
		App.visible(d, R.id.lay_content);
		App.shows(d, "分享来的动态");
	}

	@Test
	public void othersPostCannotBeSharedOrAddedTo() throws Exception {
		String other = Stand.newUser("别的医生", 0);
		Timeline.seed("performances", other, other, "别人的动态");
		// Opened from the other doctor's card. Both the add button and the detail's share button
		// must be hidden.
		Activity feed = Timeline.open(Timeline.onCard(other, R.id.layout_performance, MyPerformanceActivity.class));
		assertEquals(View.GONE, feed.findViewById(R.id.add_button).getVisibility());
		Activity d = Timeline.openFirst(feed, "别人的动态");
		assertEquals(View.GONE, d.findViewById(R.id.share_button).getVisibility());
	}
}
