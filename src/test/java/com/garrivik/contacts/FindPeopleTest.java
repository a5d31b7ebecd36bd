/*
 * Drives the screens for finding, adding and inviting people against the test server, which is
 * started before each test along with a newly signed-in user whose id is kept in me. Each test
 * seeds users through Stand, then works the screen as a user would: typing, clicking rows and
 * buttons, and picking dialog rows. It then checks both the views and the rows the server wrote,
 * such as friend requests, messages and invitations. The address-book test registers PhoneBook as
 * the contacts provider, so the invite screen reads the rows the test puts in it.
 */
package com.garrivik.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AddFriendsActivity;
import com.garrivik.medicalcircle.ys.activity.AddFriendsPostscriptActivity;
import com.garrivik.medicalcircle.ys.activity.ContactInvActivity;
import com.garrivik.medicalcircle.ys.activity.DirectInvitationActivity;
import com.garrivik.medicalcircle.ys.activity.FindFriendsActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** Find and add people, invite people who are not users yet. */
@RunWith(RobolectricTestRunner.class)
public class FindPeopleTest {

	/**
	 * Id of the user signed in by setUp; invited() and the request and message lookups match store
	 * rows against it.
	 */
	private String me;

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("找人医生", 0);
	}

	/**
	 * All three search screens use the same search_edit and search_ok_button ids, so this one
	 * helper serves AddFriends, FindFriends and DirectInvitation alike.
	 */
	private static void search(android.app.Activity a, String key) {
		App.type(a, R.id.search_edit, key);
		a.findViewById(R.id.search_ok_button).performClick();
	}

	/**
	 * True only when an invitations row has both this user as user_id and exactly this mobile;
	 * tests poll it with App.waitFor until the screen's invite has been stored.
	 */
	private boolean invited(String mobile) {
		return Stand.store().first("invitations", r -> me.equals(r.optString("user_id")) && mobile.equals(r.optString("mobile"))) != null;
	}

	/**
	 * The two users are never linked, so the card hides the chat button; the text typed on the
	 * postscript screen must reach the stored request as its say field.
	 */
	@Test
	public void findByNameOpenTheCardAndSendAFriendRequest() {
		// The fresh mobile appended to the name keeps the name unique, so the search can expect
		// exactly one row.
		String sun = Stand.newUser("孙加友" + Stand.mobile(), 1, "");
		String name = Stand.user(sun).optString("name");
		AddFriendsActivity find = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
		search(find, name);
		App.waitFor(() -> App.count(find, R.id.listView) == 1, 10000);
		App.click(find, R.id.listView, 0);
		UserDetailActivity card = App.follow(find, 3000);
		App.visible(card, R.id.scrollView);
		assertEquals(name, App.text(card, R.id.name));
		assertEquals(View.GONE, card.findViewById(R.id.chat_button).getVisibility());

		card.findViewById(R.id.add_button).performClick();
		AddFriendsPostscriptActivity note = App.follow(card, 3000);
		App.type(note, R.id.editText, "我是找人医生");
		note.findViewById(R.id.bottom_button).performClick();
		// The postscript screen finishes after sending, so the toast is only checked once
		// isFinishing turns true.
		App.waitFor(note::isFinishing, 10000);
		assertEquals("好友请求已发送", ShadowToast.getTextOfLatestToast());

		// the other user now has the request, as a friend-request system message too
		JSONObject req = Stand.store().first("friend_requests", r -> me.equals(r.optString("user_id")) && sun.equals(r.optString("contact_id")));
		// The request row is found by both sender and receiver, so a request from any other test
		// cannot match.
		assertEquals("我是找人医生", req.optString("say"));
		assertNotNull(Stand.store().first("messages", m -> m.optInt("type") == 6 && sun.equals(m.optString("to_id")) && me.equals(m.optString("from_id"))));
	}

	/**
	 * A registered mobile yields one row with that user's id and keeps the invite layout GONE; an
	 * unknown mobile shows the invite layout with the number instead.
	 */
	@Test
	public void findByNumberShowsTheUserOrOffersToInviteAnUnknownNumber() {
		String qian = Stand.newUser("钱号码", 0);
		FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class, new Intent().putExtra("type", 0)).setup().get();
		search(find, Stand.user(qian).optString("mobile"));
		App.waitFor(() -> App.count(find, R.id.listView) == 1, 10000);
		assertEquals(qian, ((Contact) App.adapter(find, R.id.listView).getItem(0)).getId());
		assertEquals(View.GONE, find.findViewById(R.id.invateLayout).getVisibility());

		String unknown = Stand.mobile();
		search(find, unknown);
		App.visible(find, R.id.invateLayout);
		assertEquals(unknown, App.text(find, R.id.invateTextView));
		find.findViewById(R.id.invateButton).performClick();
		App.pick(1); // 邀请患者
		App.waitFor(() -> find.findViewById(R.id.invateLayout).getVisibility() == View.GONE, 10000);
		assertEquals("邀请成功", ShadowToast.getTextOfLatestToast());
		// With dialog row 1 picked, the stored invitation carries type as the string "1", not a
		// number.
		assertEquals("1", Stand.store().first("invitations", r -> unknown.equals(r.optString("mobile"))).optString("type"));
	}

	/**
	 * A registered mobile opens UserDetailActivity directly, with the found user as its contact
	 * extra; an unknown one shows show_result with the number and an invite button.
	 */
	@Test
	public void directInvitationOpensAUserOrInvitesTheNumber() {
		String zhou = Stand.newUser("周直邀", 1);
		DirectInvitationActivity inv = Robolectric.buildActivity(DirectInvitationActivity.class, new Intent().putExtra("title", "直接邀请")).setup().get();
		search(inv, Stand.user(zhou).optString("mobile"));
		// Waits up to 10000 ms for the card to be started, since it is only started once the
		// lookup has returned.
		Intent card = App.nextStarted(inv, 10000);
		assertEquals(UserDetailActivity.class.getName(), card.getComponent().getClassName());
		assertEquals(zhou, ((Contact) card.getSerializableExtra("contact")).getId());

		String unknown = Stand.mobile();
		search(inv, unknown);
		App.visible(inv, R.id.show_result);
		assertEquals(unknown, App.text(inv, R.id.show_phone));
		inv.findViewById(R.id.inv_button).performClick();
		// Here row 0 is picked and the invitation's type is not checked, only that a row for this
		// user and mobile exists.
		App.pick(0);
		App.waitFor(() -> invited(unknown), 10000);
		// The toast is polled too, because it may come after the row is already in the store.
		App.waitFor(() -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	@Test
	public void directInvitationRejectsAWrongNumber() {
		DirectInvitationActivity inv = Robolectric.buildActivity(DirectInvitationActivity.class).setup().get();
		search(inv, "12345");
		assertEquals("账号格式不正确", String.valueOf(((EditText) inv.findViewById(R.id.search_edit)).getError()));
		assertEquals(View.GONE, inv.findViewById(R.id.loading).getVisibility());
	}

	/** The phone's address book: two numbers, one of them a user of the app. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Static so the test can fill it before Robolectric creates the provider; each entry is
		 * {display name, number}, and the empty default makes every query return no rows.
		 */
		static String[][] rows = {};

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores uri, selection, args and order and builds the cursor on the caller's projection,
		 * adding one row per entry: name, number, then 0L and 1L. The projection must have four
		 * columns, since MatrixCursor.addRow throws IllegalArgumentException when the value count
		 * differs.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] r : rows) {
				c.addRow(new Object[] { r[0], r[1], 0L, 1L });
			}
			return c;
		}

		/**
		 * Only query does any work; these write and type methods return null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The book lists the other number with a "+86 " prefix, yet the row shows it equal to other;
	 * the user is listed second in the book but comes first on the screen.
	 */
	@Test
	public void addressBookShowsUsersAndInvitesTheOthers() {
		String wu = Stand.newUser("吴用户", 1);
		String wuMobile = Stand.user(wu).optString("mobile"), other = Stand.mobile();
		PhoneBook.rows = new String[][] { { "郑朋友", "+86 " + other }, { "吴用户", wuMobile } };
		// Registered under the contacts authority, so the screen's address-book query reaches
		// PhoneBook.
		Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
		ContactInvActivity act = Robolectric.buildActivity(ContactInvActivity.class, new Intent().putExtra("title", "通讯录")).setup().get();
		App.waitFor(() -> App.count(act, R.id.listView) == 2, 10000);
		// the user first (opens his card), then the number to invite
		Contact first = (Contact) App.adapter(act, R.id.listView).getItem(0);
		assertEquals(wu, first.getId());
		ListView lv = (ListView) act.findViewById(R.id.listView);
		// getView with a null convertView builds a fresh row from the adapter, so calling it again
		// after the invite shows the adapter's new state rather than an old view.
		View row = App.adapter(act, R.id.listView).getView(1, null, lv);
		assertEquals(other, ((TextView) row.findViewById(R.id.mobile)).getText().toString());
		row.findViewById(R.id.inv_button).performClick();
		App.pick(0);
		App.waitFor(() -> invited(other), 10000);
		App.waitFor(() -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
		row = App.adapter(act, R.id.listView).getView(1, null, lv);
		// After a successful invite, that row's invite button is disabled.
		assertEquals(false, ((Button) row.findViewById(R.id.inv_button)).isEnabled());

		// a search by initials finds the contact
		App.type(act, R.id.search_edit, "zpy");
		// The filter acts as the text changes, with no OK press, so the count is read right after
		// typing.
		assertEquals(1, App.count(act, R.id.listView));
		assertEquals("郑朋友", ((Contact) App.adapter(act, R.id.listView).getItem(0)).getName());
	}
}
