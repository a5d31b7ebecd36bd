package com.garrivik.contacts;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garrivik.testsupport.App;

import stubserver.StubServer;

/** The users of the contacts and consultation tests: rows of the stand-in's store, signed in as LoginActivity does. */
public class People {

	private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 100000000L);

	public static stubserver.Store store() {
		return StubServer.get().store;
	}

	/** A fresh mobile number no other test uses. */
	public static String mobile() {
		return "147" + String.format("%08d", SEQ.incrementAndGet() % 100000000L);
	}

	/** A new user (type 0 doctor, 1 patient) with a mobile and the password 123456; returns its id. */
	public static String user(String name, int type, String workplace) {
		try {
			String mobile = mobile();
			JSONObject row = new JSONObject().put("name", name).put("username", "u" + mobile).put("mobile", mobile).put("psw", "123456")
					.put("type", type).put("isDoctor", type == 0 ? 1 : 0).put("imgurl", "").put("sex", "1").put("age", "40")
					.put("workplace", workplace).put("isEmpower", 2);
			return store().insert("users", row).getString("id");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static JSONObject row(String id) {
		return store().find("users", "id", id);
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

	/** Signs the user in as LoginActivity does: the prefs "config". */
	public static void signIn(String id) {
		JSONObject u = row(id);
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("account", u.optString("mobile")).putString("password", "123456").putString("userid", id)
				.putString("headimg", "").putString("nickname", u.optString("name")).putInt("review", 2)
				.putString("mobile", u.optString("mobile")).putString("username", u.optString("username")).commit();
	}

	/** The list's own adapter (without header and footer views). */
	public static ListAdapter rows(Activity a, int listId) {
		ListAdapter ad = ((ListView) a.findViewById(listId)).getAdapter();
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	public static int count(Activity a, int listId) {
		ListAdapter ad = rows(a, listId);
		return ad == null ? 0 : ad.getCount();
	}

	/** Taps a list position (header views count) as a user does. */
	public static void click(Activity a, int listId, int position) {
		ListView l = (ListView) a.findViewById(listId);
		l.performItemClick(null, position, l.getItemIdAtPosition(position));
		App.waitFor(() -> true, 0);
	}

	public static void longClick(Activity a, int listId, int position) {
		ListView l = (ListView) a.findViewById(listId);
		l.getOnItemLongClickListener().onItemLongClick(l, null, position, l.getItemIdAtPosition(position));
		App.waitFor(() -> true, 0);
	}

	/** Picks a row of the latest list dialog (ListDialog) as a user does. */
	public static void dialogItem(int position) {
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(com.garrivik.medicalcircle.ys.R.id.listView);
		l.performItemClick(null, position, position);
		App.waitFor(() -> true, 0);
	}

	/** Waits until no progress dialog is showing any more. */
	public static void settle() {
		App.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog && d.isShowing());
		}, 15000);
	}
}
