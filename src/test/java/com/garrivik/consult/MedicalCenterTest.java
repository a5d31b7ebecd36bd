package com.garrivik.consult;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garrivik.bean.Consultation;
import com.garrivik.bean.MsgItem;
import com.garrivik.contacts.People;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.MedicalCenterActivity;
import com.garrivik.medicalcircle.ys.activity.MedicalCenterNewChatActivity;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

/** D3: the medical-center cases open to this doctor; take one from its conversation or from the list. */
@RunWith(RobolectricTestRunner.class)
public class MedicalCenterTest {

	private String me, patient;
	private final List<String> cases = new ArrayList<String>();

	@Before
	public void setUp() {
		Server.start();
		TestData.TEST_DATA = false;
		me = People.user("会诊医生", 0, "");
		patient = People.user("会诊患者", 1, "");
		People.signIn(me);
	}

	@After
	public void tearDown() {
		People.store().delete("mecs", r -> cases.contains(r.optString("id")));
	}

	private String mec(String content, String forDoctor) throws Exception {
		String id = People.store().insert("mecs", new JSONObject().put("user_id", patient).put("content", content).put("to_d_id", forDoctor)
				.put("d_id", "").put("state", 0).put("createTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())))
				.getString("id");
		cases.add(id);
		return id;
	}

	private static int rowOf(Activity a, String id) {
		return Consults.indexOf(People.rows(a, R.id.listView), o -> id.equals(((Consultation) o).getFc_id()));
	}

	private static int openCasesFor(String doctor) {
		return Math.min(10, People.store().where("mecs", r -> r.optString("d_id").isEmpty()
				&& (r.optString("to_d_id").isEmpty() || r.optString("to_d_id").equals(doctor))).size());
	}

	@Test
	public void openCasesListedThenOneTakenInItsConversation() throws Exception {
		String mine = mec("腰椎间盘突出保守治疗半年无效，是否需要手术？", me);
		String other = mec("甲状腺结节4a类，请会诊", People.user("别的医生", 0, ""));
		MedicalCenterActivity a = Robolectric.buildActivity(MedicalCenterActivity.class).setup().get();
		App.waitFor(() -> People.count(a, R.id.listView) > 0, 10000);
		assertEquals(-1, rowOf(a, other));
		assertEquals(String.valueOf(openCasesFor(me)), ((TextView) a.findViewById(R.id.textView2)).getText().toString());

		People.click(a, R.id.listView, rowOf(a, mine) + 1);
		ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
		MedicalCenterNewChatActivity chat = App.launch(it.intent);
		App.waitFor(() -> chat.findViewById(R.id.show_bt).getVisibility() == View.VISIBLE, 10000);
		assertEquals("腰椎间盘突出保守治疗半年无效，是否需要手术？", ((MsgItem) People.rows(chat, R.id.msg_listView).getItem(0)).getMsg());
		chat.findViewById(R.id.bt_sub).performClick();
		App.waitFor(chat::isFinishing, 10000);
		assertEquals(me, Consults.row("mecs", mine).optString("d_id"));

		// back on the list, which is loaded again without the taken case
		shadowOf(a).receiveResult(it.intent, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
		App.waitFor(() -> People.count(a, R.id.listView) > 0 && rowOf(a, mine) == -1, 10000);
	}

	@Test
	public void takeACaseWithTheRowButton() throws Exception {
		String id = mec("房颤患者抗凝方案请会诊", "");
		MedicalCenterActivity a = Robolectric.buildActivity(MedicalCenterActivity.class).setup().get();
		App.waitFor(() -> rowOf(a, id) >= 0, 10000);
		Consults.rowView(a, R.id.listView, rowOf(a, id)).findViewById(R.id.bt_sub).performClick();
		App.waitFor(() -> me.equals(Consults.row("mecs", id).optString("d_id")), 10000);
		People.settle();
		App.waitFor(() -> People.count(a, R.id.listView) > 0 && rowOf(a, id) == -1, 10000);
	}
}
