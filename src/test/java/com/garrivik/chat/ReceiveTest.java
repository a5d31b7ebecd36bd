/*
 * Drives the receiving path against the local test server. In the first test, ReceiveService
 * fetches a waiting message, stores it in MessageDB, clears it from the server inbox and shows it
 * on the home list. A second message then shows in an open chat. The second test passes
 * ChatUtils.processMessage a "Conflict" payload, checks the sign-out that follows, and shows that
 * a later message is not stored. setUp starts the server and creates both users, and tearDown
 * destroys the service only when a test built one.
 */
package com.garrivik.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ChatActivity;
import com.garrivik.medicalcircle.ys.activity.LoginActivity;
import com.garrivik.medicalcircle.ys.activity.MainActivity;
import com.garrivik.service.ReceiveService;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;
import com.garrivik.utils.ChatUtils;

/** ReceiveService fetches the waiting messages, stores them, acknowledges them and the lists refresh; "Conflict" logs out. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

	private String me, other;
	/**
	 * Stays null unless a test builds the service; the null check in tearDown covers the conflict
	 * test, which never builds one.
	 */
	private ServiceController<ReceiveService> service;

	@Before
	public void setUp() throws Exception {
		Server.start();
		other = Stand.newUser("来信医生", 0);
		me = Stand.signedIn("收信医生", 0);
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	private static ListView homeList(MainActivity main) {
		return (ListView) main.findViewById(R.id.listView);
	}

	@Test
	public void waitingMessagesAreStoredAcknowledgedAndShown() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Before any message arrives the home list holds a single row, so the new conversation is
		// expected at index 1 once the count reaches 2.
		assertEquals(1, homeList(main).getAdapter().getCount());
		String mid = Messages.say(other, me, "在吗", 0);

		// what MainActivity's startService starts
		Intent started = shadowOf(main).getNextStartedService();
		// Building from the captured intent gives the service the same extras MainActivity sent;
		// startCommand passes flags 0 and start id 1.
		service = Robolectric.buildService(ReceiveService.class, started).create().startCommand(0, 1);
		App.waitFor(() -> homeList(main).getAdapter().getCount() == 2, 15000);
		Session s = (Session) homeList(main).getAdapter().getItem(1);
		assertEquals("来信医生", s.getName());
		assertEquals(other, s.getSid());
		// Unread is 1 because no chat for this sender was open when the message arrived.
		assertEquals(1, s.getUnread());
		MsgItem stored = new MessageDB(main).get(me, other, mid);
		assertEquals("在吗", stored.getMsg());
		assertTrue(stored.isIncome());
		// acknowledged: the server holds nothing more for me; the install is bound to me
		App.waitFor(() -> Stand.rows("inbox", "user_id", me).isEmpty(), 10000);
		assertTrue(Stand.user(me).optString("channelId").length() > 0);

		// an open chat shows the next message at once and keeps it read
		Intent it = new Intent(main, ChatActivity.class).putExtra("session", s);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, it).setup().get();
		ListView chatList = (ListView) chat.findViewById(R.id.msg_listView);
		// Counted before the second message is sent, so the new message must appear exactly at
		// index before and the count must grow by one.
		int before = chatList.getAdapter().getCount();
		Messages.say(other, me, "还在吗", 0);
		App.waitFor(() -> chatList.getAdapter().getCount() == before + 1, 15000);
		assertEquals("还在吗", ((MsgItem) chatList.getAdapter().getItem(before)).getMsg());
		// The session's unread count is read right after the message appears in the chat, and it
		// stays 0.
		assertEquals(0, new SessionDB(chat).get(me, other, 0).getUnread());
	}

	@Test
	public void conflictLogsOutAndLaterMessagesAreDropped() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Context app = RuntimeEnvironment.getApplication();

		// the account was signed in on another device
		ChatUtils.processMessage(app, "Conflict");
		// The sign-out is awaited through isFinishing before the toast, the started activity and
		// the preferences are read.
		App.waitFor(() -> main.isFinishing(), 5000);
		assertEquals(main.getString(R.string.more_bind_confict), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", Stand.prefs().getString("userid", ""));
		// the receiving service is stopped
		assertEquals(ReceiveService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

		// signed out: a message that still comes is not stored
		ChatUtils.processMessage(app, "{\"id\":\"x1\",\"tType\":0,\"type\":1,\"content\":\"晚了\",\"ttime\":\"2024-01-01 10:00:00\","
				+ "\"from_id\":\"" + other + "\",\"from_name\":\"a\",\"from_img\":\"\",\"to_id\":\"" + me + "\",\"to_name\":\"b\",\"to_img\":\"\"}");
		// Zero stored messages for the pair shows processMessage dropped the message once the
		// userid preference had been cleared.
		assertEquals(0, new MessageDB(app).getTotal(me, other));
	}
}
