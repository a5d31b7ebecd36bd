package com.garrivik.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AddMenuActivity;
import com.garrivik.medicalcircle.ys.activity.ImageMulSelectActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Stand;

/** The two timelines of the health area, medical records and the cases feed: a user's posts, each with its detail screen. */
class Timeline {

	/** Rows of the main screen's ＋ menu (R.array.add_menu) that open the signed-in user's own records. */
	static final int CASES = 14, SELF_CHECK = 15, RECORDS = 16, FAMILY = 17, HABITS = 18;

	/** The signed-in user's own screen, as he opens it: its row of the main screen's ＋ menu. */
	static <T extends Activity> T own(int menuRow, Class<T> screen) {
		Activity menu = Robolectric.buildActivity(AddMenuActivity.class).setup().get();
		App.click(menu, R.id.listView, menuRow);
		return opened(menu, screen);
	}

	/** Another user's screen, as it is opened: its row of his card. */
	static <T extends Activity> T onCard(String userId, int cardRow, Class<T> screen) {
		UserDetailActivity card = App.card(userId, false);
		card.findViewById(cardRow).performClick();
		return opened(card, screen);
	}

	private static <T extends Activity> T opened(Activity from, Class<T> screen) {
		Intent it = App.nextStarted(from, 3000);
		assertEquals(screen.getName(), it.getComponent().getClassName());
		return App.launch(it);
	}

	/** The list screen, once loaded. */
	static Activity open(Activity a) {
		App.waitFor(() -> App.count(a, R.id.listView) > 0 || a.findViewById(R.id.empty).getVisibility() == View.VISIBLE, 10000);
		return a;
	}

	/** A post of the owner by the writer in the table ("cases", "performances"); returns its id. */
	static String seed(String table, String owner, String writer, String content) throws Exception {
		return Stand.store().insert(table, new JSONObject().put("user_id", owner).put("writer_id", writer).put("content", content)
				.put("d_time", "2026-01-02 10:00:00").put("files", new JSONArray())).getString("id");
	}

	static File file(String name, String text) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * Adds a post of the text with the image through the list's add screen ("more" does the rest there), sends it and
	 * comes back to the list, which then shows it.
	 */
	static void add(Activity list, String text, File image, Consumer<Activity> more, String shown) {
		list.findViewById(R.id.add_button).performClick();
		ShadowActivity.IntentForResult it = App.started(list);
		Activity add = App.launch(it.intent);
		App.type(add, R.id.editText, text);
		add.findViewById(R.id.img_button).performClick();
		Intent picker = shadowOf(add).getNextStartedActivity();
		assertEquals(ImageMulSelectActivity.class.getName(), picker.getComponent().getClassName());
		ArrayList<String> images = new ArrayList<String>();
		images.add(image.getPath());
		shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("files", images));
		more.accept(add);
		add.findViewById(R.id.send_button).performClick();
		App.waitFor(add::isFinishing, 15000);
		App.back(list, it, add);
		App.waitFor(() -> App.count(list, R.id.listView) == 1, 10000);
		App.waitFor(() -> App.texts(list).contains(shown), 3000);
	}

	/** Opens the list's first post (row 0 is the pull-to-refresh header), once its detail shows the content. */
	static <T extends Activity> T openFirst(Activity list, String content, ShadowActivity.IntentForResult[] started) {
		App.clickRow(list, R.id.listView, 1);
		started[0] = App.started(list);
		T d = App.launch(started[0].intent);
		App.shows(d, content);
		return d;
	}

	static <T extends Activity> T openFirst(Activity list, String content) {
		return openFirst(list, content, new ShadowActivity.IntentForResult[1]);
	}

	/** Comments on the post from its detail, then deletes the comment through its menu (item 0). */
	static void commentAndDelete(Activity d, String text, String table, String field, String postId) {
		// the comments have loaded (none yet)
		App.waitFor(() -> App.texts(d).contains(d.getString(R.string.no_comment)), 10000);
		d.findViewById(R.id.comment_btn).performClick();
		App.type(d, R.id.chat_edit, text);
		d.findViewById(R.id.send_button).performClick();
		App.settle();
		assertEquals(1, App.count(d, R.id.listView));
		assertEquals(text, Stand.store().find(table, field, postId).optString("content"));

		// a tap on the comment's text opens its menu
		ListView l = (ListView) d.findViewById(R.id.listView);
		App.waitFor(() -> {
			App.frame();
			return l.getChildCount() > 0 && l.getChildAt(0).findViewById(R.id.pl_info) != null;
		}, 3000);
		l.getChildAt(0).findViewById(R.id.pl_info).performClick();
		App.pick(0);
		App.waitFor(() -> Stand.store().find(table, field, postId) == null, 10000);
		App.waitFor(() -> App.count(d, R.id.listView) == 0, 3000);
	}

	/** Deletes the list's one post from its detail (confirmed): gone from the server, and from the list back there. */
	static void deleteFirst(Activity list, String content, String table, String id) {
		ShadowActivity.IntentForResult[] it = new ShadowActivity.IntentForResult[1];
		Activity d = openFirst(list, content, it);
		d.findViewById(R.id.delete_btn).performClick();
		App.ok();
		App.waitFor(d::isFinishing, 10000);
		assertTrue(Stand.store().find(table, "id", id) == null);
		App.back(list, it[0], d);
		App.waitFor(() -> App.count(list, R.id.listView) == 0, 10000);
	}
}
