package com.garrivik.health;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.testsupport.App;

import stubserver.StubServer;

/** What the health and news tests do as a user: make and sign in users, answer dialogs, pass results back. */
public class Ui {

	public static stubserver.Store store() {
		return StubServer.get().store;
	}

	/** A new user (type 0 doctor, 1 patient) in the stand-in server's store; returns its id. */
	public static String newUser(String name, int type) {
		try {
			String username = "t" + System.nanoTime();
			JSONObject row = new JSONObject().put("name", name).put("username", username).put("mobile", "")
					.put("psw", "123456").put("type", type).put("imgurl", "");
			return store().insert("users", row).getString("id");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Signs the user in as LoginActivity does: the prefs "config". */
	public static void signIn(String userId, String name) {
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("account", userId).putString("password", "123456").putString("userid", userId)
				.putString("headimg", "").putString("nickname", name).putInt("review", 2).putString("mobile", "")
				.putString("username", userId).commit();
	}

	/** Waits until no progress dialog is showing any more (the screen's request has been answered). */
	public static void settle() {
		App.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog && d.isShowing());
		}, 15000);
	}

	/** Types into the latest InputDialog and presses its positive button. */
	public static void input(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText)).setText(text);
		d.findViewById(R.id.positive_button).performClick();
		App.waitFor(() -> true, 0);
	}

	/** The next screen the activity started, with the request code (-1: started without a result). */
	public static ShadowActivity.IntentForResult started(Activity from) {
		final ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		App.waitFor(() -> (r[0] = shadowOf(from).getNextStartedActivityForResult()) != null, 5000);
		return r[0];
	}

	/** Opens the screen the request started. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(ShadowActivity.IntentForResult it) {
		return (T) App.launch(it.intent);
	}

	/** Gives the finished screen's result back to the screen that started it, as the system does. */
	public static void back(Activity from, ShadowActivity.IntentForResult it, Activity finished) {
		if (it.requestCode >= 0) {
			shadowOf(from).receiveResult(it.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
		App.waitFor(() -> true, 0);
	}

	/** The rows of a list's own adapter (header and footer rows not counted). */
	public static int rows(Activity a, int listId) {
		ListView l = (ListView) a.findViewById(listId);
		android.widget.ListAdapter ad = l.getAdapter();
		if (ad instanceof android.widget.HeaderViewListAdapter) {
			ad = ((android.widget.HeaderViewListAdapter) ad).getWrappedAdapter();
		}
		return ad == null ? 0 : ad.getCount();
	}

	/** Clicks the view of the list's row at the position (header rows counted), as a finger on it. */
	public static void clickRow(Activity a, int listId, int position) {
		ListView l = (ListView) a.findViewById(listId);
		App.waitFor(() -> {
			frame();
			return l.getChildCount() > position - l.getFirstVisiblePosition();
		}, 3000);
		View row = l.getChildAt(position - l.getFirstVisiblePosition());
		if (!row.performClick()) {
			l.performItemClick(row, position, l.getItemIdAtPosition(position));
		}
		App.waitFor(() -> true, 0);
	}

	/** Waits (frames passing) until the screen shows the text. */
	public static void shows(Activity a, String text) {
		App.waitFor(() -> {
			frame();
			return App.texts(a).contains(text);
		}, 5000);
	}

	/** Lets the next frame come (layout passes after a list changed). */
	public static void frame() {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
	}

	/** Taps the text of the first comment of a detail screen's comment list (its menu opens). */
	public static void tapFirstComment(Activity a) {
		ListView l = (ListView) a.findViewById(R.id.listView);
		App.waitFor(() -> {
			frame();
			return l.getChildCount() > 0 && l.getChildAt(0).findViewById(R.id.pl_info) != null;
		}, 3000);
		l.getChildAt(0).findViewById(R.id.pl_info).performClick();
		App.waitFor(() -> true, 0);
	}

	/** Picks an item of the latest ListDialog. */
	public static void pick(int item) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView l = (ListView) d.findViewById(R.id.listView);
		l.performItemClick(null, item, item);
		App.waitFor(() -> true, 0);
	}

	/** Presses the positive button of the latest custom dialog. */
	public static void ok() {
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		App.waitFor(() -> true, 0);
	}
}
