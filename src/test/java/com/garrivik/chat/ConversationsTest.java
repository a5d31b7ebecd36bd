/*
 * Saves sessions straight into SessionDB for the signed-in user, builds MainActivity over them and
 * checks the home list order, the unread badges and the service start. Each click is verified by
 * taking the next started intent from the activity's shadow. Follow-up screens are built from
 * those intents with App.launch, and a finished screen's result is fed back with receiveResult, as
 * the pin through ListMenuActivity does. The adapter is re-read after each change rather than
 * cached, because pinning reorders it.
 */
package com.garrivik.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.MenuItem;
import com.garrivik.bean.Session;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AddFriendsActivity;
import com.garrivik.medicalcircle.ys.activity.AddMenuActivity;
import com.garrivik.medicalcircle.ys.activity.ChatActivity;
import com.garrivik.medicalcircle.ys.activity.ListMenuActivity;
import com.garrivik.medicalcircle.ys.activity.MainActivity;
import com.garrivik.medicalcircle.ys.activity.SessionActivity;
import com.garrivik.medicalcircle.ys.activity.SystemMessageActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** The home conversation list of MainActivity, SessionActivity and the list menu. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

	/**
	 * Id of the signed-in user, whose sessions are saved and read back.
	 */
	private String me;

	@Before
	public void setUp() throws Exception {
		Server.start();
		me = Stand.signedIn("会话医生", 0);
	}

	/**
	 * Saves one session for the signed-in user, with message text derived from the name, and
	 * returns it. This test uses type 0 for person chats and type 3 for the VIP group.
	 */
	private Session session(String sid, String name, int type, int unread, long time) {
		Session s = new Session();
		s.setUid(me);
		s.setSid(sid);
		s.setName(name);
		s.setMsg(name + "的消息");
		s.setType(type);
		s.setUnread(unread);
		s.setTime(time);
		new SessionDB(org.robolectric.RuntimeEnvironment.getApplication()).save(s);
		return s;
	}

	@Test
	public void homeListShowsSystemRowSessionsAndBadgesAndOpensThem() throws Exception {
		// Times 3 s, 2 s and 1 s back give the newest-first order VIP (701), then 601, then 501.
		// This order is asserted below.
		long now = System.currentTimeMillis();
		session("501", "王医生", 0, 2, now - 3000);
		session("601", "李医生", 0, 0, now - 2000);
		session("701", "VIP群", 3, 1, now - 1000);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listView);
		// system row first, then the sessions newest first, the VIP group gathered in one row
		assertEquals(4, list.getAdapter().getCount());
		// Four rows: the system row (sid "0"), one gathered VIP row and the two type-0 sessions.
		assertEquals("0", ((Session) list.getAdapter().getItem(0)).getSid());
		assertEquals(main.getString(R.string.session_vip), ((Session) list.getAdapter().getItem(1)).getName());
		assertEquals("李医生", ((Session) list.getAdapter().getItem(2)).getName());
		assertEquals("王医生", ((Session) list.getAdapter().getItem(3)).getName());
		// unread badges: the row's and the tab's total
		View wang = row(list, 3);
		// Row 3 is session 501, saved with 2 unread messages.
		assertEquals("2", ((TextView) wang.findViewById(R.id.unread)).getText().toString());
		// Session 601 has 0 unread, and its badge is INVISIBLE, which keeps the badge's space in
		// the layout.
		assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.unread).getVisibility());
		// The tab total is 3: 2 from session 501, 1 from the VIP group and 0 from session 601. The
		// first collected badge is compared.
		assertEquals("3", badges(main.getWindow().getDecorView(), new ArrayList<TextView>()).get(0).getText().toString());
		// the start of the receiving service
		assertEquals("com.garrivik.service.ReceiveService", shadowOf(main).getNextStartedService().getComponent().getClassName());

		// a chat row opens the chat with that session
		wang.performClick();
		// The chat intent carries the whole Session as a serializable "session" extra.
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("501", ((Session) chat.getSerializableExtra("session")).getSid());
		// the system row opens the system messages
		row(list, 0).performClick();
		assertEquals(SystemMessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// the VIP row opens the VIP sessions
		row(list, 1).performClick();
		// The VIP screen lists only the type-3 session.
		SessionActivity vip = App.launch(shadowOf(main).getNextStartedActivity());
		ListView vipList = (ListView) vip.findViewById(R.id.listView);
		assertEquals(1, vipList.getAdapter().getCount());
		assertEquals("VIP群", ((Session) vipList.getAdapter().getItem(0)).getName());

		// long press: pin it through the list menu
		wang.performLongClick();
		// The same row view built earlier is long-pressed, which starts ListMenuActivity.
		Intent menuIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(ListMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
		ListMenuActivity menu = App.launch(menuIntent);
		ListView menuList = (ListView) menu.findViewById(R.id.listView);
		// The menu's entries arrive as a serializable "list" extra. The first entry is the pin
		// action.
		@SuppressWarnings("unchecked")
		ArrayList<MenuItem> items = (ArrayList<MenuItem>) menuIntent.getSerializableExtra("list");
		assertEquals(main.getString(R.string.set_top), items.get(0).getName());
		// Picking the entry finishes the menu with a result. Passing that result to main through
		// receiveResult is what stores the pin.
		shadowOf(menuList).performItemClick(0);
		assertTrue(menu.isFinishing());
		shadowOf(main).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		// pinned: stored, and first after the system row
		assertEquals(1, new SessionDB(main).get(me, "501", 0).getTop());
		// The pinned session now sits right after the system row, above the VIP row, even though
		// its time is the oldest.
		assertEquals("王医生", ((Session) list.getAdapter().getItem(1)).getName());

		// the add menu: each row opens its section
		main.findViewById(R.id.add_button).performClick();
		// App.follow builds the screen the add button started, waiting up to 1000 ms.
		AddMenuActivity add = App.follow(main, 1000);
		ListView addList = (ListView) add.findViewById(R.id.listView);
		// The add menu has 19 rows, and position 8 leads to AddFriendsActivity. The menu finishes
		// after the pick.
		assertEquals(19, addList.getAdapter().getCount());
		shadowOf(addList).performItemClick(8);
		assertEquals(AddFriendsActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
		assertTrue(add.isFinishing());
	}

	/** The tabs' count badges, in tab order. */
	private static ArrayList<TextView> badges(View v, ArrayList<TextView> out) {
		// A view is collected only when both its id is textView2 and it is a TextView. The whole
		// tree is walked, so the order is pre-order depth-first.
		if (v.getId() == R.id.textView2 && v instanceof TextView) {
			out.add((TextView) v);
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				badges(((android.view.ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	private static View row(ListView list, int position) {
		// populateItems makes the shadow list lay out its rows before a row view is built and
		// clicked.
		shadowOf(list).populateItems();
		View v = list.getAdapter().getView(position, null, list);
		// Fails at once when the adapter gives no view for the position.
		assertNotNull(v);
		return v;
	}
}
