/*
 * Exercises ChatDetailActivity and group handling against the test server. This covers the member
 * grid, adding through the contact picker, remove mode, pinning, leaving, renaming, changing the
 * picture and the my-groups list. setUp signs in a user who is linked to two others. Results are
 * checked on both sides: the local SessionDB and the server's groups and group_members tables,
 * read through Stand.store(). The grid's adapter holds the members followed by two trailing cells,
 * add and then remove, so the helpers derive member counts and cell positions from getCount.
 */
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;

import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ChatActivity;
import com.garrivik.medicalcircle.ys.activity.ChatDetailActivity;
import com.garrivik.medicalcircle.ys.activity.MainActivity;
import com.garrivik.medicalcircle.ys.activity.ModifyGroupInfoActivity;
import com.garrivik.medicalcircle.ys.activity.MyGroupActivity;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** Chat settings and groups: create a group from a chat, members in and out, pin, leave; group name and picture; my groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	/**
	 * The signed-in user and two contacts linked to that user, created fresh for each test.
	 */
	private String me, a, b;

	@Before
	public void setUp() throws Exception {
		Server.start();
		a = Stand.newUser("甲医生", 0);
		b = Stand.newUser("乙医生", 0);
		me = Stand.signedIn("群主医生", 0);
		Stand.link(me, a);
		Stand.link(me, b);
	}

	private static ChatDetailActivity detail(Session s) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class).putExtra("session", s);
		ChatDetailActivity d = Robolectric.buildActivity(ChatDetailActivity.class, it).setup().get();
		App.visible(d, R.id.scrollView);
		return d;
	}

	private static GridView grid(ChatDetailActivity d) {
		return (GridView) d.findViewById(R.id.gridView);
	}

	private static Contact cell(ChatDetailActivity d, int i) {
		return (Contact) grid(d).getAdapter().getItem(i);
	}

	private static int members(ChatDetailActivity d) {
		// The two trailing cells are removed from the count. For example, a chat with two members
		// has 4 grid cells.
		return grid(d).getAdapter().getCount() - 2;
	}

	/** The member count the screen shows (once the request's answer is handled). */
	private static boolean shown(ChatDetailActivity d, int n) {
		// Both the count text (n followed by the R.string.ren suffix) and the grid must agree,
		// which shows the members request's answer has been handled.
		return App.text(d, R.id.count).equals(n + d.getString(R.string.ren)) && members(d) == n;
	}

	private static int cellOf(ChatDetailActivity d, String u) {
		// Searches the member cells only. A missing id raises AssertionError naming it.
		for (int i = 0; i < members(d); i++) {
			if (u.equals(cell(d, i).getId())) {
				return i;
			}
		}
		throw new AssertionError(u + " not in the grid");
	}

	/** Taps "add" (the cell before last), picks the contact in the contact picker and confirms. */
	private static void addThrough(ChatDetailActivity d, String pick) {
		// With n members the add cell sits at position n, which is getCount minus 2.
		shadowOf(grid(d)).performItemClick(grid(d).getAdapter().getCount() - 2);
		App.pickContact(d, App.nextStarted(d, 1000), pick);
	}

	private JSONObject group(String name) {
		// Finds the first group with this name that was created by the signed-in user, or null
		// when there is none.
		return Stand.store().first("groups", g -> name.equals(g.optString("group_name")) && me.equals(g.optString("createId")));
	}

	/**
	 * True when a group_members row links this group and this user.
	 */
	private static boolean member(String groupId, String u) {
		return Stand.store().first("group_members", m -> groupId.equals(m.optString("group_id")) && u.equals(m.optString("user_id"))) != null;
	}

	@Test
	public void groupFromChatMembersPinAndLeave() throws Exception {
		ChatDetailActivity d = detail(App.session(a, "甲医生", 0));
		// A one-to-one chat shows 2 members: the signed-in user and the peer.
		assertEquals(2, members(d));

		// add b to the chat with a: a new group, named in the dialog
		addThrough(d, b);
		// App.input fills in and confirms the name dialog that adding a third person brings up.
		App.input("病例讨论");
		// home, and the new group's chat on top of it
		Intent chat = App.nextStarted(d, 10000);
		// The new group's chat is started with the new group's session, and MainActivity is
		// started as well.
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), App.nextStarted(d, 1000).getComponent().getClassName());
		JSONObject g = group("病例讨论");
		String gid = g.getString("id");
		// All three users must be stored as members of the new group on the server.
		assertTrue(member(gid, me) && member(gid, a) && member(gid, b));
		Session gs = (Session) chat.getSerializableExtra("session");
		assertEquals(gid, gs.getSid());

		ChatDetailActivity gd = detail(gs);
		// No wait is used here, so the member count must already be shown when detail() returns.
		assertTrue(shown(gd, 3));
		assertEquals("病例讨论", App.text(gd, R.id.name));
		// pin
		((CompoundButton) gd.findViewById(R.id.top_switch)).setChecked(true);
		// The switch stores the pin at once in SessionDB, looked up with type 1 for the group.
		assertEquals(1, new SessionDB(gd).get(me, gid, 1).getTop());
		// remove b: the remove cell, then his cell
		shadowOf(grid(gd)).performItemClick(grid(gd).getAdapter().getCount() - 1);
		// In remove mode, tapping a member's cell removes that member through the server.
		shadowOf(grid(gd)).performItemClick(cellOf(gd, b));
		// Waits for both the count text and the grid to drop to 2.
		App.waitFor(() -> shown(gd, 2), 10000);
		assertTrue(!member(gid, b));
		// leave the remove mode, and add him again
		gd.findViewById(R.id.layout02).performClick();
		// Adding back goes through the same picker path. Here the group already exists, so no
		// naming dialog is answered.
		addThrough(gd, b);
		App.waitFor(() -> shown(gd, 3), 10000);
		assertTrue(member(gid, b));

		// leave: back home, the group's conversation is gone here and I am out of it there
		gd.findViewById(R.id.bottom_button).performClick();
		// App.ok confirms leaving the group.
		App.ok();
		assertEquals(MainActivity.class.getName(), App.nextStarted(gd, 10000).getComponent().getClassName());
		// The local session is deleted, and the server drops only the signed-in user's membership,
		// so the other member stays.
		assertNull(new SessionDB(gd).get(me, gid, 1));
		assertTrue(!member(gid, me) && member(gid, a));
	}

	@Test
	public void myGroupsOpensTheChatAndGroupNameAndPictureAreChanged() throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(a);
		// The group is created directly through HttpMessageService, with the signed-in user as
		// creator and a as member. Its id is read from result.groupId.
		String gid = new JSONObject(HttpMessageService.createGroup(me, ids, "旧群名")).getJSONObject("result").getString("groupId");

		MyGroupActivity groups = Robolectric.buildActivity(MyGroupActivity.class).setup().get();
		ListView l = (ListView) groups.findViewById(R.id.listView);
		// Waits until the list holds more than two entries. Not every entry is a Session, so each
		// one is type-checked before its sid is compared.
		App.waitFor(() -> l.getAdapter().getCount() > 2, 10000);
		int row = -1;
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (l.getAdapter().getItem(i) instanceof Session && gid.equals(((Session) l.getAdapter().getItem(i)).getSid())) {
				row = i;
			}
		}
		// row stays -1 if the group is missing. The last matching entry is the one clicked.
		shadowOf(l).performItemClick(row);
		Intent it = App.nextStarted(groups, 1000);
		Session gs = (Session) it.getSerializableExtra("session");
		assertEquals("旧群名", gs.getName());
		// The session opened from my groups has type 1.
		assertEquals(1, gs.getType());
		ChatActivity chat = App.launch(it);

		chat.findViewById(R.id.detail_button).performClick();
		Intent di = App.nextStarted(chat, 1000);
		ChatDetailActivity d = App.launch(di);
		App.visible(d, R.id.scrollView);
		// layout01 in the details opens ModifyGroupInfoActivity.
		d.findViewById(R.id.layout01).performClick();
		Intent mi = App.nextStarted(d, 1000);
		ModifyGroupInfoActivity m = App.launch(mi);

		// a new name
		m.findViewById(R.id.layout02).performClick();
		App.input("新群名");
		// a new picture from the album, cropped by the picker into the file it was given (the phone has its storage)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		m.findViewById(R.id.layout01).performClick();
		App.pick(1);
		// The chooser wraps the pick intent in EXTRA_INTENT, and the pick carries the output Uri
		// the cropped picture must be written to.
		Intent chooser = shadowOf(m).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri out = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
		// The test writes the picture bytes itself into that file, and then returns RESULT_OK with
		// an empty intent.
		Files.write(new File(out.getPath()).toPath(), png);
		shadowOf(m).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		// button01 saves both the name and the picture. Success is signalled only by a toast,
		// polled for up to 10 s.
		m.findViewById(R.id.button01).performClick();
		App.waitFor(() -> m.getString(R.string.group_info_modify_success).equals(ShadowToast.getTextOfLatestToast()), 10000);

		// the server holds the name and the uploaded picture
		JSONObject g = Stand.row("groups", gid);
		assertEquals("新群名", g.optString("group_name"));
		// img_url is resolved inside the server's files directory, and the stored file must equal
		// the written bytes.
		File stored = new File(Stand.server().filesDir, g.optString("img_url"));
		assertTrue(stored.isFile());
		assertArrayEquals(png, Files.readAllBytes(stored.toPath()));

		// back: the chat details show the new name
		m.findViewById(R.id.back_button).performClick();
		// Going back returns RESULT_OK, which is passed to the details screen by hand so it shows
		// the new name.
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		shadowOf(d).receiveResult(mi, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		assertEquals("新群名", App.text(d, R.id.name));
	}

	@Test
	public void onlyTheAdminOrTheInviterRemovesAMember() throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(me);
		ids.add(b);
		// The group is created by a with the signed-in user and b as members, so the signed-in
		// user is neither its creator nor b's inviter.
		String gid = new JSONObject(HttpMessageService.createGroup(a, ids, "别人的群")).getJSONObject("result").getString("groupId");
		ChatDetailActivity d = detail(App.session(gid, "别人的群", 1));
		assertTrue(shown(d, 3));

		// The last cell turns on remove mode.
		shadowOf(grid(d)).performItemClick(grid(d).getAdapter().getCount() - 1);
		// b was invited by a, the admin, not by me
		shadowOf(grid(d)).performItemClick(cellOf(d, b));
		// Removing b is refused with a toast.
		assertEquals(d.getString(R.string.not_allow_remove), ShadowToast.getTextOfLatestToast());
		// Removing oneself is refused with a different toast.
		shadowOf(grid(d)).performItemClick(cellOf(d, me));
		assertEquals(d.getString(R.string.cannot_remove_self), ShadowToast.getTextOfLatestToast());
		// After both refusals the screen and the server still hold all three members.
		assertTrue(shown(d, 3));
		assertTrue(member(gid, b) && member(gid, me));
	}
}
