package com.garrivik.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ContactActivity;
import com.garrivik.medicalcircle.ys.activity.UnitContactActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;
import com.garrivik.widget.PullToRefreshListview;

import stubserver.StubServer;

/** The friend list (pinyin order, index, search, more rows at its end, slow loads) and the colleagues of my workplace. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Before
	public void setUp() {
		Server.start();
	}

	private static String name(ListAdapter a, int i) {
		return ((Contact) a.getItem(i)).getName();
	}

	@Test
	public void friendsInPinyinOrderSearchAndColleagues() {
		String work = "通讯录医院" + Stand.mobile();
		String me = Stand.newUser("王医生", 0, work);
		String zhang = Stand.newUser("张三", 1);
		String li = Stand.newUser("李四", 0, work);
		Stand.newUser("赵同事", 0, work); // a colleague who is no friend
		Stand.link(me, zhang);
		Stand.link(me, li);
		Stand.signIn(me);

		ContactActivity act = Robolectric.buildActivity(ContactActivity.class).setup().get();
		App.waitFor(() -> App.count(act, R.id.listView) == 2, 10000);
		ListAdapter rows = App.adapter(act, R.id.listView);
		assertEquals("李四", name(rows, 0)); // L before Z
		assertEquals("张三", name(rows, 1));

		// initials and a part of a name both find the friend
		EditText search = (EditText) act.findViewById(R.id.search_edit);
		search.setText("zs");
		assertEquals(1, App.count(act, R.id.listView));
		assertEquals("张三", name(App.adapter(act, R.id.listView), 0));
		search.setText("李");
		assertEquals("李四", name(App.adapter(act, R.id.listView), 0));
		// the search result row opens that friend
		App.click(act, R.id.listView, 3); // refresh header, group header, workplace header
		Intent detail = shadowOf(act).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(li, ((Contact) detail.getSerializableExtra("contact")).getId());
		search.setText("");

		// the workplace header opens the colleagues, friends or not
		App.click(act, R.id.listView, 2);
		UnitContactActivity unit = App.follow(act, 3000);
		App.waitFor(() -> App.count(unit, R.id.listView) == 2, 10000);
		assertEquals(work + "(2)", App.text(unit, R.id.title));
		assertEquals("李四", name(App.adapter(unit, R.id.listView), 0));
		assertEquals("赵同事", name(App.adapter(unit, R.id.listView), 1));
	}

	/** Scrolls the list to its footer and lets it stop there, then waits for the load that this starts. */
	private static void scrollToTheEnd(Activity a) {
		ListView l = (ListView) a.findViewById(R.id.listView);
		l.setSelection(l.getCount() - 1);
		App.waitFor(() -> {
			App.frame();
			return l.getLastVisiblePosition() == l.getCount() - 1;
		}, 3000);
		shadowOf(l).getOnScrollListener().onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		String loading = a.getString(R.string.loading);
		App.waitFor(() -> !loading.equals(App.text(a, R.id.listview_foot_more)), 20000);
	}

	@Test
	public void moreThanAThousandFriendsAndColleaguesAreListedOnceWhenScrolledToTheEnd() {
		String work = "千人医院" + Stand.mobile();
		String me = Stand.newUser("院长", 0, work);
		for (int i = 0; i < 1001; i++) {
			Stand.link(me, Stand.newUser("同事" + i, 0, work));
		}
		Stand.signIn(me);

		ContactActivity act = Robolectric.buildActivity(ContactActivity.class).setup().get();
		App.waitFor(() -> App.count(act, R.id.listView) == 1001, 20000);
		scrollToTheEnd(act);
		assertEquals(1001, App.count(act, R.id.listView));

		App.click(act, R.id.listView, 2); // the workplace header
		UnitContactActivity unit = App.follow(act, 3000);
		App.waitFor(() -> App.count(unit, R.id.listView) == 1001, 20000);
		scrollToTheEnd(unit);
		assertEquals(1001, App.count(unit, R.id.listView));
	}

	@Test
	public void aSlowLoadShowsTheLatestReplyAndEndsQuietlyOnceTheScreenIsClosed() throws Exception {
		String me = Stand.newUser("慢网医生", 0);
		Stand.link(me, Stand.newUser("甲朋友", 1));
		Stand.signIn(me);
		CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1), third = new CountDownLatch(1);
		StubServer.Handler old = Stand.hold("UserService", "getAllLinkMan", first, second, third);
		try {
			ActivityController<ContactActivity> c = Robolectric.buildActivity(ContactActivity.class).setup();
			PullToRefreshListview list = (PullToRefreshListview) c.get().findViewById(R.id.listView);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the first load times out
			Stand.link(me, Stand.newUser("乙朋友", 1));
			list.clickRefresh(); // the user pulls again
			first.countDown(); // the first load's late reply (one friend) comes while the second runs
			Thread.sleep(1000);
			App.idle();
			second.countDown();
			App.waitFor(() -> App.count(c.get(), R.id.listView) == 2, 10000);

			// a load still running when the screen closes times out without a screen to show it on
			list.clickRefresh();
			c.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		} finally {
			first.countDown();
			second.countDown();
			third.countDown();
			Stand.restore("UserService", "getAllLinkMan", old);
		}
	}
}
