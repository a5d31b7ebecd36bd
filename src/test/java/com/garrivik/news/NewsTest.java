/*
 * Drives HealthConsultationActivity's feed tabs, then opens and shares a plain article and a web
 * article. The banner and the rows that must open nothing are checked as well. Expected rows come
 * from the news table through feed(), which keeps only rows without a hospital. Sharing goes
 * through App.shareTo, and the message that reaches the friend's user is checked in the store.
 */
package com.garrivik.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.HealthConsultationActivity;
import com.garrivik.medicalcircle.ys.activity.NewsDetailsActivity;
import com.garrivik.medicalcircle.ys.activity.NewsPageActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** The news feeds in HealthConsultationActivity, an article (NewsDetailsActivity), a web article (NewsPageActivity), each shared. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	private String me;
	/**
	 * The friend is the user each share is sent to.
	 */
	private String friend;

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("资讯医生", 0);
		friend = Stand.newUser("资讯好友", 0);
	}

	private List<JSONObject> feed(String name) {
		// optInt returns 0 for a missing hospital_id, so rows without that field count. Hospital
		// news such as the "hosdy" rows are left out.
		return Stand.store().where("news", n -> name.equals(n.optString("feed")) && n.optInt("hospital_id") == 0);
	}

	private Activity news() {
		Activity a = Robolectric.buildActivity(HealthConsultationActivity.class).setup().get();
		// the list's first page (the banner shows the hot titles earlier)
		App.waitFor(() -> App.count(a, R.id.listView) == 10, 10000);
		return a;
	}

	/** Taps the row of the shown feed's list at the position (0 pull header, 1 banner, then the news). */
	private void tap(Activity a, int position) {
		App.click(a, R.id.listView, position);
	}

	@Test
	public void eachTabShowsItsFeed() {
		Activity a = news();
		FragmentTabHost tabs = (FragmentTabHost) a.findViewById(android.R.id.tabhost);
		String[] feeds = { "news", "science", "drug", "care" };
		// Starts at tab 1, since news() has already waited for tab 0's feed.
		for (int i = 1; i < feeds.length; i++) {
			tabs.setCurrentTab(i);
			String title = feed(feeds[i]).get(0).optString("title");
			App.waitFor(() -> App.count(a, R.id.listView) == 10 && App.texts(a).contains(title), 10000);
		}
	}

	@Test
	public void articleOpensAndIsShared() {
		Activity a = news();
		JSONObject n = feed("news").get(0);
		// The first news row has no link, which is why it opens the in-app article rather than a
		// web page.
		assertEquals("", n.optString("link"));
		// Position 2 is the first article, after the pull header and the banner row.
		tap(a, 2);
		Intent it = App.nextStarted(a, 3000);
		assertEquals(NewsDetailsActivity.class.getName(), it.getComponent().getClassName());
		Activity article = App.launch(it);
		App.visible(article, R.id.lay_news_details);
		assertTrue(App.texts(article).contains(n.optString("title")));
		assertTrue(App.texts(article).contains(n.optString("content")));
		JSONObject m = App.shareTo(article, R.id.share_button, friend, "资讯好友");
		// An article share arrives as a type 20 message whose extra holds the article id.
		assertEquals(20, m.optInt("type"));
		assertEquals(n.optString("id"), m.optString("extra"));
	}

	@Test
	public void webArticleOpensAndIsShared() {
		Activity a = news();
		List<JSONObject> rows = feed("news");
		int index = 0;
		// Finds the first row with a link; if no row has one, get throws. The row's list position
		// is then index + 2.
		while (rows.get(index).optString("link").isEmpty()) {
			index++;
		}
		JSONObject n = rows.get(index);
		tap(a, index + 2);
		Intent it = App.nextStarted(a, 3000);
		assertEquals(NewsPageActivity.class.getName(), it.getComponent().getClassName());
		Activity page = App.launch(it);
		JSONObject m = App.shareTo(page, R.id.share_button, friend, "资讯好友");
		assertEquals(1, m.optInt("type"));
		// A web article share is a type 1 message whose text is the title, two spaces and the
		// link.
		assertEquals(n.optString("title") + "  " + n.optString("link"), m.optString("content"));
	}

	@Test
	public void aBannerOfThreeHotArticlesTurnsToTheThird() throws Exception {
		// The banner is expected to hold exactly three pages, so the store already has two hot
		// science articles besides this one.
		JSONObject third = Stand.store().insert("news", new JSONObject().put("feed", "science").put("hospital_id", 0)
				.put("hot", true).put("title", "第三条科普").put("url", "").put("link", "").put("content", "内容"));
		try {
			Activity a = news();
			((FragmentTabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
			App.waitFor(() -> {
				// The ViewPager is looked up on each check, because the science tab's view is
				// created only after the tab switch.
				ViewPager banner = (ViewPager) a.findViewById(R.id.vp); // the science tab's, once its view is made
				return App.count(a, R.id.listView) == 10 && banner.getAdapter() != null && banner.getAdapter().getCount() == 3;
			}, 10000);
			((ViewPager) a.findViewById(R.id.vp)).setCurrentItem(2);
			App.idle();
			assertEquals("第三条科普", App.text(a, R.id.tv_title));
		} finally {
			// The row is deleted by identity, so only the inserted article leaves the table, even
			// if the test fails.
			Stand.store().delete("news", n -> n == third);
		}
	}

	@Test
	public void tapsOnTheBannerRowOrFooterOpenNothing() {
		Activity a = news();
		ListView l = (ListView) a.findViewById(R.id.listView);
		// Position 1 is the banner row and the last position is the footer; neither may start a
		// screen.
		tap(a, 1);
		tap(a, l.getCount() - 1);
		App.idle();
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
