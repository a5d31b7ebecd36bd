package com.garrivik.testsupport;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ContactSelectActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;

/**
 * Drives the app's screens under Robolectric the way a user does: waits for request threads, follows started screens,
 * taps lists and answers dialogs.
 */
public class App {

	/** Idles the main looper until the condition holds (request threads run meanwhile); fails after the time. */
	public static void waitFor(BooleanSupplier cond, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the main looper run what is posted to it now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the activity to start another screen and returns that intent. */
	public static Intent nextStarted(Activity from, long millis) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
		return next[0];
	}

	/** Starts the screen an intent names, as the system would, and brings it to the front. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> c = Robolectric.buildActivity(cls, intent);
			return c.setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Follows the next screen the activity starts. */
	public static <T extends Activity> T follow(Activity from, long millis) {
		return launch(nextStarted(from, millis));
	}

	/** The next screen the activity started, with the request code (-1: started without a result). */
	public static ShadowActivity.IntentForResult started(Activity from) {
		final ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (r[0] = shadowOf(from).getNextStartedActivityForResult()) != null, 5000);
		return r[0];
	}

	/** Gives the finished screen's result back to the screen that started it, as the system does. */
	public static void back(Activity from, ShadowActivity.IntentForResult it, Activity finished) {
		if (it.requestCode >= 0) {
			shadowOf(from).receiveResult(it.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
		idle();
	}

	/**
	 * Shares from the screen through its button: the contact picker it starts hands back the one contact chosen.
	 * Returns the message the contact gets on the stand-in.
	 */
	public static JSONObject shareTo(Activity a, int button, String id, String name) {
		a.findViewById(button).performClick();
		ShadowActivity.IntentForResult pick = started(a);
		Assert.assertEquals(ContactSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
		Contact c = new Contact();
		c.setId(id);
		c.setName(name);
		c.setImg("");
		ArrayList<Contact> selects = new ArrayList<Contact>();
		selects.add(c);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selects", selects));
		return Stand.awaitRow("messages", m -> id.equals(m.optString("to_id")));
	}

	/** Picks the contact in the contact picker the screen started (ContactSelectActivity), confirms and hands it back. */
	public static void pickContact(Activity from, Intent picker, String id) {
		Assert.assertEquals(ContactSelectActivity.class.getName(), picker.getComponent().getClassName());
		Activity sel = launch(picker);
		ListView l = (ListView) sel.findViewById(R.id.listView);
		int[] row = { -1 };
		// loaded and shown (the list told of it)
		waitFor(() -> (row[0] = indexOf(l.getAdapter(), o -> o instanceof Contact && id.equals(((Contact) o).getId()))) >= 0
				&& l.getCount() == l.getAdapter().getCount(), 10000);
		shadowOf(l).performItemClick(row[0]);
		sel.findViewById(R.id.count_button).performClick();
		shadowOf(from).receiveResult(picker, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
	}

	/** The session of a chat with the user (type 0) or group (type 1) as the conversation list hands it on. */
	public static Session session(String sid, String name, int type) {
		Session s = new Session();
		s.setUid(Stand.prefs().getString("userid", ""));
		s.setSid(sid);
		s.setName(name);
		s.setType(type);
		return s;
	}

	/** The card of the user with this id (for the review of his data or not), as most callers open it, loaded. */
	public static UserDetailActivity card(String id, boolean review) {
		Contact c = new Contact();
		c.setId(id);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra("contact", c);
		if (review) {
			it.putExtra("isReview", true);
		}
		UserDetailActivity a = Robolectric.buildActivity(UserDetailActivity.class, it).setup().get();
		visible(a, R.id.scrollView);
		return a;
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The list's own adapter (without header and footer views). */
	public static ListAdapter adapter(Activity a, int listId) {
		ListAdapter ad = ((ListView) a.findViewById(listId)).getAdapter();
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	/** The rows of the list's own adapter (header and footer rows not counted). */
	public static int count(Activity a, int listId) {
		ListAdapter ad = adapter(a, listId);
		return ad == null ? 0 : ad.getCount();
	}

	/** The position of the first item that matches, -1 if none (positions without headers). */
	public static int indexOf(ListAdapter rows, Predicate<Object> p) {
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			if (p.test(rows.getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	/** The view of a row of the list's own adapter as the list draws it. */
	public static View rowView(Activity a, int listId, int index) {
		return adapter(a, listId).getView(index, null, (ListView) a.findViewById(listId));
	}

	/** Taps a list position (header views count) as a user does. */
	public static void click(Activity a, int listId, int position) {
		ListView l = (ListView) a.findViewById(listId);
		l.performItemClick(null, position, l.getItemIdAtPosition(position));
		idle();
	}

	public static void longClick(Activity a, int listId, int position) {
		ListView l = (ListView) a.findViewById(listId);
		l.getOnItemLongClickListener().onItemLongClick(l, null, position, l.getItemIdAtPosition(position));
		idle();
	}

	/** Clicks the laid-out view of the list's row at the position (header rows counted), as a finger on it. */
	public static void clickRow(Activity a, int listId, int position) {
		ListView l = (ListView) a.findViewById(listId);
		waitFor(() -> {
			frame();
			return l.getChildCount() > position - l.getFirstVisiblePosition();
		}, 3000);
		View row = l.getChildAt(position - l.getFirstVisiblePosition());
		if (!row.performClick()) {
			l.performItemClick(row, position, l.getItemIdAtPosition(position));
		}
		idle();
	}

	/** Picks a row of the latest list dialog (ListDialog). */
	public static void pick(int position) {
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		l.performItemClick(null, position, position);
		idle();
	}

	/** Types into the latest InputDialog and presses its positive button. */
	public static void input(String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText(text);
		ok();
	}

	/** Presses the positive button of the latest (showing) custom dialog. */
	public static void ok() {
		Dialog d = ShadowDialog.getLatestDialog();
		Assert.assertTrue(d.isShowing());
		d.findViewById(R.id.positive_button).performClick();
		idle();
	}

	/** Sets the latest date picker dialog to the day, or the time picker dialog to the hour, and presses its OK. */
	public static void pickTime(int year, int month, int day, int hour, int minute) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof DatePickerDialog) {
			((DatePickerDialog) d).updateDate(year, month, day);
		} else {
			((TimePickerDialog) d).updateTime(hour, minute);
		}
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Waits until no progress dialog is showing any more (the screen's request has been answered). */
	public static void settle() {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog && d.isShowing());
		}, 15000);
	}

	/** Waits until the view of the screen is visible (what it shows has been loaded). */
	public static void visible(Activity a, int id) {
		waitFor(() -> a.findViewById(id).getVisibility() == View.VISIBLE, 10000);
	}

	/** Waits (frames passing) until the screen shows the text. */
	public static void shows(Activity a, String text) {
		waitFor(() -> {
			frame();
			return texts(a).contains(text);
		}, 5000);
	}

	/** Lets the next frame come (layout passes after a list changed). */
	public static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The texts of the visible text views of a screen, in layout order. */
	public static String texts(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			CharSequence h = ((TextView) v).getHint();
			if (t != null && t.length() > 0) {
				sb.append(t).append('\n');
			} else if (h != null && h.length() > 0) {
				sb.append('(').append(h).append(")\n");
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}
}
