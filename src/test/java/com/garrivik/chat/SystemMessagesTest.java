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
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

/** B5: the system messages (session "0"): friend request, assistant invitation, plain text. */
@RunWith(RobolectricTestRunner.class)
public class SystemMessagesTest {

	private Users me, asker, inviter;
	private ServiceController<ReceiveService> service;

	@Before
	public void setUp() throws Exception {
		Server.start();
		TestData.TEST_DATA = false;
		asker = Users.register("求友医生");
		inviter = Users.register("邀请医生");
		me = Users.register("系统医生").signIn();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	/** The home screen with the receiving service running, once the system row has the count of unread messages. */
	private MainActivity homeWith(int unread) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		service = Robolectric.buildService(ReceiveService.class).create();
		ListView list = (ListView) main.findViewById(R.id.listView);
		App.waitFor(() -> ((Session) list.getAdapter().getItem(0)).getUnread() == unread, 15000);
		return main;
	}

	private static ListView list(SystemMessageActivity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	/** Index in the list (its pull-to-refresh header counted) of the message of that type. */
	private static int indexOf(SystemMessageActivity a, int type) {
		ListView l = list(a);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			if (o instanceof MsgItem && ((MsgItem) o).getType() == type) {
				return i;
			}
		}
		throw new AssertionError("no message of type " + type);
	}

	private static String label(SystemMessageActivity a, int type) {
		ListView l = list(a);
		View row = l.getAdapter().getView(indexOf(a, type), null, l);
		return ((TextView) row.findViewById(R.id.textView04)).getText().toString();
	}

	/** The screen last opened from the list, and the intent that opened it. */
	private Intent opened;

	private <T extends Activity> T open(SystemMessageActivity a, int type) {
		shadowOf(list(a)).performItemClick(indexOf(a, type));
		opened = App.nextStarted(a, 1000);
		return App.launch(opened);
	}

	/** Back from the opened screen: the list reloads. */
	private void back(SystemMessageActivity a) {
		shadowOf(a).receiveResult(opened, Activity.RESULT_CANCELED, null);
	}

	private static void answer(Activity screen, int button, String expected) {
		screen.findViewById(button).performClick();
		TextView state = (TextView) screen.findViewById(R.id.state_text);
		App.waitFor(() -> expected.equals(state.getText().toString()), 10000);
		assertEquals(View.GONE, screen.findViewById(R.id.button01).getVisibility());
	}

	private boolean linked(Users a, Users b) {
		return Stand.server().store.first("linkmen", l -> a.id.equals(l.optString("user_id")) && b.id.equals(l.optString("contact_id"))) != null;
	}

	@Test
	public void friendRequestInvitationAndTextAreAnswered() throws Exception {
		HttpUserService.requsetAddFriend(asker.id, me.id, "我是求友医生");
		String group = new JSONObject(HttpMessageService.createGroup(inviter.id, new ArrayList<String>(), "协作群"))
				.getJSONObject("result").getString("groupId");
		HttpConsultService.addDoctorHelper(inviter.id, inviter.name, "", me.id, me.name, "", group, "协作群", "2030-01-01");
		// my own request, answered yes: a plain text notice for me
		HttpUserService.requsetAddFriend(me.id, inviter.id, "");
		HttpUserService.agreeAddFriend(inviter.id, me.id, 1, "");

		MainActivity main = homeWith(3);
		ListView home = (ListView) main.findViewById(R.id.listView);
		home.getAdapter().getView(0, null, home).performClick();
		SystemMessageActivity sys = App.follow(main, 1000);
		App.waitFor(() -> list(sys).getAdapter().getCount() >= 3 + 1, 10000);
		assertEquals(main.getString(R.string.unprocess), label(sys, 6));

		// the friend request: accepted with a reply
		FriendRequsetActivity fr = open(sys, 6);
		assertEquals("我是求友医生", ((TextView) fr.findViewById(R.id.info_text)).getText().toString());
		((EditText) fr.findViewById(R.id.reply_edit)).setText("欢迎");
		answer(fr, R.id.button01, fr.getString(R.string.accepted_request));
		assertTrue(linked(me, asker) && linked(asker, me));
		back(sys);
		assertEquals(main.getString(R.string.accepted), label(sys, 6));

		// the assistant invitation: accepted, I join the inviter's group as his helper
		InviteDoctorActivity inv = open(sys, 11);
		answer(inv, R.id.button01, inv.getString(R.string.accepted_request));
		assertNotNull(Stand.server().store.first("helpers", h -> inviter.id.equals(h.optString("user_id")) && me.id.equals(h.optString("helper_id"))));
		assertNotNull(Stand.server().store.first("group_members", m -> group.equals(m.optString("group_id")) && me.id.equals(m.optString("user_id"))));

		// any other: its text
		TextContentActivity text = open(sys, 1);
		assertEquals(inviter.name + "同意了您的好友请求", ((TextView) text.findViewById(R.id.content)).getText().toString());

		// leaving marks the system messages read
		sys.findViewById(R.id.back_button).performClick();
		assertEquals(0, new SessionDB(sys).get(me.id, "0", 2).getUnread());
	}

	@Test
	public void rejectedRequestLinksNobody() throws Exception {
		HttpUserService.requsetAddFriend(asker.id, me.id, "");
		HttpUserService.requsetAddFriend(inviter.id, me.id, "");
		MainActivity main = homeWith(2);
		ListView home = (ListView) main.findViewById(R.id.listView);
		home.getAdapter().getView(0, null, home).performClick();
		SystemMessageActivity sys = App.follow(main, 1000);
		App.waitFor(() -> list(sys).getAdapter().getCount() >= 2 + 1, 10000);

		// rejected: no contacts, the asker is told
		FriendRequsetActivity fr = openRequestOf(sys, asker);
		answer(fr, R.id.button02, fr.getString(R.string.rejected_request));
		assertTrue(!linked(me, asker));
		JSONObject told = Stand.server().store.first("messages", m -> asker.id.equals(m.optString("to_id")) && m.optInt("tType") == 2);
		assertEquals(me.name + "拒绝了您的好友请求", told.getString("content"));
	}

	private FriendRequsetActivity openRequestOf(SystemMessageActivity a, Users from) {
		ListView l = list(a);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			if (o instanceof MsgItem && from.id.equals(((MsgItem) o).getSender())) {
				shadowOf(l).performItemClick(i);
				opened = App.nextStarted(a, 1000);
				return App.launch(opened);
			}
		}
		throw new AssertionError("no request of " + from.name);
	}
}
