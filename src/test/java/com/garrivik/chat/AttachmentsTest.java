/*
 * Sends image, file and voice messages from a signed-in doctor to another user and checks the
 * server's stored messages, their attachment names and sizes, and the bytes served back. setUp
 * starts the server, creates the recipient, signs in the sender and opens the chat with the
 * recipient. pick answers the picker a button starts with a file URI, and recorder reaches the
 * chat's private Recorder so the test can write the recording's bytes itself. Types 3, 4 and 2 are
 * image, file and voice as used here, and the local states 2 and 3 are sent and failed.
 */
package com.garrivik.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garrivik.bean.MsgItem;
import com.garrivik.db.MessageDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ChatActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;
import com.garrivik.utils.Recorder;

/** Voice, image and file messages: uploaded to /fileUpload/Upload, then sent with appendixs. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

	/**
	 * User ids: me is the signed-in sender, other the recipient.
	 */
	private String me, other;
	private ChatActivity chat;

	@Before
	public void setUp() throws Exception {
		Server.start();
		other = Stand.newUser("收件医生", 0);
		me = Stand.signedIn("发件医生", 0);
		chat = Messages.openChat(other, "收件医生");
	}

	/** What the other doctor got from me of a message type: the server's rows. */
	private List<JSONObject> received(int type) {
		// Keeps only rows of the given type sent by me, so rows from other tests' users can't be
		// counted.
		List<JSONObject> l = Stand.rows("messages", "to_id", other);
		l.removeIf(m -> m.optInt("type") != type || !me.equals(m.optString("from_id")));
		return l;
	}

	/** The attachment as the server serves it back (the chat's file host). */
	private static byte[] download(JSONObject message) throws Exception {
		// The first appendix's url is relative and is joined to the file host.
		String url = message.getJSONArray("appendixs").getJSONObject(0).getString("url");
		try (InputStream in = new URL("http://files.medapp.example/" + url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static File file(String name, String content) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	/** Picks a file in the picker the button opened, as the system hands it back. */
	private void pick(int button, File f) {
		chat.findViewById(button).performClick();
		// The button starts the picker for a result; the test answers with RESULT_OK and a file
		// URI, as the system would.
		Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	private Recorder recorder() throws Exception {
		// Reflection on the private field recorder; a renamed field fails with
		// NoSuchFieldException.
		Field f = ChatActivity.class.getDeclaredField("recorder");
		f.setAccessible(true);
		return (Recorder) f.get(chat);
	}

	private void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// One event at (10, 10) with equal down and event time, recycled after dispatch.
		MotionEvent e = MotionEvent.obtain(t, t, action, 10, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void imageFileAndVoiceAreUploadedThenSent() throws Exception {
		// more_button shows the panel holding the image and file buttons.
		chat.findViewById(R.id.more_button).performClick();
		File image = file("photo.jpg", "JPEG-bytes-of-a-photo");
		pick(R.id.image_button, image);
		App.waitFor(() -> received(3).size() == 1, 10000);
		JSONObject m = received(3).get(0);
		assertEquals("photo.jpg", m.getJSONArray("appendixs").getJSONObject(0).getString("file_name"));
		assertArrayEquals(Files.readAllBytes(image.toPath()), download(m));

		File doc = file("report.pdf", "PDF-bytes-of-a-report");
		pick(R.id.file_button, doc);
		App.waitFor(() -> received(4).size() == 1, 10000);
		m = received(4).get(0);
		assertEquals("report.pdf", m.getJSONArray("appendixs").getJSONObject(0).getString("file_name"));
		assertEquals(doc.length(), m.getJSONArray("appendixs").getJSONObject(0).getLong("file_size"));
		assertArrayEquals(Files.readAllBytes(doc.toPath()), download(m));

		// voice: hold the record button for more than a second (the microphone's bytes are written by the test)
		chat.findViewById(R.id.voice_button).performClick();
		View record = chat.findViewById(R.id.record_button);
		assertEquals(View.VISIBLE, record.getVisibility());
		touch(record, MotionEvent.ACTION_DOWN);
		// Written after ACTION_DOWN, once the recorder names its file, and held 1100 ms so the
		// recording passes the one-second minimum.
		Files.write(recorder().getFile().toPath(), "3GP-voice".getBytes("UTF-8"));
		Thread.sleep(1100);
		touch(record, MotionEvent.ACTION_UP);
		App.waitFor(() -> received(2).size() == 1, 10000);
		m = received(2).get(0);
		// a voice's size is its length in milliseconds
		assertTrue(m.getJSONArray("appendixs").getJSONObject(0).getLong("file_size") >= 1000);
		assertArrayEquals("3GP-voice".getBytes("UTF-8"), download(m));

		// the three bubbles are marked sent
		ListView l = (ListView) chat.findViewById(R.id.msg_listView);
		App.waitFor(() -> {
			int sent = 0;
			// Reads the first page of 20 stored messages and counts those in state 2 until all
			// three have been sent.
			for (MsgItem i : new MessageDB(chat).get(me, other, 1, 20)) {
				sent += i.getState() == 2 ? 1 : 0;
			}
			return sent == 3;
		}, 10000);
		// The list's rows minus its header views must be exactly the three bubbles.
		assertEquals(3, l.getAdapter().getCount() - l.getHeaderViewsCount());
	}

	@Test
	public void shortVoiceIsDroppedAndUploadWithoutNetworkFails() throws Exception {
		chat.findViewById(R.id.voice_button).performClick();
		View record = chat.findViewById(R.id.record_button);
		touch(record, MotionEvent.ACTION_DOWN);
		Files.write(recorder().getFile().toPath(), "3GP".getBytes("UTF-8"));
		// Released at once, under a second, so the recording is dropped and nothing is stored.
		touch(record, MotionEvent.ACTION_UP);
		assertEquals(chat.getString(R.string.record_too_short), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new MessageDB(chat).getTotal(me, other));

		// no network: the file message stays, marked failed (resend icon), nothing reaches the server
		ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network makes the chat treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		pick(R.id.file_button, file("notes.txt", "text"));
		assertEquals(chat.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		List<MsgItem> stored = new MessageDB(chat).get(me, other, 1, 20);
		assertEquals(1, stored.size());
		// State 3 is the failed message that keeps its resend icon, and the server holds no file
		// row.
		assertEquals(3, stored.get(0).getState());
		assertEquals(0, received(4).size());
	}
}
