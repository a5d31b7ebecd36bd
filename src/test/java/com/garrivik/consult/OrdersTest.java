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
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.bean.Order;
import com.garrivik.contacts.People;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.BrListActivity;
import com.garrivik.medicalcircle.ys.activity.BrStatisticsActivity;
import com.garrivik.medicalcircle.ys.activity.ChatActivity;
import com.garrivik.medicalcircle.ys.activity.OrderDetailActivity;
import com.garrivik.medicalcircle.ys.activity.OrderListActivity;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

/** D5 patient and income statistics with the patient lists, D6 the orders and what the doctor does with one. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	private String me;

	@Before
	public void setUp() {
		Server.start();
		TestData.TEST_DATA = false;
		me = People.user("订单医生", 0, "");
		People.signIn(me);
	}

	/** A patient orders (MessageService getIndentId, as the patients' app does); the order is then in the given state. */
	private String order(String patient, String price, int status, String end) throws Exception {
		JSONObject r = new JSONObject(HttpMessageService.getOrderId(patient, me, "2", price, "私人医生一个月"));
		String id = r.getJSONObject("result").getString("indent_id");
		JSONObject row = Consults.row("orders", id).put("status", status);
		if (end != null) {
			row.put("begin_date", "2025-01-01 00:00:00").put("end_date", end);
		}
		return id;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> names(Activity a, int listId) {
		List<String> out = new ArrayList<String>();
		ListAdapter rows = People.rows(a, listId);
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			Object o = rows.getItem(i);
			out.add(o instanceof Contact ? ((Contact) o).getName() : ((Order) o).getBrName());
		}
		return out;
	}

	@Test
	public void statisticsAndTheCurrentAndFormerPatients() throws Exception {
		String now = People.user("周现服", 1, ""), past = People.user("吴已往", 1, "");
		order(now, "300", 5, "2099-01-01 00:00:00");
		order(past, "200", 5, "2025-02-01 00:00:00");
		order(People.user("郑待付", 1, ""), "30", 7, null);
		BrStatisticsActivity stats = Robolectric.buildActivity(BrStatisticsActivity.class).setup().get();
		App.waitFor(() -> stats.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 10000);
		assertEquals("1人", text(stats, R.id.textView01));
		assertEquals("1人", text(stats, R.id.textView02));
		assertEquals("330元", text(stats, R.id.textView03));
		assertEquals("30元", text(stats, R.id.textView04));
		assertEquals("200元", text(stats, R.id.textView05));

		stats.findViewById(R.id.layout01).performClick();
		BrListActivity cur = App.follow(stats, 3000);
		App.waitFor(() -> People.count(cur, R.id.listView) == 1, 10000);
		assertEquals("[周现服]", names(cur, R.id.listView).toString());
		stats.findViewById(R.id.layout02).performClick();
		BrListActivity his = App.follow(stats, 3000);
		App.waitFor(() -> People.count(his, R.id.listView) == 1, 10000);
		assertEquals("[吴已往]", names(his, R.id.listView).toString());
		People.click(his, R.id.listView, 1);
		assertEquals(past, ((Contact) App.nextStarted(his, 3000).getSerializableExtra("contact")).getId());
	}

	@Test
	public void outstandingOrdersFromTheStatistics() throws Exception {
		order(People.user("冯待付", 1, ""), "45", 7, null);
		order(People.user("陈已付", 1, ""), "60", 8, null);
		BrStatisticsActivity stats = Robolectric.buildActivity(BrStatisticsActivity.class).setup().get();
		App.waitFor(() -> stats.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 10000);
		stats.findViewById(R.id.layout04).performClick();
		OrderListActivity list = App.follow(stats, 3000);
		App.waitFor(() -> People.count(list, R.id.listView) > 0, 10000);
		assertEquals("[冯待付]", names(list, R.id.listView).toString());
	}

	@Test
	public void orderListTabsThenOpenAVipServiceFromAnOrder() throws Exception {
		String li = People.user("李预约", 1, "");
		String pending = order(li, "300", 1, null);
		order(People.user("冯待付", 1, ""), "45", 7, null);
		order(People.user("陈已付", 1, ""), "60", 8, null);

		OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class, new Intent().putExtra("type", 3)).setup().get();
		App.waitFor(() -> People.count(list, R.id.listView) == 3, 10000);
		assertEquals("全部(3)", ((Button) list.findViewById(R.id.button01)).getText().toString());
		assertEquals("已结算(1)", ((Button) list.findViewById(R.id.button02)).getText().toString());
		assertEquals("待结算(1)", ((Button) list.findViewById(R.id.button03)).getText().toString());
		assertEquals("405.00", text(list, R.id.textView));
		list.findViewById(R.id.button03).performClick();
		App.waitFor(() -> true, 0);
		assertEquals("[冯待付]", names(list, R.id.listView).toString());
		list.findViewById(R.id.button01).performClick();
		App.waitFor(() -> true, 0);

		int row = names(list, R.id.listView).indexOf("李预约");
		Consults.rowView(list, R.id.listView, row).findViewById(R.id.layout).performClick();
		OrderDetailActivity detail = App.follow(list, 3000);
		App.waitFor(() -> detail.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.button01).getVisibility());
		detail.findViewById(R.id.button01).performClick(); // open the VIP service
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		App.waitFor(() -> Consults.row("orders", pending).optInt("status") == 5, 10000);

		// a VIP group of the two is made, the patient is told, and the doctor lands in the group chat
		JSONObject group = People.store().first("groups", g -> li.equals(g.optString("p_id")) && me.equals(g.optString("d_id")));
		assertEquals(3, group.optInt("type"));
		Intent chat = App.nextStarted(detail, 5000);
		while (chat != null && !ChatActivity.class.getName().equals(chat.getComponent().getClassName())) {
			chat = org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity();
		}
		assertNotNull(chat);
		App.waitFor(() -> People.store().first("messages", m -> li.equals(m.optString("to_id")) && "我已为您开通私人医生服务。".equals(m.optString("content"))) != null, 10000);
	}

	@Test
	public void agreeingAsksThePatientToPayRejectingTellsHim() throws Exception {
		String wang = People.user("王同意", 1, ""), zhao = People.user("赵拒绝", 1, "");
		String agreed = order(wang, "100", 1, null), rejected = order(zhao, "100", 1, null);

		OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra("id", agreed)).setup().get();
		App.waitFor(() -> d.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.VISIBLE, d.findViewById(R.id.button02).getVisibility());
		d.findViewById(R.id.button02).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		App.waitFor(d::isFinishing, 10000);
		assertEquals(3, Consults.row("orders", agreed).optInt("status"));
		App.waitFor(() -> People.store().first("messages", m -> wang.equals(m.optString("to_id")) && m.optInt("type") == 8) != null, 10000);
		assertEquals(agreed, People.store().first("messages", m -> wang.equals(m.optString("to_id")) && m.optInt("type") == 8).optString("extra"));

		OrderDetailActivity r = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra("id", rejected)).setup().get();
		App.waitFor(() -> r.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.VISIBLE, r.findViewById(R.id.button03).getVisibility());
		r.findViewById(R.id.button03).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		App.waitFor(r::isFinishing, 10000);
		assertEquals(4, Consults.row("orders", rejected).optInt("status"));
		App.waitFor(() -> People.store().first("messages", m -> zhao.equals(m.optString("to_id")) && "抱歉，我暂时无法接受您的预约。".equals(m.optString("content"))) != null, 10000);
	}
}
