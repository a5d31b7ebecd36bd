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

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AddMenuActivity;
import com.garrivik.medicalcircle.ys.activity.HealthConsultationActivity;
import com.garrivik.medicalcircle.ys.activity.HealthStoreActivity;
import com.garrivik.medicalcircle.ys.activity.HealthStoreActivity2;
import com.garrivik.medicalcircle.ys.activity.MedicineDictionaryActivity;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchActivity;
import com.garrivik.medicalcircle.ys.activity.WebviewActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** The two health stores, reached from the main screen's menu; a product opens its page. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Before
	public void setUp() {
		Server.start();
		Stand.signedIn("商城医生", 0);
	}

	/** Taps the menu's row and opens the screen it starts. */
	private Activity fromMenu(int row, Class<?> expected) {
		Activity menu = Robolectric.buildActivity(AddMenuActivity.class).setup().get();
		App.click(menu, R.id.listView, row);
		Intent it = App.nextStarted(menu, 3000);
		assertEquals(expected.getName(), it.getComponent().getClassName());
		return App.launch(it);
	}

	@Test
	public void menuOpensTheNewsMedicinesAndSearchScreens() {
		Class<?>[] screens = { HealthConsultationActivity.class, MedicineDictionaryActivity.class, DoctorSearchActivity.class };
		for (int i = 0; i < screens.length; i++) {
			Activity menu = Robolectric.buildActivity(AddMenuActivity.class).setup().get();
			App.click(menu, R.id.listView, 2 + i);
			assertEquals(screens[i].getName(), App.nextStarted(menu, 3000).getComponent().getClassName());
		}
	}

	/** The store from the menu row lists the goods it shows; the first opens its page. */
	private Activity opensFirst(int menuRow, Class<?> screen, List<JSONObject> goods, int shown) {
		Activity store = fromMenu(menuRow, screen);
		App.waitFor(() -> App.count(store, R.id.listView) == shown, 10000);
		App.shows(store, goods.get(0).optString("name"));
		App.click(store, R.id.listView, 1);
		Intent page = App.nextStarted(store, 3000);
		assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(goods.get(0).optString("link"), page.getStringExtra("url"));
		return store;
	}

	@Test
	public void bothStoresListGoodsAndOpenOne() throws Exception {
		// the store lists all goods; a product without a link opens the store's own site
		Stand.store().insert("goods", new JSONObject().put("type", 9).put("name", "无链接商品").put("price", "9.90").put("imgurl", "").put("link", ""));
		List<JSONObject> goods = Stand.store().table("goods");
		Activity store = opensFirst(5, HealthStoreActivity.class, goods, goods.size());
		App.click(store, R.id.listView, goods.size());
		Intent site = App.nextStarted(store, 3000);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://m.store.example", site.getDataString());

		// the shop: the first page of its own goods
		List<JSONObject> shop = Stand.store().where("goods", g -> g.optInt("type") == 1);
		opensFirst(6, HealthStoreActivity2.class, shop, Math.min(10, shop.size()));
	}
}
