/*
 * Covers the doctor's order screens. BrStatisticsActivity shows patient and income figures and
 * opens the BrListActivity patient lists and OrderListActivity. OrderDetailActivity accepts an
 * order, rejects it or opens a VIP service. Each order is created through
 * HttpMessageService.getOrderId as a patient would, and its status and dates are then written
 * straight into the store row, so each test fixes what the screens read. Outcomes are checked on
 * screen, in the orders table and in the messages sent to patients.
 */
package com.garrivik.consult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import com.garrivik.bean.Contact;
import com.garrivik.bean.Order;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.BrListActivity;
import com.garrivik.medicalcircle.ys.activity.BrStatisticsActivity;
import com.garrivik.medicalcircle.ys.activity.ChatActivity;
import com.garrivik.medicalcircle.ys.activity.OrderDetailActivity;
import com.garrivik.medicalcircle.ys.activity.OrderListActivity;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** Patient and income statistics with the patient lists, the orders and what the doctor does with one. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	private String me;

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("订单医生", 0);
	}

	/** A patient orders (MessageService getIndentId, as the patients' app does); the order is then in the given state. */
	private String order(String patient, String price, int status, String end) throws Exception {
		// getOrderId returns JSON text; the new order's id is read from result.indent_id.
		JSONObject r = new JSONObject(HttpMessageService.getOrderId(patient, me, "2", price, "私人医生一个月"));
		String id = r.getJSONObject("result").getString("indent_id");
		// The status set here replaces whatever the server stored when the order was created.
		JSONObject row = Stand.row("orders", id).put("status", status);
		if (end != null) {
			// A far-off end date makes a current patient and an already passed one a former
			// patient; with end null no dates are written.
			row.put("begin_date", "2025-01-01 00:00:00").put("end_date", end);
		}
		return id;
	}

	private static List<String> names(Activity a, int listId) {
		List<String> out = new ArrayList<String>();
		ListAdapter rows = App.adapter(a, listId);
		// A null adapter yields an empty list instead of failing.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			Object o = rows.getItem(i);
			// Patient lists hold Contact rows and order lists hold Order rows; each name is read
			// from whichever type the row is.
			out.add(o instanceof Contact ? ((Contact) o).getName() : ((Order) o).getBrName());
		}
		return out;
	}

	@Test
	public void statisticsAndTheCurrentAndFormerPatients() throws Exception {
		String now = Stand.newUser("周现服", 1), past = Stand.newUser("吴已往", 1);
		order(now, "300", 5, "2099-01-01 00:00:00");
		order(past, "200", 5, "2025-02-01 00:00:00");
		order(Stand.newUser("郑待付", 1), "30", 7, null);
		BrStatisticsActivity stats = Robolectric.buildActivity(BrStatisticsActivity.class).setup().get();
		App.visible(stats, R.id.scrollView);
		// The expected figures line up with the seeded orders: one current and one former patient,
		// 330 equals 300 plus 30, and 30 and 200 are the prices of the status 7 order and the
		// expired one.
		assertEquals("1人", App.text(stats, R.id.textView01));
		assertEquals("1人", App.text(stats, R.id.textView02));
		assertEquals("330元", App.text(stats, R.id.textView03));
		assertEquals("30元", App.text(stats, R.id.textView04));
		assertEquals("200元", App.text(stats, R.id.textView05));

		stats.findViewById(R.id.layout01).performClick();
		BrListActivity cur = App.follow(stats, 3000);
		App.waitFor(() -> App.count(cur, R.id.listView) == 1, 10000);
		assertEquals("[周现服]", names(cur, R.id.listView).toString());
		stats.findViewById(R.id.layout02).performClick();
		BrListActivity his = App.follow(stats, 3000);
		App.waitFor(() -> App.count(his, R.id.listView) == 1, 10000);
		assertEquals("[吴已往]", names(his, R.id.listView).toString());
		// Position 1 is past the list's header row, the one former patient.
		App.click(his, R.id.listView, 1);
		// The started intent carries that patient as a Contact extra, and its id must be the
		// former patient's.
		assertEquals(past, ((Contact) App.nextStarted(his, 3000).getSerializableExtra("contact")).getId());
	}

	@Test
	public void outstandingOrdersFromTheStatistics() throws Exception {
		order(Stand.newUser("冯待付", 1), "45", 7, null);
		order(Stand.newUser("陈已付", 1), "60", 8, null);
		BrStatisticsActivity stats = Robolectric.buildActivity(BrStatisticsActivity.class).setup().get();
		App.visible(stats, R.id.scrollView);
		stats.findViewById(R.id.layout04).performClick();
		OrderListActivity list = App.follow(stats, 3000);
		App.waitFor(() -> App.count(list, R.id.listView) > 0, 10000);
		// Only the status 7 order is expected here; the status 8 order is left out.
		assertEquals("[冯待付]", names(list, R.id.listView).toString());
	}

	@Test
	public void orderListTabsThenOpenAVipServiceFromAnOrder() throws Exception {
		String li = Stand.newUser("李预约", 1);
		String pending = order(li, "300", 1, null);
		order(Stand.newUser("冯待付", 1), "45", 7, null);
		order(Stand.newUser("陈已付", 1), "60", 8, null);

		OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class, new Intent().putExtra("type", 3)).setup().get();
		// The list started with type 3 holds all three orders.
		App.waitFor(() -> App.count(list, R.id.listView) == 3, 10000);
		assertEquals("全部(3)", ((Button) list.findViewById(R.id.button01)).getText().toString());
		assertEquals("已结算(1)", ((Button) list.findViewById(R.id.button02)).getText().toString());
		assertEquals("待结算(1)", ((Button) list.findViewById(R.id.button03)).getText().toString());
		// 405.00 is 300 plus 45 plus 60, the prices of the three listed orders.
		assertEquals("405.00", App.text(list, R.id.textView));
		list.findViewById(R.id.button03).performClick();
		// idle lets the filter apply before the rows are read.
		App.idle();
		assertEquals("[冯待付]", names(list, R.id.listView).toString());
		list.findViewById(R.id.button01).performClick();
		App.idle();

		// The row is looked up by name because the test does not fix the order of rows.
		int row = names(list, R.id.listView).indexOf("李预约");
		App.rowView(list, R.id.listView, row).findViewById(R.id.layout).performClick();
		OrderDetailActivity detail = App.follow(list, 3000);
		App.visible(detail, R.id.scrollView);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.button01).getVisibility());
		detail.findViewById(R.id.button01).performClick(); // open the VIP service
		App.ok();
		// Opening the VIP service moves the status 1 order to 5.
		App.waitFor(() -> Stand.row("orders", pending).optInt("status") == 5, 10000);

		// a VIP group of the two is made, the patient is told, and the doctor lands in the group chat
		JSONObject group = Stand.store().first("groups", g -> li.equals(g.optString("p_id")) && me.equals(g.optString("d_id")));
		// The group is found by patient and doctor ids and must have type 3.
		assertEquals(3, group.optInt("type"));
		Intent chat = App.nextStarted(detail, 5000);
		// Other activities may be started before the chat, so started intents are drained until
		// ChatActivity turns up or none remain, and assertNotNull rejects the latter.
		while (chat != null && !ChatActivity.class.getName().equals(chat.getComponent().getClassName())) {
			chat = org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity();
		}
		assertNotNull(chat);
		Stand.awaitRow("messages", m -> li.equals(m.optString("to_id")) && "我已为您开通私人医生服务。".equals(m.optString("content")));
	}

	/** Opens the order, presses its button and confirms: the screen closes, the order is in the status. */
	private static void answer(String order, int button, int status) {
		// The detail screen is opened directly with the order id, the only extra it is given here.
		OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra("id", order)).setup().get();
		App.visible(d, R.id.scrollView);
		assertEquals(View.VISIBLE, d.findViewById(button).getVisibility());
		d.findViewById(button).performClick();
		App.ok();
		App.waitFor(d::isFinishing, 10000);
		assertEquals(status, Stand.row("orders", order).optInt("status"));
	}

	@Test
	public void agreeingAsksThePatientToPayRejectingTellsHim() throws Exception {
		String wang = Stand.newUser("王同意", 1), zhao = Stand.newUser("赵拒绝", 1);
		String agreed = order(wang, "100", 1, null), rejected = order(zhao, "100", 1, null);

		answer(agreed, R.id.button02, 3);
		// Agreeing moves the order to 3 and sends wang a type 8 message whose extra is the order
		// id.
		assertEquals(agreed, Stand.awaitRow("messages", m -> wang.equals(m.optString("to_id")) && m.optInt("type") == 8).optString("extra"));

		answer(rejected, R.id.button03, 4);
		// Rejecting moves the order to 4 and sends zhao a text message.
		Stand.awaitRow("messages", m -> zhao.equals(m.optString("to_id")) && "抱歉，我暂时无法接受您的预约。".equals(m.optString("content")));
	}
}
