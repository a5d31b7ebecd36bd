/*
 * Tests the system-message screen reached from the home list's first row. The HTTP services create
 * the messages: a friend request (type 6), an assistant invitation (type 11) and a plain notice
 * (type 1). Each is then opened and answered from the list. systemMessages brings up the home
 * screen and ReceiveService and follows row 0 to SystemMessageActivity. open and openRequestOf
 * click a row, launch the screen it starts and keep that intent in opened. back later returns that
 * intent as a cancelled result so the list reloads. Outcomes are checked both on screen and in the
 * server store.
 */
package com.garrivik.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.FriendRequsetActivity;
import com.garrivik.medicalcircle.ys.activity.InviteDoctorActivity;
import com.garrivik.medicalcircle.ys.activity.MainActivity;
import com.garrivik.medicalcircle.ys.activity.SystemMessageActivity;
import com.garrivik.medicalcircle.ys.activity.TextContentActivity;
import com.garrivik.service.ReceiveService;
import com.garrivik.service.http.HttpConsultService;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** The system messages (session "0"): friend request, assistant invitation, plain text. */
@RunWith(RobolectricTestRunner.class)
public class SystemMessagesTest {

	private String me, asker, inviter;
	private ServiceController<ReceiveService> service;

	@Before
	public void setUp() throws Exception {
		Server.start();
		asker = Stand.newUser("求友医生", 0);
		inviter = Stand.newUser("邀请医生", 0);
		me = Stand.signedIn("系统医生", 0);
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	/**
	 * The home screen with the receiving service running, once the system row has the count of unread messages;
	 * the row opens the system messages, which list them.
	 */
	private SystemMessageActivity systemMessages(int unread) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The service is only created here; the unread wait below is what shows the system
		// messages have been delivered.
		service = Robolectric.buildService(ReceiveService.class).create();
		ListView home = (ListView) main.findViewById(R.id.listView);
		// Row 0 of the home list is the system session; waiting until its unread count equals the
		// expected number, for example 3 in the first test, means every queued system message has
		// arrived before the row is clicked.
		App.waitFor(() -> ((Session) home.getAdapter().getItem(0)).getUnread() == unread, 15000);
		home.getAdapter().getView(0, null, home).performClick();
		SystemMessageActivity sys = App.follow(main, 1000);
		// The list counts its pull-to-refresh header, so 3 unread messages need at least 4 entries
		// before the screen is returned.
		App.waitFor(() -> list(sys).getAdapter().getCount() >= unread + 1, 10000);
		return sys;
	}

	private static ListView list(SystemMessageActivity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	/** Index in the list (its pull-to-refresh header counted) of the message of that type. */
	private static int indexOf(SystemMessageActivity a, int type) {
		ListView l = list(a);
		// The loop skips the header and any entry that is not a MsgItem and returns the first
		// match, so the result is ambiguous when two messages share a type;
		// rejectedRequestLinksNobody uses openRequestOf for that reason.
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			if (o instanceof MsgItem && ((MsgItem) o).getType() == type) {
				return i;
			}
		}
		// Failing here rather than returning -1 keeps a missing message from turning into a click
		// on a wrong row.
		throw new AssertionError("no message of type " + type);
	}

	private static String label(SystemMessageActivity a, int type) {
		ListView l = list(a);
		// A fresh row view is inflated from the adapter each time, so after back reloads the list
		// the label reflects the new state.
		View row = l.getAdapter().getView(indexOf(a, type), null, l);
		return ((TextView) row.findViewById(R.id.textView04)).getText().toString();
	}

	/** The screen last opened from the list, and the intent that opened it. */
	private Intent opened;

	private <T extends Activity> T open(SystemMessageActivity a, int type) {
		// performItemClick takes list positions, and indexOf already counts the header, so no
		// offset is added.
		shadowOf(list(a)).performItemClick(indexOf(a, type));
		opened = App.nextStarted(a, 1000);
		return App.launch(opened);
	}

	/** Back from the opened screen: the list reloads. */
	private void back(SystemMessageActivity a) {
		// Must come after open or openRequestOf, because it answers the intent saved in opened; a
		// cancelled result with no data is what the test sends, and the reload after it is then
		// checked through label.
		shadowOf(a).receiveResult(opened, Activity.RESULT_CANCELED, null);
	}

	private static void answer(Activity screen, int button, String expected) {
		screen.findViewById(button).performClick();
		TextView state = (TextView) screen.findViewById(R.id.state_text);
		// The state text is set only after the server answers, hence the wait; button01 is
		// expected to be GONE after either answer.
		App.waitFor(() -> expected.equals(state.getText().toString()), 10000);
		assertEquals(View.GONE, screen.findViewById(R.id.button01).getVisibility());
	}

	private boolean linked(String a, String b) {
		// Checks one direction only; a friendship is asserted by calling it both ways, as the
		// accept case does.
		return Stand.store().first("linkmen", l -> a.equals(l.optString("user_id")) && b.equals(l.optString("contact_id"))) != null;
	}

	@Test
	public void friendRequestInvitationAndTextAreAnswered() throws Exception {
		// This test queues three system messages for me: the asker's request, the invitation and
		// inviter's acceptance of my own request, which matches systemMessages(3).
		HttpUserService.requsetAddFriend(asker, me, "我是求友医生");
		// createGroup returns JSON text; result.groupId names the group that the invitation below
		// refers to and that acceptance must add me to.
		String group = new JSONObject(HttpMessageService.createGroup(inviter, new ArrayList<String>(), "协作群"))
				.getJSONObject("result").getString("groupId");
		HttpConsultService.addDoctorHelper(inviter, "邀请医生", "", me, "系统医生", "", group, "协作群", "2030-01-01");
		// my own request, answered yes: a plain text notice for me
		HttpUserService.requsetAddFriend(me, inviter, "");
		HttpUserService.agreeAddFriend(inviter, me, 1, "");

		SystemMessageActivity sys = systemMessages(3);
		// Before it is answered, the request row shows the unprocessed label.
		assertEquals(sys.getString(R.string.unprocess), label(sys, 6));

		// the friend request: accepted with a reply
		FriendRequsetActivity fr = open(sys, 6);
		assertEquals("我是求友医生", App.text(fr, R.id.info_text));
		App.type(fr, R.id.reply_edit, "欢迎");
		answer(fr, R.id.button01, fr.getString(R.string.accepted_request));
		assertTrue(linked(me, asker) && linked(asker, me));
		back(sys);
		// The label changes only after back delivers the result and the list reloads.
		assertEquals(sys.getString(R.string.accepted), label(sys, 6));

		// the assistant invitation: accepted, I join the inviter's group as his helper
		InviteDoctorActivity inv = open(sys, 11);
		answer(inv, R.id.button01, inv.getString(R.string.accepted_request));
		// Acceptance is checked in two tables: a helpers row linking inviter to me, and my
		// membership in the group created above.
		assertNotNull(Stand.store().first("helpers", h -> inviter.equals(h.optString("user_id")) && me.equals(h.optString("helper_id"))));
		assertNotNull(Stand.store().first("group_members", m -> group.equals(m.optString("group_id")) && me.equals(m.optString("user_id"))));

		// any other: its text
		TextContentActivity text = open(sys, 1);
		assertEquals("邀请医生同意了您的好友请求", App.text(text, R.id.content));

		// leaving marks the system messages read
		sys.findViewById(R.id.back_button).performClick();
		// Session "0" is the system session; its unread count is read straight after back_button
		// is pressed.
		assertEquals(0, new SessionDB(sys).get(me, "0", 2).getUnread());
	}

	@Test
	public void rejectedRequestLinksNobody() throws Exception {
		HttpUserService.requsetAddFriend(asker, me, "");
		HttpUserService.requsetAddFriend(inviter, me, "");
		// Both requests have type 6, so indexOf cannot tell them apart and the row is chosen by
		// sender instead.
		SystemMessageActivity sys = systemMessages(2);

		// rejected: no contacts, the asker is told
		FriendRequsetActivity fr = openRequestOf(sys, asker);
		answer(fr, R.id.button02, fr.getString(R.string.rejected_request));
		assertTrue(!linked(me, asker));
		// The notice to the asker is found by recipient and tType 2, and its text carries my
		// display name.
		JSONObject told = Stand.store().first("messages", m -> asker.equals(m.optString("to_id")) && m.optInt("tType") == 2);
		assertEquals("系统医生拒绝了您的好友请求", told.getString("content"));
	}

	private FriendRequsetActivity openRequestOf(SystemMessageActivity a, String from) {
		ListView l = list(a);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			// Matches on the sender's user id and clicks that list position, setting opened as
			// open does so back would still work afterwards.
			if (o instanceof MsgItem && from.equals(((MsgItem) o).getSender())) {
				shadowOf(l).performItemClick(i);
				opened = App.nextStarted(a, 1000);
				return App.launch(opened);
			}
		}
		throw new AssertionError("no request of " + from);
	}
}
