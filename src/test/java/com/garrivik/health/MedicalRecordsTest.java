package com.garrivik.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AddMedicalRecordActivity;
import com.garrivik.medicalcircle.ys.activity.ContactSelectActivity;
import com.garrivik.medicalcircle.ys.activity.ImageMulSelectActivity;
import com.garrivik.medicalcircle.ys.activity.MedicalRecordDetailActivity;
import com.garrivik.medicalcircle.ys.activity.MyMedicalRecordsActivity;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

import stubserver.StubServer;

/** E4: the medical-record timeline, adding a record with an image and a file, its detail with comments, share and delete. */
@RunWith(RobolectricTestRunner.class)
public class MedicalRecordsTest {

	private String me;

	@Before
	public void setUp() {
		Server.start();
		TestData.TEST_DATA = false;
		me = Ui.newUser("病历用户", 1);
		Ui.signIn(me, "病历用户");
	}

	private Activity timeline(String id) {
		Activity a = Robolectric.buildActivity(MyMedicalRecordsActivity.class, new Intent().putExtra("id", id)).setup().get();
		waitLoaded(a);
		return a;
	}

	private void waitLoaded(Activity a) {
		App.waitFor(() -> Ui.rows(a, R.id.listView) > 0 || a.findViewById(R.id.empty).getVisibility() == View.VISIBLE, 10000);
	}

	private String seedRecord(String owner, String writer, String content) throws Exception {
		return Ui.store().insert("cases", new JSONObject().put("user_id", owner).put("writer_id", writer).put("content", content)
				.put("d_time", "2026-01-02 10:00:00").put("files", new JSONArray())).getString("id");
	}

	/** Opens the first record of the timeline; returns the detail screen with the request that started it. */
	private MedicalRecordDetailActivity openFirst(Activity list, ShadowActivity.IntentForResult[] started) {
		Ui.clickRow(list, R.id.listView, 1); // row 0 is the pull-to-refresh header
		started[0] = Ui.started(list);
		MedicalRecordDetailActivity d = Ui.open(started[0]);
		return d;
	}

	private File file(String name, String text) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void addRecordWithImageAndFileThenTimelineShowsIt() throws Exception {
		Activity list = timeline(me);
		list.findViewById(R.id.add_button).performClick();
		ShadowActivity.IntentForResult it = Ui.started(list);
		AddMedicalRecordActivity add = Ui.open(it);

		((EditText) add.findViewById(R.id.editText)).setText("复查血脂正常，继续饮食控制");
		add.findViewById(R.id.img_button).performClick();
		Intent picker = shadowOf(add).getNextStartedActivity();
		assertEquals(ImageMulSelectActivity.class.getName(), picker.getComponent().getClassName());
		ArrayList<String> images = new ArrayList<String>();
		images.add(file("scan.jpg", "jpeg-bytes").getPath());
		shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("files", images));
		add.findViewById(R.id.file_button).performClick();
		Intent chooser = shadowOf(add).getNextStartedActivity();
		shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("化验单.pdf", "pdf-bytes"))));
		assertEquals(1, Ui.rows(add, R.id.listView));

		add.findViewById(R.id.send_button).performClick();
		App.waitFor(add::isFinishing, 15000);
		Ui.back(list, it, add);
		App.waitFor(() -> Ui.rows(list, R.id.listView) == 1, 10000);
		App.waitFor(() -> App.texts(list).contains("复查血脂正常"), 3000);

		JSONObject row = Ui.store().find("cases", "user_id", me);
		assertEquals(me, row.optString("writer_id"));
		JSONArray files = row.getJSONArray("files");
		assertEquals(2, files.length());
		assertEquals(0, files.getJSONObject(0).optInt("type"));
		assertEquals(1, files.getJSONObject(1).optInt("type"));
		assertEquals("化验单.pdf", files.getJSONObject(1).optString("file_name"));
		// both were uploaded to the server
		for (int i = 0; i < 2; i++) {
			assertTrue(new File(StubServer.get().filesDir, files.getJSONObject(i).getString("url")).isFile());
		}
	}

	@Test
	public void detailCommentsAndShares() throws Exception {
		String id = seedRecord(me, me, "心电图正常");
		String friend = Ui.newUser("好友医生", 0);
		Activity list = timeline(me);
		MedicalRecordDetailActivity d = openFirst(list, new ShadowActivity.IntentForResult[1]);
		App.waitFor(() -> App.texts(d).contains("心电图正常"), 3000);
		// the comments have loaded (none yet)
		App.waitFor(() -> App.texts(d).contains(d.getString(R.string.no_comment)), 10000);

		d.findViewById(R.id.comment_btn).performClick();
		((EditText) d.findViewById(R.id.chat_edit)).setText("请按时复查");
		d.findViewById(R.id.send_button).performClick();
		Ui.settle();
		assertEquals(1, Ui.rows(d, R.id.listView));
		assertEquals("请按时复查", Ui.store().find("cases_comments", "case_id", id).optString("content"));

		// the owner may delete the comment: item 0 of its menu
		Ui.tapFirstComment(d);
		Ui.pick(0);
		App.waitFor(() -> Ui.store().find("cases_comments", "case_id", id) == null, 10000);
		App.waitFor(() -> Ui.rows(d, R.id.listView) == 0, 3000);

		d.findViewById(R.id.right_button).performClick();
		ShadowActivity.IntentForResult pick = Ui.started(d);
		assertEquals(ContactSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
		Contact c = new Contact();
		c.setId(friend);
		c.setName("好友医生");
		c.setImg("");
		ArrayList<Contact> selects = new ArrayList<Contact>();
		selects.add(c);
		shadowOf(d).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selects", selects));
		App.waitFor(() -> Ui.store().find("messages", "to_id", friend) != null, 10000);
		JSONObject m = Ui.store().find("messages", "to_id", friend);
		assertEquals(13, m.optInt("type"));
		assertEquals(id, m.optString("extra"));
		assertEquals(me, m.optString("from_id"));
	}

	@Test
	public void deletedRecordLeavesTheTimeline() throws Exception {
		String id = seedRecord(me, me, "将被删除的病历");
		Activity list = timeline(me);
		assertEquals(1, Ui.rows(list, R.id.listView));
		ShadowActivity.IntentForResult[] it = new ShadowActivity.IntentForResult[1];
		MedicalRecordDetailActivity d = openFirst(list, it);
		d.findViewById(R.id.delete_btn).performClick();
		Ui.ok();
		App.waitFor(d::isFinishing, 10000);
		assertTrue(Ui.store().find("cases", "id", id) == null);
		Ui.back(list, it[0], d);
		App.waitFor(() -> Ui.rows(list, R.id.listView) == 0, 10000);
	}

	@Test
	public void othersRecordsCannotBeAddedToOrDeleted() throws Exception {
		String other = Ui.newUser("别的患者", 1);
		String writer = Ui.newUser("别的医生", 0);
		String id = seedRecord(other, writer, "他人的病历");
		Activity list = timeline(other);
		assertEquals(View.GONE, list.findViewById(R.id.add_button).getVisibility());
		MedicalRecordDetailActivity d = openFirst(list, new ShadowActivity.IntentForResult[1]);
		assertEquals(View.GONE, d.findViewById(R.id.right_button).getVisibility());
		d.findViewById(R.id.delete_btn).performClick();
		assertEquals(d.getString(R.string.not_allow_delete), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isFinishing());
		assertTrue(Ui.store().find("cases", "id", id) != null);
	}

	@Test
	public void sharedRecordOpensFromItsIdAlone() throws Exception {
		// a chat message of type 13 carries only the record's id; the detail loads the rest
		String id = seedRecord(Ui.newUser("分享者", 1), me, "分享来的病历");
		com.garrivik.bean.MedicalRecord shared = new com.garrivik.bean.MedicalRecord();
		shared.setId(id);
		MedicalRecordDetailActivity d = Robolectric.buildActivity(MedicalRecordDetailActivity.class,
				new Intent().putExtra("data", shared)).setup().get();
		Ui.shows(d, "分享来的病历");
		assertTrue(App.texts(d).contains("病历用户")); // the writer
	}

	@Test
	public void emptyRecordIsRefused() {
		Activity list = timeline(me);
		list.findViewById(R.id.add_button).performClick();
		AddMedicalRecordActivity add = Ui.open(Ui.started(list));
		add.findViewById(R.id.send_button).performClick();
		assertEquals(add.getString(R.string.content_is_null), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}
}
