/*
 * Makes another user send files or text to the signed-in user through the test server using
 * Messages. Each test opens the chat once the history shows the expected number of messages, taps
 * a bubble and follows the activity it starts. Downloads are checked against the bytes that were
 * uploaded and against the local path stored in MessageDB. Server-side files and message rows are
 * reached through Stand. Loading and downloading finish asynchronously, so each step waits with
 * App.waitFor or App.nextStarted.
 */
package com.garrivik.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.garrivik.bean.MsgItem;
import com.garrivik.db.MessageDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ChatActivity;
import com.garrivik.medicalcircle.ys.activity.FileDetailActivity;
import com.garrivik.medicalcircle.ys.activity.ImageMulPreviewActivity2;
import com.garrivik.medicalcircle.ys.activity.WebviewActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** A received file downloaded and opened, a received picture previewed, a link opened and shared to a contact. */
@RunWith(RobolectricTestRunner.class)
public class FilesAndPagesTest {

	/**
	 * Three users: the file sender, a contact who receives shared links, and the signed-in user.
	 */
	private String me, other, friend;

	@Before
	public void setUp() throws Exception {
		Server.start();
		other = Stand.newUser("发文件医生", 0);
		friend = Stand.newUser("朋友医生", 0);
		me = Stand.signedIn("看文件医生", 0);
		// Only the signed-in user and the friend are linked, and the friend is the contact picked
		// when sharing.
		Stand.link(me, friend);
	}

	/** The chat with the other doctor, once the server's history shows n messages. */
	private ChatActivity chat(int n) {
		ChatActivity c = Messages.openChat(other, "发文件医生");
		ListView l = (ListView) c.findViewById(R.id.msg_listView);
		// Here n excludes header rows only, counting the messages loaded from server history.
		App.waitFor(() -> l.getAdapter().getCount() - l.getHeaderViewsCount() == n, 10000);
		return c;
	}

	/** Taps the bubble of the chat's i-th message. */
	private static void tapBubble(ChatActivity c, int i) {
		ListView l = (ListView) c.findViewById(R.id.msg_listView);
		View row = l.getAdapter().getView(i + l.getHeaderViewsCount(), null, l);
		// relativeLayout1 is the row's bubble, whose click opens the message according to its
		// type.
		row.findViewById(R.id.relativeLayout1).performClick();
	}

	@Test
	public void receivedFileIsDownloadedAndOpened() throws Exception {
		// a file name in Chinese downloads as a plain one does
		String[] names = { "report.pdf", "检查报告.pdf" };
		// Both files carry the same bytes, so each downloaded copy can be compared byte for byte.
		byte[] pdf = "%PDF-1.4 a report".getBytes("UTF-8");
		for (int i = 0; i < names.length; i++) {
			// The files are dated 4 and then 3 minutes back. The loop below relies on the chat
			// listing the older one first, so that bubble i holds names[i].
			Messages.sendFile(other, me, 4, names[i], pdf, 4 - i);
		}
		ChatActivity c = chat(2);

		for (int i = 0; i < names.length; i++) {
			tapBubble(c, i);
			FileDetailActivity fd = App.follow(c, 1000);
			assertEquals(names[i], App.text(fd, R.id.file_name));
			Button open = (Button) fd.findViewById(R.id.button01);
			open.performClick();
			// downloaded from the file host, then handed to an app that opens PDFs
			Intent view = App.nextStarted(fd, 10000);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("application/pdf", view.getType());
			// The intent's data path is the local copy, which must keep the original name,
			// including the Chinese one.
			File saved = new File(view.getData().getPath());
			assertEquals(names[i], saved.getName());
			assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
			// Once downloaded, the button shows the open label instead of the download label.
			assertEquals(fd.getString(R.string.open), open.getText().toString());
			// the message keeps the local copy: the next tap opens it without a download
			int kept = 0;
			// Counts the stored messages whose file name is this one and whose file path is the
			// downloaded copy. Exactly one must match.
			for (MsgItem m : new MessageDB(fd).get(me, other, 1, 10)) {
				kept += names[i].equals(m.getFileName()) && saved.getAbsolutePath().equals(m.getFilePath()) ? 1 : 0;
			}
			assertEquals(1, kept);
		}
	}

	@Test
	public void fileTheServerNoLongerHasIsNotOpened() throws Exception {
		Messages.sendFile(other, me, 4, "lost.pdf", "gone".getBytes("UTF-8"), 3);
		// Stored uploads end in an underscore plus the original name. Deleting that file on the
		// server makes the download fail.
		for (File f : Stand.server().filesDir.listFiles((dir, name) -> name.endsWith("_lost.pdf"))) {
			assertTrue(f.delete());
		}
		ChatActivity c = chat(1);
		tapBubble(c, 0);
		FileDetailActivity fd = App.follow(c, 1000);
		Button open = (Button) fd.findViewById(R.id.button01);
		open.performClick();
		// Failure is signalled only by the download error toast, polled for up to 10 s.
		App.waitFor(() -> fd.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The button keeps its download label, no viewer starts, and no local path is stored for
		// the message.
		assertEquals(fd.getString(R.string.acc_download), open.getText().toString());
		assertNull(shadowOf(fd).getNextStartedActivity());
		assertNull(new MessageDB(fd).get(me, other, 1, 10).get(0).getFilePath());
	}

	@Test
	public void receivedPictureIsPreviewed() throws Exception {
		Messages.sendFile(other, me, 3, "xray.png", "PNG-bytes".getBytes("UTF-8"), 3);
		ChatActivity c = chat(1);
		tapBubble(c, 0);
		Intent it = App.nextStarted(c, 1000);
		assertEquals(ImageMulPreviewActivity2.class.getName(), it.getComponent().getClassName());
		ImageMulPreviewActivity2 p = App.launch(it);
		// A single picture is titled "1/1".
		assertEquals("1/1", App.text(p, R.id.title));
		@SuppressWarnings("unchecked")
		List<String> urls = (List<String>) it.getSerializableExtra("image_urls");
		// The preview URL ends with the stored upload name.
		assertTrue(urls.get(0).endsWith("_xray.png"));
	}

	@Test
	public void linkOpensThePageWhichIsSharedToAContact() throws Exception {
		// The link sits inside a plain text message, after other text.
		Messages.say(other, me, "请看 http://files.example/guide.html", 3);
		ChatActivity c = chat(1);
		tapBubble(c, 0);
		Intent it = App.nextStarted(c, 1000);
		assertEquals("http://files.example/guide.html", it.getStringExtra("url"));
		WebviewActivity web = App.launch(it);

		web.findViewById(R.id.share_button).performClick();
		// App.pickContact answers the contact picker that the share button started, choosing the
		// friend.
		App.pickContact(web, App.nextStarted(web, 1000), friend);
		assertEquals(web.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());

		// a chat message from me to the friend with the link
		App.waitFor(() -> !chatTo(friend).isEmpty(), 10000);
		// The shared message is the friend's first tType-0 row, and it must come from the
		// signed-in user.
		JSONObject m = chatTo(friend).get(0);
		assertEquals(me, m.getString("from_id"));
		// Only the ending is compared, because the content may put text before the link.
		assertTrue(m.getString("content").endsWith("http://files.example/guide.html"));
	}

	private static List<JSONObject> chatTo(String u) {
		List<JSONObject> l = Stand.rows("messages", "to_id", u);
		// Keeps only tType-0 rows, the type Messages uses for user-to-user messages.
		l.removeIf(m -> m.optInt("tType") != 0);
		return l;
	}
}
