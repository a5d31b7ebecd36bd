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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ChatActivity;
import com.garrivik.medicalcircle.ys.activity.ContactSelectActivity;
import com.garrivik.medicalcircle.ys.activity.FileDetailActivity;
import com.garrivik.medicalcircle.ys.activity.ImageMulPreviewActivity2;
import com.garrivik.medicalcircle.ys.activity.WebviewActivity;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

/** B7: a received file downloaded and opened, a received picture previewed, a link opened and shared to a contact. */
@RunWith(RobolectricTestRunner.class)
public class FilesAndPagesTest {

	private Users me, other, friend;

	@Before
	public void setUp() throws Exception {
		Server.start();
		TestData.TEST_DATA = false;
		other = Users.register("发文件医生");
		friend = Users.register("朋友医生");
		me = Users.register("看文件医生");
		Users.link(me, friend);
		me.signIn();
	}

	/** The chat with the other doctor, once the server's history shows n messages. */
	private ChatActivity chat(int n) {
		Session s = new Session();
		s.setSid(other.id);
		s.setName(other.name);
		s.setType(0);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("session", s);
		ChatActivity c = Robolectric.buildActivity(ChatActivity.class, it).setup().get();
		ListView l = (ListView) c.findViewById(R.id.msg_listView);
		App.waitFor(() -> l.getAdapter().getCount() - l.getHeaderViewsCount() == n, 10000);
		return c;
	}

	/** Taps the bubble of the chat's i-th message. */
	private static void tapBubble(ChatActivity c, int i) {
		ListView l = (ListView) c.findViewById(R.id.msg_listView);
		View row = l.getAdapter().getView(i + l.getHeaderViewsCount(), null, l);
		row.findViewById(R.id.relativeLayout1).performClick();
	}

	@Test
	public void receivedFileIsDownloadedAndOpened() throws Exception {
		byte[] pdf = "%PDF-1.4 a report".getBytes("UTF-8");
		other.sendFile(me.id, me.name, 4, "report.pdf", pdf, 3);
		ChatActivity c = chat(1);

		tapBubble(c, 0);
		FileDetailActivity fd = App.follow(c, 1000);
		assertEquals("report.pdf", ((TextView) fd.findViewById(R.id.file_name)).getText().toString());
		Button open = (Button) fd.findViewById(R.id.button01);
		open.performClick();
		// downloaded from the file host, then handed to an app that opens PDFs
		Intent view = App.nextStarted(fd, 10000);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		File saved = new File(view.getData().getPath());
		assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
		assertEquals(fd.getString(R.string.open), open.getText().toString());
		// the message keeps the local copy: the next tap opens it without a download
		List<MsgItem> stored = new MessageDB(fd).get(me.id, other.id, 1, 10);
		assertEquals(saved.getAbsolutePath(), stored.get(0).getFilePath());
	}

	@Test
	public void fileTheServerNoLongerHasIsNotOpened() throws Exception {
		other.sendFile(me.id, me.name, 4, "lost.pdf", "gone".getBytes("UTF-8"), 3);
		for (File f : Stand.server().filesDir.listFiles((dir, name) -> name.endsWith("_lost.pdf"))) {
			assertTrue(f.delete());
		}
		ChatActivity c = chat(1);
		tapBubble(c, 0);
		FileDetailActivity fd = App.follow(c, 1000);
		Button open = (Button) fd.findViewById(R.id.button01);
		open.performClick();
		App.waitFor(() -> fd.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(fd.getString(R.string.acc_download), open.getText().toString());
		assertNull(shadowOf(fd).getNextStartedActivity());
		assertNull(new MessageDB(fd).get(me.id, other.id, 1, 10).get(0).getFilePath());
	}

	@Test
	public void receivedPictureIsPreviewed() throws Exception {
		other.sendFile(me.id, me.name, 3, "xray.png", "PNG-bytes".getBytes("UTF-8"), 3);
		ChatActivity c = chat(1);
		tapBubble(c, 0);
		Intent it = App.nextStarted(c, 1000);
		assertEquals(ImageMulPreviewActivity2.class.getName(), it.getComponent().getClassName());
		ImageMulPreviewActivity2 p = App.launch(it);
		assertEquals("1/1", ((TextView) p.findViewById(R.id.title)).getText().toString());
		@SuppressWarnings("unchecked")
		List<String> urls = (List<String>) it.getSerializableExtra("image_urls");
		assertTrue(urls.get(0).endsWith("_xray.png"));
	}

	@Test
	public void linkOpensThePageWhichIsSharedToAContact() throws Exception {
		other.say(me.id, me.name, 0, 1, "请看 http://files.example/guide.html", 3);
		ChatActivity c = chat(1);
		tapBubble(c, 0);
		Intent it = App.nextStarted(c, 1000);
		assertEquals("http://files.example/guide.html", it.getStringExtra("url"));
		WebviewActivity web = App.launch(it);

		web.findViewById(R.id.share_button).performClick();
		Intent pick = App.nextStarted(web, 1000);
		assertEquals(ContactSelectActivity.class.getName(), pick.getComponent().getClassName());
		ContactSelectActivity sel = App.launch(pick);
		ListView l = (ListView) sel.findViewById(R.id.listView);
		App.waitFor(() -> row(l, friend) >= 0 && l.getCount() == l.getAdapter().getCount(), 10000);
		shadowOf(l).performItemClick(row(l, friend));
		sel.findViewById(R.id.count_button).performClick();
		shadowOf(web).receiveResult(pick, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		assertEquals(web.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());

		// a chat message from me to the friend with the link
		App.waitFor(() -> !chatTo(friend).isEmpty(), 10000);
		JSONObject m = chatTo(friend).get(0);
		assertEquals(me.id, m.getString("from_id"));
		assertTrue(m.getString("content").endsWith("http://files.example/guide.html"));
	}

	private static List<JSONObject> chatTo(Users u) {
		List<JSONObject> l = Stand.rows("messages", "to_id", u.id);
		l.removeIf(m -> m.optInt("tType") != 0);
		return l;
	}

	private static int row(ListView l, Users u) {
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			if (o instanceof Contact && u.id.equals(((Contact) o).getId())) {
				return i;
			}
		}
		return -1;
	}
}
