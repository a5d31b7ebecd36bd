/*
 * Drives the medical-record screens in Robolectric against the local test server, and checks each
 * outcome both on screen and in the server's store. Each test starts the server and signs in a
 * fresh owner. It reaches the record list through the ＋ menu, through another user's card, or by
 * building the detail directly. The Timeline helpers then add, comment, share or delete.
 * Assertions then read rows from Stand.store() by table and field, so screen state and stored
 * state are checked together.
 */
package com.garrivik.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AddMedicalRecordActivity;
import com.garrivik.medicalcircle.ys.activity.MedicalRecordDetailActivity;
import com.garrivik.medicalcircle.ys.activity.MyMedicalRecordsActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** The medical-record timeline, adding a record with an image and a file, its detail with comments, share and delete. */
@RunWith(RobolectricTestRunner.class)
public class MedicalRecordsTest {

	private String me;

	@Before
	public void setUp() {
		Server.start();
		// The signed-in user's id is kept because later store lookups match it against user_id,
		// writer_id and from_id.
		me = Stand.signedIn("病历用户", 0);
	}

	@Test
	public void addRecordWithImageAndFileThenTimelineShowsIt() throws Exception {
		// The PDF must exist before the add runs, because the chooser's result points at it with
		// Uri.fromFile.
		File pdf = Timeline.file("化验单.pdf", "pdf-bytes");
		// Timeline.add picks the scan image. This extra step answers the file_button chooser with
		// the PDF, and the add screen's attachment list must then hold one row before sending. The
		// last argument is the text the list must show afterwards.
		Timeline.add(Timeline.open(Timeline.own(Timeline.RECORDS, MyMedicalRecordsActivity.class)), "复查血脂正常，继续饮食控制", Timeline.file("scan.jpg", "jpeg-bytes"), add -> {
			add.findViewById(R.id.file_button).performClick();
			Intent chooser = shadowOf(add).getNextStartedActivity();
			shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
			assertEquals(1, App.count(add, R.id.listView));
		}, "复查血脂正常");

		// The record is looked up by owner, and the writer must be the same user because he added
		// it to his own timeline.
		JSONObject row = Stand.store().find("cases", "user_id", me);
		assertEquals(me, row.optString("writer_id"));
		JSONArray files = row.getJSONArray("files");
		// The image comes first with type 0 and the PDF second with type 1, so the order of the
		// two attachments is part of what is checked.
		assertEquals(2, files.length());
		assertEquals(0, files.getJSONObject(0).optInt("type"));
		assertEquals(1, files.getJSONObject(1).optInt("type"));
		assertEquals("化验单.pdf", files.getJSONObject(1).optString("file_name"));
		// both were uploaded to the server
		for (int i = 0; i < 2; i++) {
			// Each url is resolved against the server's filesDir, so the test passes only if both
			// files were actually uploaded.
			assertTrue(new File(Stand.server().filesDir, files.getJSONObject(i).getString("url")).isFile());
		}
	}

	@Test
	public void detailCommentsAndShares() throws Exception {
		// Seeded as owned and written by the signed-in user. For someone else's record the share
		// button is hidden, so this ownership is what makes sharing possible.
		String id = Timeline.seed("cases", me, me, "心电图正常");
		String friend = Stand.newUser("好友医生", 0);
		Activity d = Timeline.openFirst(Timeline.open(Timeline.own(Timeline.RECORDS, MyMedicalRecordsActivity.class)), "心电图正常");
		// the owner may delete the comment
		Timeline.commentAndDelete(d, "请按时复查", "cases_comments", "case_id", id);

		// Shares through right_button to the friend and returns the chat message that was sent. A
		// type of 13 with the record id in extra is what lets the receiver open it.
		JSONObject m = App.shareTo(d, R.id.right_button, friend, "好友医生");
		assertEquals(13, m.optInt("type"));
		assertEquals(id, m.optString("extra"));
		assertEquals(me, m.optString("from_id"));
	}

	@Test
	public void commentsBeyondTheFirstPageAreLoadedToo() throws Exception {
		String id = Timeline.seed("cases", me, me, "评论很多的病历");
		// Twelve comments are inserted with minutes 10 through 21, so each one has a distinct
		// time.
		for (int i = 0; i < 12; i++) {
			Stand.store().insert("cases_comments", new JSONObject().put("case_id", id).put("writer_id", me)
					.put("content", "评论" + i).put("d_time", "2026-01-03 10:" + (10 + i) + ":00"));
		}
		Activity d = Timeline.openFirst(Timeline.open(Timeline.own(Timeline.RECORDS, MyMedicalRecordsActivity.class)), "评论很多的病历");
		// Waits up to 15 s for all twelve comments to appear in the detail's list, not just the
		// first ones loaded.
		App.waitFor(() -> App.count(d, R.id.listView) == 12, 15000);
	}

	@Test
	public void deletedRecordLeavesTheTimeline() throws Exception {
		String id = Timeline.seed("cases", me, me, "将被删除的病历");
		Activity list = Timeline.open(Timeline.own(Timeline.RECORDS, MyMedicalRecordsActivity.class));
		// Exactly one row beforehand, so the later drop to zero in deleteFirst shows the record
		// really left.
		assertEquals(1, App.count(list, R.id.listView));
		Timeline.deleteFirst(list, "将被删除的病历", "cases", id);
	}

	@Test
	public void othersRecordsCannotBeAddedToOrDeleted() throws Exception {
		String other = Stand.newUser("别的患者", 1);
		// Neither the owner nor the writer is the signed-in user, so the screens must treat the
		// record as someone else's.
		String id = Timeline.seed("cases", other, Stand.newUser("别的医生", 0), "他人的病历");
		Activity list = Timeline.open(Timeline.onCard(other, R.id.layout_records, MyMedicalRecordsActivity.class));
		assertEquals(View.GONE, list.findViewById(R.id.add_button).getVisibility());
		Activity d = Timeline.openFirst(list, "他人的病历");
		assertEquals(View.GONE, d.findViewById(R.id.right_button).getVisibility());
		// Delete is tapped anyway. The refusal toast must appear, the detail must stay open, and
		// the row must remain in the store.
		d.findViewById(R.id.delete_btn).performClick();
		assertEquals(d.getString(R.string.not_allow_delete), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isFinishing());
		assertTrue(Stand.store().find("cases", "id", id) != null);
	}

	@Test
	public void sharedRecordOpensFromItsIdAlone() throws Exception {
		// a chat message of type 13 carries only the record's id; the detail loads the rest
		String id = Timeline.seed("cases", Stand.newUser("分享者", 1), me, "分享来的病历");
		// The bean carries only the id. The detail must therefore load the content and the
		// writer's name from the server.
		com.garrivik.bean.MedicalRecord shared = new com.garrivik.bean.MedicalRecord();
		shared.setId(id);
		MedicalRecordDetailActivity d = Robolectric.buildActivity(MedicalRecordDetailActivity.class,
				new Intent().putExtra("data", shared)).setup().get();
		App.shows(d, "分享来的病历");
		assertTrue(App.texts(d).contains("病历用户")); // the writer
	}

	@Test
	public void emptyRecordIsRefused() {
		Activity list = Timeline.open(Timeline.own(Timeline.RECORDS, MyMedicalRecordsActivity.class));
		list.findViewById(R.id.add_button).performClick();
		AddMedicalRecordActivity add = App.launch(App.started(list).intent);
		// Sending with neither text nor attachments shows content_is_null and keeps the add screen
		// open.
		add.findViewById(R.id.send_button).performClick();
		assertEquals(add.getString(R.string.content_is_null), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}
}
