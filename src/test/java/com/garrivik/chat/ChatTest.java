/*
 * Drives ChatActivity under Robolectric against a test server that setUp starts for each test,
 * with one user signed in and linked to the other user. Each test opens the chat through
 * Messages.openChat. It then reads the rendered ListView through helpers that skip decor rows. A
 * sent message's state is read from the local MessageDB, not from the bubble. Delivery is
 * confirmed by counting the server's message rows from the signed-in user. Loading history and
 * sending finish asynchronously, so every check of those results polls with App.waitFor.
 */
package com.garrivik.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.MsgItem;
import com.garrivik.db.MessageDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ChatActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

import stubserver.StubServer;

/** The chat screen: history from the server, text with faces, sent / failed + resend. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Ids of the signed-in user and of the chat peer, both set fresh in setUp before each test.
	 */
	private String me, other;

	@Before
	public void setUp() throws Exception {
		Server.start();
		other = Stand.newUser("对方医生", 0);
		// The peer is created before the signed-in user, and Stand.link then connects the two ids.
		me = Stand.signedIn("我医生", 0);
		Stand.link(other, me);
	}

	private static ListView list(ChatActivity chat) {
		return (ListView) chat.findViewById(R.id.msg_listView);
	}

	/** The chat's messages (the list's header row left out). */
	private static MsgItem item(ChatActivity chat, int i) {
		// Adapter positions count header rows, so the message index is shifted: with one header,
		// message 0 is adapter item 1.
		ListView l = list(chat);
		return (MsgItem) l.getAdapter().getItem(i + l.getHeaderViewsCount());
	}

	private static int count(ChatActivity chat) {
		ListView l = list(chat);
		// Header and footer rows are both removed, so an empty chat counts as 0. For example, an
		// adapter count of 3 with one header and one footer gives 1.
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	private static View row(ChatActivity chat, int i) {
		ListView l = list(chat);
		// Passing a null convertView builds a fresh row each call, so the returned view reflects
		// the item's current state instead of a recycled one.
		return l.getAdapter().getView(i + l.getHeaderViewsCount(), null, l);
	}

	private int state(String mid) {
		// Looks the message up by owner, peer and message id. A missing row yields -1, which no
		// waited-for state equals, so polling simply continues until the row is stored.
		MsgItem m = new MessageDB(org.robolectric.RuntimeEnvironment.getApplication()).get(me, other, mid);
		return m == null ? -1 : m.getState();
	}

	private List<JSONObject> sentToOther(String content) {
		List<JSONObject> l = Stand.rows("messages", "to_id", other);
		// Keeps only the rows that carry exactly this content and were sent by the signed-in user.
		// The list returned by Stand.rows is filtered in place.
		l.removeIf(m -> !content.equals(m.optString("content")) || !me.equals(m.optString("from_id")));
		return l;
	}

	@Test
	public void historyThenTextWithFaceIsSent() throws Exception {
		// The peer's message is dated five minutes back, so it arrives as server history rather
		// than as a live message.
		Messages.say(other, me, "早上好", 5);

		ChatActivity chat = Messages.openChat(other, "对方医生");
		assertEquals("对方医生", App.text(chat, R.id.title_textView));
		// fewer than a page stored: the server's history is fetched and shown
		App.waitFor(() -> count(chat) == 1, 10000);
		assertEquals("早上好", item(chat, 0).getMsg());
		assertTrue(item(chat, 0).isIncome());

		// type, then a face from the face panel
		EditText edit = (EditText) chat.findViewById(R.id.msg_edit);
		edit.setText("你好");
		// The caret goes after the two typed characters, so the face token is appended at the end,
		// as the expected text below requires.
		edit.setSelection(2);
		chat.findViewById(R.id.face_button).performClick();
		// the panel's pages come with the next layout pass
		for (int i = 0; i < 20 && find(chat.findViewById(R.id.fragment_face), GridView.class) == null; i++) {
			// Steps the main looper in 50 ms slices, at most 20 times (about one second), until a
			// GridView exists under the face fragment.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		GridView faces = find(chat.findViewById(R.id.fragment_face), GridView.class);
		// Clicking face 0 inserts its bracketed token at the caret.
		shadowOf(faces).performItemClick(0);
		assertEquals("你好[微笑]", edit.getText().toString());
		chat.findViewById(R.id.send_button).performClick();
		// The input is cleared as soon as send is tapped, before any server answer.
		assertEquals("", edit.getText().toString());

		// The new message follows the one history message, so it sits at index 1.
		MsgItem sent = item(chat, 1);
		assertEquals("你好[微笑]", sent.getMsg());
		// Waits up to 10 s for the stored state to reach 2. The server must then hold exactly one
		// matching row, so the message is not sent twice.
		App.waitFor(() -> state(sent.getMid()) == 2, 10000);
		assertEquals(1, sentToOther("你好[微笑]").size());
		// the face token is drawn as a face in the bubble
		TextView msg = (TextView) row(chat, 1).findViewById(R.id.msg);
		// The token text must be replaced by exactly one ImageSpan over the bubble's whole text.
		assertEquals(1, ((Spanned) msg.getText()).getSpans(0, msg.length(), ImageSpan.class).length);
	}

	@Test
	public void failedSendShowsResendAndResendDelivers() throws Exception {
		ChatActivity chat = Messages.openChat(other, "对方医生");
		// Waits until the empty history has been handled while the activity is still open.
		App.waitFor(() -> count(chat) == 0 && !chat.isFinishing(), 2000);

		// Stand.fail swaps the MessageService.sendMessage handler and returns the previous one.
		// The finally block puts it back, so the resend below reaches the working handler.
		StubServer.Handler old = Stand.fail("MessageService", "sendMessage", 3);
		MsgItem sent;
		try {
			App.type(chat, R.id.msg_edit, "第二条");
			chat.findViewById(R.id.send_button).performClick();
			// The message just sent is the last one in the list.
			sent = item(chat, count(chat) - 1);
			App.waitFor(() -> state(sent.getMid()) == 3, 10000);
		} finally {
			Stand.restore("MessageService", "sendMessage", old);
		}
		// the failure broadcast marks the bubble failed: its resend button shows
		App.waitFor(() -> sent.getState() == 3, 5000);
		// State 3 is first confirmed in the database, and then separately on the in-memory
		// MsgItem. The resend view is read from a freshly built row.
		View error = row(chat, count(chat) - 1).findViewById(R.id.error);
		assertEquals(View.VISIBLE, error.getVisibility());
		// The failed send left no row on the server.
		assertEquals(0, sentToOther("第二条").size());

		// Tapping the error view starts the resend, which App.ok then confirms.
		error.performClick();
		App.ok();
		App.waitFor(() -> state(sent.getMid()) == 2, 10000);
		// Exactly one server row after the resend means the message was delivered once.
		assertEquals(1, sentToOther("第二条").size());
	}

	/**
	 * Searches depth-first: it returns the view itself if it matches, otherwise the first match
	 * among the children in child order, and null when nothing matches.
	 */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
