package com.garrivik.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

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
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

/** C6 find and add people, C7 invite people who are not users yet. */
@RunWith(RobolectricTestRunner.class)
public class FindPeopleTest {

	private String me;

	@Before
	public void setUp() {
		Server.start();
		TestData.TEST_DATA = false;
		me = People.user("找人医生", 0, "");
		People.signIn(me);
	}

	private static void search(android.app.Activity a, String key) {
		((EditText) a.findViewById(R.id.search_edit)).setText(key);
		a.findViewById(R.id.search_ok_button).performClick();
	}

	private boolean invited(String mobile) {
		return People.store().first("invitations", r -> me.equals(r.optString("user_id")) && mobile.equals(r.optString("mobile"))) != null;
	}

	@Test
	public void findByNameOpenTheCardAndSendAFriendRequest() {
		String sun = People.user("孙加友" + People.mobile(), 1, "");
		String name = People.row(sun).optString("name");
		AddFriendsActivity find = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
		search(find, name);
		App.waitFor(() -> People.count(find, R.id.listView) == 1, 10000);
		People.click(find, R.id.listView, 0);
		UserDetailActivity card = App.follow(find, 3000);
		App.waitFor(() -> card.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 10000);
		assertEquals(name, ((TextView) card.findViewById(R.id.name)).getText().toString());
		assertEquals(View.GONE, card.findViewById(R.id.chat_button).getVisibility());

		card.findViewById(R.id.add_button).performClick();
		AddFriendsPostscriptActivity note = App.follow(card, 3000);
		((EditText) note.findViewById(R.id.editText)).setText("我是找人医生");
		note.findViewById(R.id.bottom_button).performClick();
		App.waitFor(note::isFinishing, 10000);
		assertEquals("好友请求已发送", ShadowToast.getTextOfLatestToast());

		// the other user now has the request, as a friend-request system message too
		JSONObject req = People.store().first("friend_requests", r -> me.equals(r.optString("user_id")) && sun.equals(r.optString("contact_id")));
		assertEquals("我是找人医生", req.optString("say"));
		assertNotNull(People.store().first("messages", m -> m.optInt("type") == 6 && sun.equals(m.optString("to_id")) && me.equals(m.optString("from_id"))));
	}

	@Test
	public void findByNumberShowsTheUserOrOffersToInviteAnUnknownNumber() {
		String qian = People.user("钱号码", 0, "");
		FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class, new Intent().putExtra("type", 0)).setup().get();
		search(find, People.row(qian).optString("mobile"));
		App.waitFor(() -> People.count(find, R.id.listView) == 1, 10000);
		assertEquals(qian, ((Contact) People.rows(find, R.id.listView).getItem(0)).getId());
		assertEquals(View.GONE, find.findViewById(R.id.invateLayout).getVisibility());

		String unknown = People.mobile();
		search(find, unknown);
		App.waitFor(() -> find.findViewById(R.id.invateLayout).getVisibility() == View.VISIBLE, 10000);
		assertEquals(unknown, ((TextView) find.findViewById(R.id.invateTextView)).getText().toString());
		find.findViewById(R.id.invateButton).performClick();
		People.dialogItem(1); // 邀请患者
		App.waitFor(() -> find.findViewById(R.id.invateLayout).getVisibility() == View.GONE, 10000);
		assertEquals("邀请成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", People.store().first("invitations", r -> unknown.equals(r.optString("mobile"))).optString("type"));
	}

	@Test
	public void directInvitationOpensAUserOrInvitesTheNumber() {
		String zhou = People.user("周直邀", 1, "");
		DirectInvitationActivity inv = Robolectric.buildActivity(DirectInvitationActivity.class, new Intent().putExtra("title", "直接邀请")).setup().get();
		search(inv, People.row(zhou).optString("mobile"));
		Intent card = App.nextStarted(inv, 10000);
		assertEquals(UserDetailActivity.class.getName(), card.getComponent().getClassName());
		assertEquals(zhou, ((Contact) card.getSerializableExtra("contact")).getId());

		String unknown = People.mobile();
		search(inv, unknown);
		App.waitFor(() -> inv.findViewById(R.id.show_result).getVisibility() == View.VISIBLE, 10000);
		assertEquals(unknown, ((TextView) inv.findViewById(R.id.show_phone)).getText().toString());
		inv.findViewById(R.id.inv_button).performClick();
		People.dialogItem(0);
		App.waitFor(() -> invited(unknown), 10000);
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
		static String[][] rows = {};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] r : rows) {
				c.addRow(new Object[] { r[0], r[1], 0L, 1L });
			}
			return c;
		}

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

	@Test
	public void addressBookShowsUsersAndInvitesTheOthers() {
		String wu = People.user("吴用户", 1, "");
		String wuMobile = People.row(wu).optString("mobile"), other = People.mobile();
		PhoneBook.rows = new String[][] { { "郑朋友", "+86 " + other }, { "吴用户", wuMobile } };
		Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
		ContactInvActivity act = Robolectric.buildActivity(ContactInvActivity.class, new Intent().putExtra("title", "通讯录")).setup().get();
		App.waitFor(() -> People.count(act, R.id.listView) == 2, 10000);
		// the user first (opens his card), then the number to invite
		Contact first = (Contact) People.rows(act, R.id.listView).getItem(0);
		assertEquals(wu, first.getId());
		ListView lv = (ListView) act.findViewById(R.id.listView);
		View row = People.rows(act, R.id.listView).getView(1, null, lv);
		assertEquals(other, ((TextView) row.findViewById(R.id.mobile)).getText().toString());
		row.findViewById(R.id.inv_button).performClick();
		People.dialogItem(0);
		App.waitFor(() -> invited(other), 10000);
		App.waitFor(() -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
		row = People.rows(act, R.id.listView).getView(1, null, lv);
		assertEquals(false, ((Button) row.findViewById(R.id.inv_button)).isEnabled());

		// a search by initials finds the contact
		((EditText) act.findViewById(R.id.search_edit)).setText("zpy");
		assertEquals(1, People.count(act, R.id.listView));
		assertEquals("郑朋友", ((Contact) People.rows(act, R.id.listView).getItem(0)).getName());
	}
}
