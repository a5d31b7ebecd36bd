/*
 * Robolectric tests of the my-info screen and the screens it opens. They cover the edit form with
 * its choice pickers, the server-fed department and profession lists, and the bank-account screen.
 * The pickers start one another for a result, and the helpers here deliver each result back by
 * hand, level by level, with its request code. After a save, my info reloads from the server, and
 * the tests compare what it then shows, the preferences and the server record. u holds the
 * signed-in account's server record for those checks.
 */
package com.garrivik.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.BankInfoActivity;
import com.garrivik.medicalcircle.ys.activity.ModifyUserInfoActivity;
import com.garrivik.medicalcircle.ys.activity.SelectAreaActivity;
import com.garrivik.medicalcircle.ys.activity.UserInfoActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** My info, the pickers, bank account. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * The server's record for the signed-in user, read after saves to prove what was stored.
	 */
	private JSONObject u;

	@Before
	public void setUp() throws Exception {
		Server.start();
		u = Stand.user(Stand.signedIn("张医生", 0));
	}

	/** Clicks the row of a list whose item is the text (waits for the list to be loaded). */
	static void clickItem(ListView list, String item) {
		// A one-element array lets the lambda record the position it found, because a lambda
		// cannot assign a local variable.
		int[] pos = { -1 };
		App.waitFor(() -> {
			ListAdapter a = list.getAdapter();
			// The adapter is read again on every poll, so a list whose items arrive late is still
			// searched; items are compared with equals, so they must be the strings themselves.
			for (int i = 0; i < a.getCount(); i++) {
				if (item.equals(a.getItem(i))) {
					pos[0] = i;
					return true;
				}
			}
			return false;
		}, 5000);
		// A null view and id 0 are passed, since the position alone identifies the item.
		list.performItemClick(null, pos[0], 0);
	}

	/** Opens the picker behind a row, picks each level's item in turn and hands the answer back to the caller. */
	static void pick(Activity caller, int row, String... items) {
		// first records the picker the row started for a result; level is the screen whose list
		// takes the next item.
		caller.findViewById(row).performClick();
		ShadowActivity.IntentForResult first = App.started(caller);
		Activity picker = App.launch(first.intent);
		Activity level = picker;
		ShadowActivity.IntentForResult opened = null;
		for (int i = 0; i < items.length; i++) {
			clickItem((ListView) level.findViewById(R.id.listView), items[i]);
			// Every item but the last opens a further level. For example, with two items, item 0
			// opens the second level; with three, item 1 would open a third level and the check
			// below throws.
			if (i + 1 < items.length) {
				opened = shadowOf(level).getNextStartedActivityForResult();
				Activity next = App.launch(opened.intent);
				if (i > 0) {
					throw new AssertionError("two nested levels");
				}
				level = next;
			}
		}
		// With a nested level, that level's result goes to the picker first, and the picker then
		// finishes; with one level, the picker finishes on the click itself.
		if (level != picker) {
			assertTrue(level.isFinishing());
			deliver(picker, opened.requestCode, level);
		}
		assertTrue(picker.isFinishing());
		deliver(caller, first.requestCode, picker);
	}

	/**
	 * Hands the finished screen's result to the one that started it, with its request code, as the system does
	 * (ShadowActivity.receiveResult looks the code up by intent, and the nested pickers' intents are alike).
	 */
	static void deliver(Activity caller, int requestCode, Activity finished) {
		// onActivityResult is protected, so it is called through reflection with the finished
		// screen's recorded result code and intent.
		ReflectionHelpers.callInstanceMethod(Activity.class, caller, "onActivityResult", ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, shadowOf(finished).getResultCode()), ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()));
	}

	static ModifyUserInfoActivity openModify(UserInfoActivity info) {
		info.findViewById(R.id.modify_button).performClick();
		// peek leaves the started intent in the queue, so saveInto can take it later with
		// getNextStartedActivityForResult.
		ModifyUserInfoActivity m = App.launch(shadowOf(info).peekNextStartedActivityForResult().intent);
		// Edits wait until the form has loaded the signed-in name from the server, or the load
		// would overwrite them.
		App.waitFor(() -> "张医生".equals(App.text(m, R.id.name_edit)), 10000);
		return m;
	}

	static UserInfoActivity openMyInfo() {
		UserInfoActivity info = AccountSettingsTest.openRow(AccountSettingsTest.moreTab(), R.id.layout01);
		// The content layout becoming visible marks the end of the info load.
		App.visible(info, R.id.content_layout);
		return info;
	}

	/** Saves and hands the result back to my info, which reloads from the server. */
	static void saveInto(UserInfoActivity info, ModifyUserInfoActivity m) {
		m.findViewById(R.id.save_button).performClick();
		App.waitFor(m::isFinishing, 10000);
		assertEquals(m.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		Intent started = shadowOf(info).getNextStartedActivityForResult().intent;
		// Hiding the content first means the next wait passes only once the reload shows it again,
		// not on the old view.
		info.findViewById(R.id.content_layout).setVisibility(View.GONE);
		shadowOf(info).receiveResult(started, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		App.visible(info, R.id.content_layout);
		// My info passes RESULT_OK on to whatever started it.
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
	}

	@Test
	public void myInfoIsEditedAndShownFromTheServer() throws Exception {
		UserInfoActivity info = openMyInfo();
		assertEquals("张医生", App.text(info, R.id.name_text));
		ModifyUserInfoActivity m = openModify(info);

		App.type(m, R.id.name_edit, "赵医生");
		App.type(m, R.id.age_edit, "45");
		App.type(m, R.id.height_edit, "172");
		App.type(m, R.id.idcard_edit, "110101198001011234");
		App.type(m, R.id.workplace_edit, "协和医院");
		App.type(m, R.id.information_edit, "擅长高血压");
		m.findViewById(R.id.sex_layout).performClick();
		// Entry 0 of the sex choice is the male label checked next.
		App.pick(0);
		assertEquals("男", App.text(m, R.id.sex_text));
		// A province then a city: two picker levels, joined into one address label.
		pick(m, R.id.address_layout, "河北", "石家庄市");
		assertEquals("河北石家庄市", App.text(m, R.id.address_text));
		saveInto(info, m);

		assertEquals("赵医生", App.text(info, R.id.name_text));
		assertEquals("男", App.text(info, R.id.sex_text));
		assertEquals("45", App.text(info, R.id.age_text));
		assertEquals("172", App.text(info, R.id.height_text));
		assertEquals("110101198001011234", App.text(info, R.id.idcard_text));
		assertEquals("河北石家庄市", App.text(info, R.id.address_text));
		assertEquals("协和医院", App.text(info, R.id.workplace_text));
		assertEquals("擅长高血压", App.text(info, R.id.information_text));
		assertEquals("赵医生", Stand.prefs().getString("nickname", ""));
		assertEquals("172", Stand.prefs().getString("height", ""));
	}

	@Test
	public void myInfoRefusesAnEmptyNameAndABadHeight() throws Exception {
		ModifyUserInfoActivity m = openModify(openMyInfo());
		App.type(m, R.id.name_edit, "");
		m.findViewById(R.id.save_button).performClick();
		// An empty name is caught on the screen, with the error set at once.
		assertEquals(m.getString(R.string.full_name_null), ((EditText) m.findViewById(R.id.name_edit)).getError().toString());
		App.type(m, R.id.name_edit, "赵医生");
		App.type(m, R.id.height_edit, "300");
		m.findViewById(R.id.save_button).performClick();
		// A height of 300 is rejected on the screen.
		assertEquals(m.getString(R.string.acc_height_error), ((EditText) m.findViewById(R.id.height_edit)).getError().toString());
		// Neither refused save reached the server, which still holds the original name.
		assertEquals("张医生", u.getString("name"));
	}

	@Test
	public void pickersFillTitleDepartmentProfessionAndQualification() throws Exception {
		UserInfoActivity info = openMyInfo();
		ModifyUserInfoActivity m = openModify(info);

		// a municipality has no cities: picked at once
		pick(m, R.id.address_layout, "北京");
		assertEquals("北京", App.text(m, R.id.address_text));
		// The title picker has a single level.
		pick(m, R.id.position_layout, "主任医师");
		assertEquals("主任医师", App.text(m, R.id.position_text));
		// Department then profession in one pick fills both labels.
		pick(m, R.id.dept_layout, "内科", "心血管内科");
		assertEquals("内科", App.text(m, R.id.dept_text));
		assertEquals("心血管内科", App.text(m, R.id.profession_text));
		// Entry 1 of the qualification resource array is read at runtime, so the test follows the
		// app's strings.
		pick(m, R.id.otherpower_layout, RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.other_qualifications)[1]);
		// The label's text is read back rather than assumed, then compared with my info after the
		// save.
		String other = App.text(m, R.id.otherpower_text);
		saveInto(info, m);

		assertEquals("北京", App.text(info, R.id.address_text));
		assertEquals("主任医师", App.text(info, R.id.position_text));
		assertEquals("内科", App.text(info, R.id.dept_text));
		assertEquals("心血管内科", App.text(info, R.id.profession_text));
		assertEquals(other, App.text(info, R.id.otherpower_text));

		// the profession list of the server (getProfession), and "nothing" clears the department
		m = openModify(info);
		// The profession row has its own picker, fed by the server's list.
		pick(m, R.id.profession_layout, "呼吸内科");
		assertEquals("呼吸内科", App.text(m, R.id.profession_text));
		// Picking the "nothing" entry empties the department label.
		pick(m, R.id.dept_layout, m.getString(R.string.nothing));
		assertEquals("", App.text(m, R.id.dept_text));
	}

	@Test
	public void departmentPickerListsTheServersDepartments() {
		// Built directly with REQUEST_DEPARTMENT and empty data, so the picker opens at the
		// top-level department list.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SelectAreaActivity.class)
				.putExtra("type", SelectAreaActivity.REQUEST_DEPARTMENT).putExtra("data", "");
		SelectAreaActivity picker = Robolectric.buildActivity(SelectAreaActivity.class, i).setup().get();
		assertEquals(picker.getString(R.string.select_department), App.text(picker, R.id.title));
		clickItem((ListView) picker.findViewById(R.id.listView), "妇产科");
		// The picked name comes back in the result intent under data.
		assertEquals("妇产科", shadowOf(picker).getResultIntent().getStringExtra("data"));
	}

	@Test
	public void bankAccountIsEditedFromMyInfo() throws Exception {
		UserInfoActivity info = openMyInfo();
		info.findViewById(R.id.bank_layout).performClick();
		BankInfoActivity bank = App.launch(shadowOf(info).getNextStartedActivityForResult().intent);
		// The scroll view becoming visible marks the end of the bank-info load.
		App.visible(bank, R.id.scrollView);

		// Entry 1 of the bank list, read at runtime, is the entry App.pick(1) chooses below.
		String bankName = bank.getResources().getStringArray(R.array.bank_list)[1];
		bank.findViewById(R.id.layout01).performClick();
		App.pick(1);
		App.waitFor(() -> bankName.equals(App.text(bank, R.id.textView01)), 10000);

		bank.findViewById(R.id.layout03).performClick();
		App.input("张三");
		App.waitFor(() -> "张三".equals(App.text(bank, R.id.textView03)), 10000);

		// a card number must have 16 to 20 digits
		bank.findViewById(R.id.layout04).performClick();
		// Four digits break the length rule; the toast appears while the input dialog is still
		// open, so the dialog is dismissed before the retry.
		App.input("1234");
		assertEquals(bank.getString(R.string.bank_card_error), ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().dismiss();
		bank.findViewById(R.id.layout04).performClick();
		// 19 digits pass; the label keeps the first and last four digits and masks the 11 between,
		// giving 6222, 11 stars, 3445.
		App.input("6222020200112233445");
		App.waitFor(() -> "6222***********3445".equals(App.text(bank, R.id.textView04)), 10000);
		// Each field is saved as soon as it is entered, with no separate save step.
		assertEquals(bank.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

		// The server holds the full card number, while the screen shows only the masked form.
		assertEquals(bankName, u.getString("bankName"));
		assertEquals("张三", u.getString("personName"));
		assertEquals("6222020200112233445", u.getString("bankCard"));
	}
}
