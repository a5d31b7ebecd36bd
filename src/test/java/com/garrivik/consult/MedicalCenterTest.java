/*
 * Tests MedicalCenterActivity's list of cases that no doctor has taken and that are either open to
 * all or addressed to this doctor. mec inserts cases into the shared store, and tearDown deletes
 * them. One test takes a case from its conversation screen and the other from the row's button.
 * Both wait for the list to load again without the taken case.
 */
package com.garrivik.consult;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;

import com.garrivik.bean.Consultation;
import com.garrivik.bean.MsgItem;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.MedicalCenterActivity;
import com.garrivik.medicalcircle.ys.activity.MedicalCenterNewChatActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** The medical-center cases open to this doctor; take one from its conversation or from the list. */
@RunWith(RobolectricTestRunner.class)
public class MedicalCenterTest {

	private String me, patient;
	/**
	 * Ids inserted by mec in the current test, deleted again in tearDown.
	 */
	private final List<String> cases = new ArrayList<String>();

	@Before
	public void setUp() {
		Server.start();
		me = Stand.signedIn("会诊医生", 0);
		patient = Stand.newUser("会诊患者", 1);
	}

	@After
	public void tearDown() {
		Stand.store().delete("mecs", r -> cases.contains(r.optString("id")));
	}

	private String mec(String content, String forDoctor) throws Exception {
		// An empty forDoctor leaves to_d_id empty, which openCasesFor counts as open to every
		// doctor; d_id empty and state 0 leave the case untaken.
		String id = Stand.store().insert("mecs", new JSONObject().put("user_id", patient).put("content", content).put("to_d_id", forDoctor)
				.put("d_id", "").put("state", 0).put("createTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())))
				.getString("id");
		cases.add(id);
		return id;
	}

	private static int rowOf(Activity a, String id) {
		return App.indexOf(App.adapter(a, R.id.listView), o -> id.equals(((Consultation) o).getFc_id()));
	}

	private static int openCasesFor(String doctor) {
		// Counts untaken rows addressed to nobody or to this doctor, capped at 10; for example 12
		// such rows in the store expect "10".
		return Math.min(10, Stand.store().where("mecs", r -> r.optString("d_id").isEmpty()
				&& (r.optString("to_d_id").isEmpty() || r.optString("to_d_id").equals(doctor))).size());
	}

	@Test
	public void openCasesListedThenOneTakenInItsConversation() throws Exception {
		String mine = mec("腰椎间盘突出保守治疗半年无效，是否需要手术？", me);
		String other = mec("甲状腺结节4a类，请会诊", Stand.newUser("别的医生", 0));
		MedicalCenterActivity a = Robolectric.buildActivity(MedicalCenterActivity.class).setup().get();
		App.waitFor(() -> App.count(a, R.id.listView) > 0, 10000);
		// A case addressed to another doctor is not listed for me.
		assertEquals(-1, rowOf(a, other));
		// The header count must match what the store holds for me, capped as openCasesFor does.
		assertEquals(String.valueOf(openCasesFor(me)), App.text(a, R.id.textView2));

		// The click position is the adapter row plus one, as on the consultation lists.
		App.click(a, R.id.listView, rowOf(a, mine) + 1);
		ShadowActivity.IntentForResult it = App.started(a);
		MedicalCenterNewChatActivity chat = App.launch(it.intent);
		App.visible(chat, R.id.show_bt);
		assertEquals("腰椎间盘突出保守治疗半年无效，是否需要手术？", ((MsgItem) App.adapter(chat, R.id.msg_listView).getItem(0)).getMsg());
		chat.findViewById(R.id.bt_sub).performClick();
		App.waitFor(chat::isFinishing, 10000);
		// Once the conversation screen finishes, the case carries my id as d_id.
		assertEquals(me, Stand.row("mecs", mine).optString("d_id"));

		// back on the list, which is loaded again without the taken case
		App.back(a, it, chat);
		App.waitFor(() -> App.count(a, R.id.listView) > 0 && rowOf(a, mine) == -1, 10000);
	}

	@Test
	public void takeACaseWithTheRowButton() throws Exception {
		String id = mec("房颤患者抗凝方案请会诊", "");
		MedicalCenterActivity a = Robolectric.buildActivity(MedicalCenterActivity.class).setup().get();
		App.waitFor(() -> rowOf(a, id) >= 0, 10000);
		App.rowView(a, R.id.listView, rowOf(a, id)).findViewById(R.id.bt_sub).performClick();
		App.waitFor(() -> me.equals(Stand.row("mecs", id).optString("d_id")), 10000);
		// settle lets the screen finish reacting to the take before the reload is awaited.
		App.settle();
		App.waitFor(() -> App.count(a, R.id.listView) > 0 && rowOf(a, id) == -1, 10000);
	}
}
