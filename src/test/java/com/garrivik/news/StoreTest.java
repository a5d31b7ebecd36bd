package com.garrivik.news;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.garrivik.health.Ui;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AddMenuActivity;
import com.garrivik.medicalcircle.ys.activity.HealthConsultationActivity;
import com.garrivik.medicalcircle.ys.activity.HealthStoreActivity;
import com.garrivik.medicalcircle.ys.activity.HealthStoreActivity2;
import com.garrivik.medicalcircle.ys.activity.MedicineDictionaryActivity;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchActivity;
import com.garrivik.medicalcircle.ys.activity.WebviewActivity;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

/** G5: the two health stores, reached from the main screen's menu; a product opens its page. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Before
	public void setUp() {
		Server.start();
		TestData.TEST_DATA = false;
		String me = Ui.newUser("商城医生", 0);
		Ui.signIn(me, "商城医生");
	}

	private static void tap(Activity a, int position) {
		((ListView) a.findViewById(R.id.listView)).performItemClick(null, position, position);
		App.waitFor(() -> true, 0);
	}

	/** Taps the menu's row and opens the screen it starts. */
	private Activity fromMenu(int row, Class<?> expected) {
		Activity menu = Robolectric.buildActivity(AddMenuActivity.class).setup().get();
		tap(menu, row);
		Intent it = App.nextStarted(menu, 3000);
		assertEquals(expected.getName(), it.getComponent().getClassName());
		return App.launch(it);
	}

	@Test
	public void menuOpensTheNewsMedicinesAndSearchScreens() {
		Class<?>[] screens = { HealthConsultationActivity.class, MedicineDictionaryActivity.class, DoctorSearchActivity.class };
		for (int i = 0; i < screens.length; i++) {
			Activity menu = Robolectric.buildActivity(AddMenuActivity.class).setup().get();
			tap(menu, 2 + i);
			assertEquals(screens[i].getName(), App.nextStarted(menu, 3000).getComponent().getClassName());
		}
	}

	@Test
	public void storeListsGoodsAndOpensOne() throws Exception {
		// a product without a link opens the store's own site
		Ui.store().insert("goods", new JSONObject().put("type", 9).put("name", "无链接商品").put("price", "9.90").put("imgurl", "").put("link", ""));
		List<JSONObject> goods = Ui.store().table("goods");
		Activity store = fromMenu(5, HealthStoreActivity.class);
		App.waitFor(() -> Ui.rows(store, R.id.listView) == goods.size(), 10000);
		Ui.shows(store, goods.get(0).optString("name"));
		tap(store, 1);
		Intent page = App.nextStarted(store, 3000);
		assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(goods.get(0).optString("link"), page.getStringExtra("url"));

		tap(store, goods.size());
		Intent site = App.nextStarted(store, 3000);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://m.store.example", site.getDataString());
	}

	@Test
	public void shopListsItsFirstPageAndOpensOne() {
		List<JSONObject> shop = Ui.store().where("goods", g -> g.optInt("type") == 1);
		Activity store = fromMenu(6, HealthStoreActivity2.class);
		App.waitFor(() -> Ui.rows(store, R.id.listView) == Math.min(10, shop.size()), 10000);
		Ui.shows(store, shop.get(0).optString("name"));
		tap(store, 1);
		Intent page = App.nextStarted(store, 3000);
		assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(shop.get(0).optString("link"), page.getStringExtra("url"));
	}
}
