package com.garrivik.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ChatActivity;
import com.garrivik.medicalcircle.ys.activity.ChatDetailActivity;
import com.garrivik.medicalcircle.ys.activity.ContactSelectActivity;
import com.garrivik.medicalcircle.ys.activity.MainActivity;
import com.garrivik.medicalcircle.ys.activity.ModifyGroupInfoActivity;
import com.garrivik.medicalcircle.ys.activity.MyGroupActivity;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

/** B6: chat settings and groups: create a group from a chat, members in and out, pin, leave; group name and picture; my groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	private Users me, a, b;

	@Before
	public void setUp() throws Exception {
		Server.start();
		TestData.TEST_DATA = false;
		a = Users.register("甲医生");
		b = Users.register("乙医生");
		me = Users.register("群主医生");
		Users.link(me, a);
		Users.link(me, b);
		me.signIn();
	}

	private static ChatDetailActivity detail(Session s) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class).putExtra("session", s);
		ChatDetailActivity d = Robolectric.buildActivity(ChatDetailActivity.class, it).setup().get();
		App.waitFor(() -> d.findViewById(R.id.scrollView).getVisibility() == android.view.View.VISIBLE, 10000);
		return d;
	}

	private static GridView grid(ChatDetailActivity d) {
		return (GridView) d.findViewById(R.id.gridView);
	}

	private static Contact cell(ChatDetailActivity d, int i) {
		return (Contact) grid(d).getAdapter().getItem(i);
	}

	private static int members(ChatDetailActivity d) {
		return grid(d).getAdapter().getCount() - 2;
	}

	/** The member count the screen shows (once the request's answer is handled). */
	private static boolean shown(ChatDetailActivity d, int n) {
		return ((TextView) d.findViewById(R.id.count)).getText().toString().equals(n + d.getString(R.string.ren)) && members(d) == n;
	}

	private static int cellOf(ChatDetailActivity d, Users u) {
		for (int i = 0; i < members(d); i++) {
			if (u.id.equals(cell(d, i).getId())) {
				return i;
			}
		}
		throw new AssertionError(u.name + " not in the grid");
	}

	/** Taps "add" (the cell before last), picks the contact in the contact picker and confirms. */
	private static void addThrough(ChatDetailActivity d, Users pick) {
		shadowOf(grid(d)).performItemClick(grid(d).getAdapter().getCount() - 2);
		Intent it = App.nextStarted(d, 1000);
		assertEquals(ContactSelectActivity.class.getName(), it.getComponent().getClassName());
		ContactSelectActivity sel = App.launch(it);
		ListView l = (ListView) sel.findViewById(R.id.listView);
		// loaded and shown (the list told of it)
		App.waitFor(() -> indexOf(l, pick) >= 0 && l.getCount() == l.getAdapter().getCount(), 10000);
		shadowOf(l).performItemClick(indexOf(l, pick));
		sel.findViewById(R.id.count_button).performClick();
		shadowOf(d).receiveResult(it, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
	}

	private static int indexOf(ListView l, Users u) {
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			if (o instanceof Contact && u.id.equals(((Contact) o).getId())) {
				return i;
			}
		}
		return -1;
	}

	private JSONObject group(String name) {
		return Stand.server().store.first("groups", g -> name.equals(g.optString("group_name")) && me.id.equals(g.optString("createId")));
	}

	private static boolean member(String groupId, Users u) {
		return Stand.server().store.first("group_members", m -> groupId.equals(m.optString("group_id")) && u.id.equals(m.optString("user_id"))) != null;
	}

	private static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.positive_button).performClick();
	}

	@Test
	public void groupFromChatMembersPinAndLeave() throws Exception {
		Session p2p = new Session();
		p2p.setSid(a.id);
		p2p.setName(a.name);
		p2p.setType(0);
		ChatDetailActivity d = detail(p2p);
		assertEquals(2, members(d));

		// add b to the chat with a: a new group, named in the dialog
		addThrough(d, b);
		Dialog named = ShadowDialog.getLatestDialog();
		((EditText) named.findViewById(R.id.editText)).setText("病例讨论");
		named.findViewById(R.id.positive_button).performClick();
		// home, and the new group's chat on top of it
		Intent chat = App.nextStarted(d, 10000);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), App.nextStarted(d, 1000).getComponent().getClassName());
		JSONObject g = group("病例讨论");
		String gid = g.getString("id");
		assertTrue(member(gid, me) && member(gid, a) && member(gid, b));
		Session gs = (Session) chat.getSerializableExtra("session");
		assertEquals(gid, gs.getSid());

		ChatDetailActivity gd = detail(gs);
		assertTrue(shown(gd, 3));
		assertEquals("病例讨论", ((TextView) gd.findViewById(R.id.name)).getText().toString());
		// pin
		((CompoundButton) gd.findViewById(R.id.top_switch)).setChecked(true);
		assertEquals(1, new SessionDB(gd).get(me.id, gid, 1).getTop());
		// remove b: the remove cell, then his cell
		shadowOf(grid(gd)).performItemClick(grid(gd).getAdapter().getCount() - 1);
		shadowOf(grid(gd)).performItemClick(cellOf(gd, b));
		App.waitFor(() -> shown(gd, 2), 10000);
		assertTrue(!member(gid, b));
		// leave the remove mode, and add him again
		gd.findViewById(R.id.layout02).performClick();
		addThrough(gd, b);
		App.waitFor(() -> shown(gd, 3), 10000);
		assertTrue(member(gid, b));

		// leave: back home, the group's conversation is gone here and I am out of it there
		gd.findViewById(R.id.bottom_button).performClick();
		confirm();
		assertEquals(MainActivity.class.getName(), App.nextStarted(gd, 10000).getComponent().getClassName());
		assertNull(new SessionDB(gd).get(me.id, gid, 1));
		assertTrue(!member(gid, me) && member(gid, a));
	}

	@Test
	public void myGroupsOpensTheChatAndGroupNameAndPictureAreChanged() throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(a.id);
		String gid = new JSONObject(HttpMessageService.createGroup(me.id, ids, "旧群名")).getJSONObject("result").getString("groupId");

		MyGroupActivity groups = Robolectric.buildActivity(MyGroupActivity.class).setup().get();
		ListView l = (ListView) groups.findViewById(R.id.listView);
		App.waitFor(() -> l.getAdapter().getCount() > 2, 10000);
		int row = -1;
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (l.getAdapter().getItem(i) instanceof Session && gid.equals(((Session) l.getAdapter().getItem(i)).getSid())) {
				row = i;
			}
		}
		shadowOf(l).performItemClick(row);
		Intent it = App.nextStarted(groups, 1000);
		Session gs = (Session) it.getSerializableExtra("session");
		assertEquals("旧群名", gs.getName());
		assertEquals(1, gs.getType());
		ChatActivity chat = App.launch(it);

		chat.findViewById(R.id.detail_button).performClick();
		Intent di = App.nextStarted(chat, 1000);
		ChatDetailActivity d = App.launch(di);
		App.waitFor(() -> d.findViewById(R.id.scrollView).getVisibility() == android.view.View.VISIBLE, 10000);
		d.findViewById(R.id.layout01).performClick();
		Intent mi = App.nextStarted(d, 1000);
		ModifyGroupInfoActivity m = App.launch(mi);

		// a new name
		m.findViewById(R.id.layout02).performClick();
		Dialog named = ShadowDialog.getLatestDialog();
		((EditText) named.findViewById(R.id.editText)).setText("新群名");
		named.findViewById(R.id.positive_button).performClick();
		// a new picture from the album, cropped by the picker into the file it was given (the phone has its storage)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		m.findViewById(R.id.layout01).performClick();
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		shadowOf(choices).performItemClick(1);
		Intent chooser = shadowOf(m).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri out = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
		Files.write(new File(out.getPath()).toPath(), png);
		shadowOf(m).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		m.findViewById(R.id.button01).performClick();
		App.waitFor(() -> m.getString(R.string.group_info_modify_success).equals(ShadowToast.getTextOfLatestToast()), 10000);

		// the server holds the name and the uploaded picture
		JSONObject g = Stand.server().store.find("groups", "id", gid);
		assertEquals("新群名", g.optString("group_name"));
		File stored = new File(Stand.server().filesDir, g.optString("img_url"));
		assertTrue(stored.isFile());
		assertArrayEquals(png, Files.readAllBytes(stored.toPath()));

		// back: the chat details show the new name
		m.findViewById(R.id.back_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		shadowOf(d).receiveResult(mi, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		assertEquals("新群名", ((TextView) d.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void onlyTheAdminOrTheInviterRemovesAMember() throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(me.id);
		ids.add(b.id);
		String gid = new JSONObject(HttpMessageService.createGroup(a.id, ids, "别人的群")).getJSONObject("result").getString("groupId");
		Session gs = new Session();
		gs.setSid(gid);
		gs.setName("别人的群");
		gs.setType(1);
		ChatDetailActivity d = detail(gs);
		assertTrue(shown(d, 3));

		shadowOf(grid(d)).performItemClick(grid(d).getAdapter().getCount() - 1);
		// b was invited by a, the admin, not by me
		shadowOf(grid(d)).performItemClick(cellOf(d, b));
		assertEquals(d.getString(R.string.not_allow_remove), ShadowToast.getTextOfLatestToast());
		shadowOf(grid(d)).performItemClick(cellOf(d, me));
		assertEquals(d.getString(R.string.cannot_remove_self), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(d, 3));
		assertTrue(member(gid, b) && member(gid, me));
	}
}
