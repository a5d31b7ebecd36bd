/*
 * Drives a chat's prescription screen through Robolectric against a test server, then checks the
 * server's stored rows and the screens that read them back. setUp signs in a doctor and creates a
 * patient for each test. open builds the screen for that chat and waits until both of its lists
 * have loaded. save composes drugs through the drug dialog, names the prescription and returns the
 * id that the finishing screen reports. The second test edits a saved prescription, shows that
 * saving it under the same name is refused, then deletes it from the grid.
 */
package com.garrivik.consult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.RecommendationsActivity;
import com.garrivik.medicalcircle.ys.activity.UseDrugsDetails;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** Composing a prescription in a chat, saving it under a name, reading it back, reusing and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class PrescriptionsTest {

	/**
	 * Server ids of the signed-in doctor and the patient, set again for each test by setUp; saved
	 * filters stored rows by me.
	 */
	private String me, patient;

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("处方医生", 0);
		patient = Stand.newUser("用药患者", 1);
	}

	/** The screen as ChatActivity opens it for the chat with the patient. */
	private RecommendationsActivity open() {
		// The patient's session extra, built by App.session, tells the screen whose chat it
		// serves.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), RecommendationsActivity.class).putExtra("session", App.session(patient, "用药患者", 0));
		// setup runs the screen up to resumed, so its two loads start here. A list counts as
		// loaded once either of its two progress views is GONE, and waitFor gives up after 10000
		// ms.
		RecommendationsActivity a = Robolectric.buildActivity(RecommendationsActivity.class, it).setup().get();
		// both loads (saved prescriptions, common drugs) done
		App.waitFor(() -> (gone(a, R.id.listview_foot_progress) || gone(a, R.id.loadView))
				&& (gone(a, R.id.listview_foot_progress2) || gone(a, R.id.loadView2)), 10000);
		return a;
	}

	/**
	 * Only GONE counts, so a view that is merely INVISIBLE still reads as loading. The id must
	 * exist in the layout, or findViewById returns null and this throws.
	 */
	private static boolean gone(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.GONE;
	}

	/**
	 * Works on the newest dialog, so it must follow the click that opened the drug dialog. The
	 * name goes into editText01 and the dosage into editText02.
	 */
	private static void drug(String name, String dosage) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText01)).setText(name);
		((EditText) d.findViewById(R.id.editText02)).setText(dosage);
		d.findViewById(R.id.positive_button).performClick();
	}

	/**
	 * Returns the doctor's stored row with this name, or null once none is left; the delete test
	 * polls on that null.
	 */
	private JSONObject saved(String name) {
		return Stand.store().first("prescriptions", r -> me.equals(r.optString("user_id")) && name.equals(r.optString("name")));
	}

	/**
	 * drugs alternates name and dosage, so it needs an even length of at least two. initShow adds
	 * the first pair and loadMore each further one. With four strings the loop runs once, with i =
	 * 2, for the second drug.
	 */
	private String save(String name, String... drugs) {
		RecommendationsActivity a = open();
		a.findViewById(R.id.initShow).performClick();
		drug(drugs[0], drugs[1]);
		for (int i = 2; i < drugs.length; i += 2) {
			a.findViewById(R.id.loadMore).performClick();
			drug(drugs[i], drugs[i + 1]);
		}
		// After send, the latest dialog takes the name. The first ok leads to a dialog with
		// textView01, and only the second ok saves.
		a.findViewById(R.id.send).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText01)).setText(name);
		App.ok(); // next: the name is checked
		App.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textView01) != null, 10000);
		App.ok(); // save and send
		// A save finishes the screen with RESULT_OK and the new id as int extra pre_id. The id is
		// turned into a String to compare with the stored row's id.
		App.waitFor(a::isFinishing, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return String.valueOf(shadowOf(a).getResultIntent().getIntExtra("pre_id", 0));
	}

	@Test
	public void composeSaveUnderANameAndReadItBack() throws Exception {
		String id = save("感冒方", "阿莫西林胶囊", "0.5g 每日三次", "布洛芬缓释胶囊", "0.3g 必要时");
		JSONObject row = saved("感冒方");
		assertEquals(id, row.optString("id"));
		JSONArray drugs = row.getJSONArray("precom_nameList");
		assertEquals(2, drugs.length());
		// precom_nameList keeps the order the drugs were added, so index 1 holds the second drug.
		assertEquals("布洛芬缓释胶囊", drugs.getJSONObject(1).optString("precom_name"));

		// the prescription message opens it
		Intent it = new Intent(RuntimeEnvironment.getApplication(), UseDrugsDetails.class).putExtra("id", id);
		// Opened by id, the way a prescription message opens it. The name and the list are polled
		// separately, since they may fill at different times.
		UseDrugsDetails d = Robolectric.buildActivity(UseDrugsDetails.class, it).setup().get();
		App.waitFor(() -> "感冒方".equals(App.text(d, R.id.details_name)), 10000);
		App.waitFor(() -> App.count(d, R.id.listView) == 2, 5000);

		// next time it is among the saved prescriptions, its drugs among the common ones
		RecommendationsActivity again = open();
		// Once saved, gridView1 holds the one saved prescription and gridView2 holds its two drugs
		// as common drugs.
		App.waitFor(() -> ((GridView) again.findViewById(R.id.gridView1)).getCount() == 1, 5000);
		App.waitFor(() -> ((GridView) again.findViewById(R.id.gridView2)).getCount() == 2, 5000);
	}

	@Test
	public void aSavedNameIsNotTakenTwiceAndASavedPrescriptionCanBeDeleted() throws Exception {
		save("降压方", "氨氯地平片", "5mg 每日一次");
		RecommendationsActivity a = open();
		GridView grid = (GridView) a.findViewById(R.id.gridView1);
		App.waitFor(() -> grid.getCount() == 1, 5000);
		// Clicking the saved prescription loads its single drug, and a second drug is then added,
		// so the edit differs from the stored version.
		grid.performItemClick(null, 0, 0);
		a.findViewById(R.id.loadMore).performClick();
		drug("氢氯噻嗪片", "12.5mg 每日一次");
		a.findViewById(R.id.send).performClick();
		App.ok(); // save as a new prescription: asks for its name
		// The name dialog comes prefilled with the saved name. Confirming it unchanged must be
		// refused with a toast, keep the screen open and leave the stored row at one drug.
		assertEquals("降压方", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText01)).getText().toString());
		App.ok();
		App.waitFor(() -> "处方名称已存在".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(false, a.isFinishing());
		assertEquals(1, saved("降压方").getJSONArray("precom_nameList").length());

		// getView builds a cell outside the grid's own layout, and the long-click listener is
		// called by hand on that same cell, so its del_button is the one that gets clicked.
		View cell = grid.getAdapter().getView(0, null, grid);
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 0, 0);
		cell.findViewById(R.id.del_button).performClick();
		App.ok();
		// The stored row and the grid row are both polled, since both change only after the delete
		// completes.
		App.waitFor(() -> saved("降压方") == null, 10000);
		App.waitFor(() -> grid.getCount() == 0, 5000);
		assertNull(saved("降压方"));
	}
}
