/*
 * Exercises three contact lists of the doctor's own tab against a test server: the blacklist, the
 * assistants and the clients whose service runs. block, helper and order seed rows straight into
 * the server store, and Robolectric builds the screens. Each change made through the UI is
 * confirmed in the store, polled with blocked or isHelper, and in the list as read back by names.
 * Positions passed to click and longClick count one header before the adapter rows, so position 1
 * is the first person.
 */
package com.garrivik.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AssistantActivity;
import com.garrivik.medicalcircle.ys.activity.BackListActivity;
import com.garrivik.medicalcircle.ys.activity.ContactSelectActivity;
import com.garrivik.medicalcircle.ys.activity.MyServiceActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** Blacklist, assistants, my service clients: the contact lists of the "me" tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactListsTest {

	/**
	 * The signed-in doctor's id; every seeded row belongs to him.
	 */
	private String me;

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("列表医生", 0);
	}

	/**
	 * Reads names in adapter order, so the asserted strings also check the sort. A null adapter
	 * gives an empty list.
	 */
	private static List<String> names(Activity a) {
		List<String> out = new ArrayList<String>();
		ListAdapter rows = App.adapter(a, R.id.listView);
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			out.add(((Contact) rows.getItem(i)).getName());
		}
		return out;
	}

	private void block(String who) throws Exception {
		Stand.store().insert("blacklist", new JSONObject().put("user_id", me).put("to_id", who));
	}

	private boolean blocked(String who) {
		return Stand.store().first("blacklist", r -> me.equals(r.optString("user_id")) && who.equals(r.optString("to_id"))) != null;
	}

	private void helper(String who) throws Exception {
		// group_id is stored empty.
		Stand.store().insert("helpers", new JSONObject().put("user_id", me).put("helper_id", who).put("group_id", ""));
	}

	private boolean isHelper(String who) {
		return Stand.store().first("helpers", r -> me.equals(r.optString("user_id")) && who.equals(r.optString("helper_id"))) != null;
	}

	/** The blacklist screen, loaded with the two people blocked. */
	private BackListActivity blacklist(String a, String b) throws Exception {
		// Both people are blocked before the screen is built, so its first load lists two rows.
		block(a);
		block(b);
		BackListActivity act = Robolectric.buildActivity(BackListActivity.class).setup().get();
		App.waitFor(() -> App.count(act, R.id.listView) == 2, 10000);
		return act;
	}

	@Test
	public void blacklistShowsBlockedPeopleAndDeletesOne() throws Exception {
		String zhou = Stand.newUser("周黑名", 1), an = Stand.newUser("安黑名", 1);
		BackListActivity act = blacklist(zhou, an);
		// The list reads [安黑名, 周黑名] though the two were blocked in the other order, so it is not
		// kept in insertion order. The title carries the count.
		assertEquals("[安黑名, 周黑名]", names(act).toString());
		assertEquals("黑名单(2)", App.text(act, R.id.title));

		App.longClick(act, R.id.listView, 2); // row 0 is the pull-to-refresh header
		App.pick(0); // 删除
		// The store is polled until the blacklist row goes, and App.settle then runs before the
		// list is read again.
		App.waitFor(() -> !blocked(zhou), 10000);
		App.settle();
		assertEquals("[安黑名]", names(act).toString());
		assertEquals(true, blocked(an));
	}

	@Test
	public void blacklistDeleteWhileSearchingRemovesTheFoundPerson() throws Exception {
		String zhou = Stand.newUser("周搜索", 1), an = Stand.newUser("安搜索", 1);
		BackListActivity act = blacklist(zhou, an);
		// Typing 周 filters the list down to one person, so position 1 is that person. The wait
		// accepts either row going, and the asserts then show which one went.
		App.type(act, R.id.search_edit, "周");
		assertEquals("[周搜索]", names(act).toString());

		App.longClick(act, R.id.listView, 1);
		App.pick(0);
		App.waitFor(() -> !blocked(zhou) || !blocked(an), 10000);
		App.settle();
		assertEquals(false, blocked(zhou));
		assertEquals(true, blocked(an));
	}

	@Test
	public void assistantsSortedAddedThroughPickerAndDeleted() throws Exception {
		String zhang = Stand.newUser("张助手", 0), li = Stand.newUser("李助手", 0);
		String wang = Stand.newUser("王医友", 0), patient = Stand.newUser("马病人", 1);
		helper(zhang);
		helper(li);
		Stand.link(me, wang);
		Stand.link(me, patient);
		AssistantActivity act = Robolectric.buildActivity(AssistantActivity.class).setup().get();
		App.waitFor(() -> App.count(act, R.id.listView) == 2, 10000);
		// The two helpers are listed 李 before 张, although they were added in the other order.
		assertEquals("[李助手, 张助手]", names(act).toString());

		// add: the picker offers doctor friends only
		act.findViewById(R.id.right_button).performClick();
		// right_button starts ContactSelectActivity for a result. Only 王医友 is offered, though the
		// patient is linked as a friend too.
		ShadowActivity.IntentForResult it = App.started(act);
		assertEquals(ContactSelectActivity.class.getName(), it.intent.getComponent().getClassName());
		ContactSelectActivity pick = App.launch(it.intent);
		App.waitFor(() -> App.count(pick, R.id.listView) == 1, 10000);
		assertEquals("王医友", ((Contact) App.adapter(pick, R.id.listView).getItem(0)).getName());
		App.click(pick, R.id.listView, 1);
		pick.findViewById(R.id.count_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		// The picker's result is handed back by hand through receiveResult, after which the chosen
		// person is stored as a helper and the list grows to three.
		shadowOf(act).receiveResult(it.intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		App.waitFor(() -> isHelper(wang), 10000);
		App.settle();
		assertEquals(3, App.count(act, R.id.listView));

		// a row opens the person; a long press deletes him
		App.click(act, R.id.listView, 1);
		// Position 1 is 李助手, first by sort, and the detail screen receives him as the contact
		// extra.
		Intent detail = shadowOf(act).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(li, ((Contact) detail.getSerializableExtra("contact")).getId());
		// The same position is long pressed, so 李 is deleted and 张 stays.
		App.longClick(act, R.id.listView, 1);
		App.pick(0);
		App.waitFor(() -> !isHelper(li), 10000);
		App.settle();
		assertEquals(2, App.count(act, R.id.listView));
		assertEquals(true, isHelper(zhang));
	}

	@Test
	public void myServiceListsPatientsWhoseServiceRuns() throws Exception {
		String zhao = Stand.newUser("赵服务", 1), bai = Stand.newUser("白服务", 1), old = Stand.newUser("过期者", 1);
		order(bai, "2099-01-01 00:00:00");
		order(zhao, "2099-01-01 00:00:00");
		order(old, "2020-01-01 00:00:00");
		MyServiceActivity act = Robolectric.buildActivity(MyServiceActivity.class).setup().get();
		// Of the three patients with orders, the one whose end_date has passed is left out, so two
		// are listed, 白 before 赵.
		App.waitFor(() -> App.count(act, R.id.listView) == 2, 10000);
		assertEquals("[白服务, 赵服务]", names(act).toString());
		assertEquals("我的服务(2)", App.text(act, R.id.title));
		// Position 2 is the second listed person, 赵服务. A second getNextStartedActivity returns
		// null, so the click started one activity.
		App.click(act, R.id.listView, 2);
		Intent detail = shadowOf(act).getNextStartedActivity();
		assertNotNull(detail);
		assertEquals(zhao, ((Contact) detail.getSerializableExtra("contact")).getId());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	/** An opened VIP order of mine for the patient (as changeStatus 5 leaves it). */
	private void order(String patient, String end) throws Exception {
		// Status 5 with begin_date and end_date set matches an opened order; type 0 and the other
		// fields are fixed values.
		Stand.store().insert("orders", new JSONObject().put("p_id", patient).put("d_id", me).put("type", 0).put("duration", "2")
				.put("price", "100").put("content", "").put("status", 5).put("iTime", "2024-01-01 00:00:00")
				.put("begin_date", "2024-01-01 00:00:00").put("end_date", end).put("fc_id", ""));
	}
}
