package com.garrivik.testsupport;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.SharedPreferences;

import stubserver.Store;
import stubserver.StubServer;

/** The stand-in server's store and its users: made as rows of "users", signed in as LoginActivity does. */
public class Stand {

	/** The password of every user made here. */
	public static final String PASSWORD = "pw123456";

	private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 100000000L);

	public static StubServer server() {
		StubServer s = StubServer.get();
		if (s == null) {
			throw new IllegalStateException("stand-in server not started in this class loader");
		}
		return s;
	}

	public static Store store() {
		return server().store;
	}

	/** The row of the table with this id. */
	public static JSONObject row(String table, String id) {
		return store().find(table, "id", id);
	}

	/** Rows of a table matching field = value. */
	public static List<JSONObject> rows(String table, String field, String value) {
		return store().where(table, r -> value.equals(r.optString(field)));
	}

	/** Waits (the app's request threads running) until the table has a row that matches; returns it. */
	public static JSONObject awaitRow(String table, Predicate<JSONObject> p) {
		App.waitFor(() -> store().first(table, p) != null, 10000);
		return store().first(table, p);
	}

	public static JSONObject user(String id) {
		return row("users", id);
	}

	/** A fresh mobile number no other test uses. */
	public static String mobile() {
		return "147" + String.format("%08d", SEQ.incrementAndGet() % 100000000L);
	}

	/** A new user (type 0 doctor, 1 patient, reviewed) with a mobile, user name "u" + mobile and PASSWORD; returns its id. */
	public static String newUser(String name, int type, String workplace) {
		try {
			String mobile = mobile();
			JSONObject row = new JSONObject().put("name", name).put("username", "u" + mobile).put("mobile", mobile).put("psw", PASSWORD)
					.put("type", type).put("isDoctor", type == 0 ? 1 : 0).put("imgurl", "").put("sex", "1").put("age", "40")
					.put("workplace", workplace).put("isEmpower", 2);
			return store().insert("users", row).getString("id");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String newUser(String name, int type) {
		return newUser(name, type, "");
	}

	/** A new user signed in on this phone; returns its id. */
	public static String signedIn(String name, int type) {
		String id = newUser(name, type);
		signIn(id);
		return id;
	}

	/** Makes the two friends of each other (the linkmen rows an accepted friend request leaves). */
	public static void link(String a, String b) {
		try {
			store().insert("linkmen", new JSONObject().put("user_id", a).put("contact_id", b));
			store().insert("linkmen", new JSONObject().put("user_id", b).put("contact_id", a));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void signIn(String id) {
		signIn(user(id));
	}

	/** Writes the prefs "config" as LoginActivity.writeUserInfo does after a login with the user name. */
	public static void signIn(JSONObject u) {
		prefs().edit().putString("account", u.optString("username")).putString("password", u.optString("psw"))
				.putString("userid", u.optString("id")).putString("headimg", u.optString("imgurl"))
				.putString("nickname", u.optString("name")).putInt("review", u.optInt("isEmpower"))
				.putString("mobile", u.optString("mobile")).putString("username", u.optString("username")).commit();
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/** The verification code the stand-in sent to the mobile (it prints it and keeps it in "verify_codes"). */
	public static String sentCode(String mobile) {
		JSONObject r = store().find("verify_codes", "mobile", mobile);
		return r == null ? null : r.optString("code");
	}

	/** Replaces service/method with one that answers the code; returns the old handler to give back to restore(). */
	@SuppressWarnings("unchecked")
	public static StubServer.Handler fail(String service, String method, int code) throws Exception {
		Field f = StubServer.class.getDeclaredField("handlers");
		f.setAccessible(true);
		StubServer.Handler old = ((Map<String, StubServer.Handler>) f.get(server())).get(service + "/" + method);
		server().on(service, method, p -> {
			throw new StubServer.Fail(code, "服务调用失败");
		});
		return old;
	}

	/** Makes the n-th call of service/method answer as before but only once gates[n] opens; returns the old handler. */
	public static StubServer.Handler hold(String service, String method, CountDownLatch... gates) throws Exception {
		StubServer.Handler old = fail(service, method, 0);
		AtomicInteger calls = new AtomicInteger();
		server().on(service, method, p -> {
			Object answer = old.handle(p);
			int n = calls.getAndIncrement();
			while (n < gates.length && gates[n].getCount() > 0) {
				store().wait(20); // the server answers under the store's lock; this lets it go meanwhile
			}
			return answer;
		});
		return old;
	}

	public static void restore(String service, String method, StubServer.Handler old) {
		server().on(service, method, old);
	}
}
