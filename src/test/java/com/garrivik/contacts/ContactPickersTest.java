/*
 * Tests the contact pickers against a test server: picking friends and workplace colleagues into a
 * result, refusing an empty pick, and sharing text or images sent by another app into a chat.
 * setUp builds a workplace name from a fresh mobile number, so each run has its own workplace. It
 * puts the doctor and two colleagues in it, links the doctor to a patient and one colleague, and
 * only then signs him in. Friend lists show two headers before the rows, so position 3 is the
 * second friend.
 */
package com.garrivik.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ContactSelectActivity;
import com.garrivik.medicalcircle.ys.activity.ContactSelectActivity2;
import com.garrivik.medicalcircle.ys.activity.UnitContactSelectActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** The contact picker with its workplace drill-down, and sharing text or images from another app to a contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickersTest {

	/**
	 * work is the workplace name; li is both a friend and a colleague, while zhao is only a
	 * colleague.
	 */
	private String work, me, zhang, li, zhao;

	@Before
	public void setUp() {
		Server.start();
		work = "选择医院" + Stand.mobile();
		me = Stand.newUser("选择医生", 0, work);
		zhang = Stand.newUser("张病人", 1);
		li = Stand.newUser("李同事", 0, work);
		zhao = Stand.newUser("赵同事", 0, work);
		Stand.link(me, zhang);
		Stand.link(me, li);
		Stand.signIn(me);
	}

	@SuppressWarnings("unchecked")
	private static List<String> ids(Intent result) {
		List<String> out = new ArrayList<String>();
		for (Contact c : (ArrayList<Contact>) result.getSerializableExtra("selects")) {
			out.add(c.getId());
		}
		return out;
	}

	/** Both friends listed under the refresh and workplace headers (rows are added before the headers). */
	private static void loaded(Activity a) {
		App.waitFor(() -> App.count(a, R.id.listView) == 2 && ((ListView) a.findViewById(R.id.listView)).getHeaderViewsCount() == 2, 10000);
	}

	@Test
	public void pickAFriendAndAColleagueOfMyWorkplace() {
		// The multi-all type is passed here. The empty-pick test leaves it out and only checks
		// that case.
		Intent in = new Intent().setClass(org.robolectric.RuntimeEnvironment.getApplication(), ContactSelectActivity.class)
				.putExtra("selects", new ArrayList<Contact>()).putExtra("title", "选择联系人")
				.putExtra("type", ContactSelectActivity.TYPE_MULTI_ALL);
		ContactSelectActivity pick = Robolectric.buildActivity(ContactSelectActivity.class, in).setup().get();
		loaded(pick);
		assertEquals("李同事", ((Contact) App.adapter(pick, R.id.listView).getItem(0)).getName());
		App.click(pick, R.id.listView, 3); // refresh header, workplace header, 李, 张
		// The count button's label shows how many contacts are picked so far.
		assertEquals("确定(1)", ((Button) pick.findViewById(R.id.count_button)).getText().toString());

		App.click(pick, R.id.listView, 1); // the workplace
		ShadowActivity.IntentForResult it = App.started(pick);
		assertEquals(UnitContactSelectActivity.class.getName(), it.intent.getComponent().getClassName());
		UnitContactSelectActivity unit = App.launch(it.intent);
		// The unit screen lists both colleagues, with one row before its items. Clicking position
		// 2 picks 赵同事, and the count reaches 2 because the earlier pick is carried over.
		App.waitFor(() -> App.count(unit, R.id.listView) == 2, 10000);
		assertEquals("赵同事", ((Contact) App.adapter(unit, R.id.listView).getItem(1)).getName());
		App.click(unit, R.id.listView, 2);
		assertEquals("确定(2)", ((Button) unit.findViewById(R.id.count_button)).getText().toString());
		unit.findViewById(R.id.count_button).performClick();
		// Confirming in the unit screen and returning its result also finishes the picker, with
		// both picks: 张 from the friends and 赵 from the workplace.
		App.back(pick, it, unit);

		assertEquals(true, pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals("[" + zhang + ", " + zhao + "]", ids(shadowOf(pick).getResultIntent()).toString());
	}

	@Test
	public void pickerWithNothingChosenSaysSo() {
		Intent in = new Intent().setClass(org.robolectric.RuntimeEnvironment.getApplication(), ContactSelectActivity.class)
				.putExtra("selects", new ArrayList<Contact>()).putExtra("title", "选择联系人");
		ContactSelectActivity pick = Robolectric.buildActivity(ContactSelectActivity.class, in).setup().get();
		App.waitFor(() -> App.count(pick, R.id.listView) == 2, 10000);
		// With nothing picked, the button shows a toast and the picker stays open.
		pick.findViewById(R.id.count_button).performClick();
		assertEquals("请选择", ShadowToast.getTextOfLatestToast());
		assertEquals(false, pick.isFinishing());
	}

	/** Shares what another app sent to 张病人; returns the message the server got. */
	private JSONObject shareToZhang(Intent send) {
		// ContactSelectActivity2 is built straight from the share intent. After the pick it
		// finishes with a success toast, and the sent message is then polled from the store.
		ContactSelectActivity2 share = Robolectric.buildActivity(ContactSelectActivity2.class, send).setup().get();
		loaded(share);
		App.click(share, R.id.listView, 3); // 张病人
		share.findViewById(R.id.count_button).performClick();
		App.waitFor(share::isFinishing, 10000);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		return Stand.awaitRow("messages", x -> me.equals(x.optString("from_id")) && zhang.equals(x.optString("to_id")));
	}

	@Test
	public void shareTextFromAnotherAppToAFriend() {
		JSONObject m = shareToZhang(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "推荐一篇降压文章"));
		assertEquals("推荐一篇降压文章", m.optString("content"));
		// Shared text is stored as a message of type 1 that carries the sender's name.
		assertEquals(1, m.optInt("type"));
		assertEquals("选择医生", m.optString("from_name"));
	}

	/** The phone's gallery: content://gallery/NAME is the file NAME in dir. */
	public static class Gallery extends FindPeopleTest.PhoneBook {
		static File dir;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { new File(dir, uri.getLastPathSegment()).getPath() });
			return c;
		}
	}

	@Test
	public void shareImagesFromAnotherAppToAFriend() throws Exception {
		Gallery.dir = Files.createTempDirectory("gallery").toFile();
		Files.write(new File(Gallery.dir, "a.jpg").toPath(), "JPG-A".getBytes("UTF-8"));
		Files.write(new File(Gallery.dir, "b.jpg").toPath(), "JPG-B".getBytes("UTF-8"));
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		JSONObject m = shareToZhang(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
				new ArrayList<Uri>(Arrays.asList(Uri.parse("content://gallery/a.jpg"), Uri.parse("content://gallery/b.jpg")))));
		// Images are sent as a message of type 3; only the first message from the doctor to the
		// patient is checked.
		assertEquals(3, m.optInt("type"));
	}
}
