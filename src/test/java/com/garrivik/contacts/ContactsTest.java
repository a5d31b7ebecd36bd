package com.garrivik.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ContactActivity;
import com.garrivik.medicalcircle.ys.activity.UnitContactActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

/** C1: the friend list (pinyin order, index, search) and the colleagues of my workplace. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Before
	public void setUp() {
		Server.start();
		TestData.TEST_DATA = false;
	}

	private static String name(ListAdapter a, int i) {
		return ((Contact) a.getItem(i)).getName();
	}

	@Test
	public void friendsInPinyinOrderSearchAndColleagues() {
		String work = "通讯录医院" + People.mobile();
		String me = People.user("王医生", 0, work);
		String zhang = People.user("张三", 1, "");
		String li = People.user("李四", 0, work);
		People.user("赵同事", 0, work); // a colleague who is no friend
		People.link(me, zhang);
		People.link(me, li);
		People.signIn(me);

		ContactActivity act = Robolectric.buildActivity(ContactActivity.class).setup().get();
		App.waitFor(() -> People.count(act, R.id.listView) == 2, 10000);
		ListAdapter rows = People.rows(act, R.id.listView);
		assertEquals("李四", name(rows, 0)); // L before Z
		assertEquals("张三", name(rows, 1));

		// initials and a part of a name both find the friend
		EditText search = (EditText) act.findViewById(R.id.search_edit);
		search.setText("zs");
		assertEquals(1, People.count(act, R.id.listView));
		assertEquals("张三", name(People.rows(act, R.id.listView), 0));
		search.setText("李");
		assertEquals("李四", name(People.rows(act, R.id.listView), 0));
		// the search result row opens that friend
		People.click(act, R.id.listView, 3); // refresh header, group header, workplace header
		Intent detail = shadowOf(act).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(li, ((Contact) detail.getSerializableExtra("contact")).getId());
		search.setText("");

		// the workplace header opens the colleagues, friends or not
		People.click(act, R.id.listView, 2);
		UnitContactActivity unit = App.follow(act, 3000);
		App.waitFor(() -> People.count(unit, R.id.listView) == 2, 10000);
		assertEquals(work + "(2)", ((TextView) unit.findViewById(R.id.title)).getText().toString());
		assertEquals("李四", name(People.rows(unit, R.id.listView), 0));
		assertEquals("赵同事", name(People.rows(unit, R.id.listView), 1));
	}
}
