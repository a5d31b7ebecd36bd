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

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ContactActivity;
import com.garrivik.medicalcircle.ys.activity.UnitContactActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** The friend list (pinyin order, index, search) and the colleagues of my workplace. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Before
	public void setUp() {
		Server.start();
	}

	private static String name(ListAdapter a, int i) {
		return ((Contact) a.getItem(i)).getName();
	}

	@Test
	public void friendsInPinyinOrderSearchAndColleagues() {
		String work = "通讯录医院" + Stand.mobile();
		String me = Stand.newUser("王医生", 0, work);
		String zhang = Stand.newUser("张三", 1);
		String li = Stand.newUser("李四", 0, work);
		Stand.newUser("赵同事", 0, work); // a colleague who is no friend
		Stand.link(me, zhang);
		Stand.link(me, li);
		Stand.signIn(me);

		ContactActivity act = Robolectric.buildActivity(ContactActivity.class).setup().get();
		App.waitFor(() -> App.count(act, R.id.listView) == 2, 10000);
		ListAdapter rows = App.adapter(act, R.id.listView);
		assertEquals("李四", name(rows, 0)); // L before Z
		assertEquals("张三", name(rows, 1));

		// initials and a part of a name both find the friend
		EditText search = (EditText) act.findViewById(R.id.search_edit);
		search.setText("zs");
		assertEquals(1, App.count(act, R.id.listView));
		assertEquals("张三", name(App.adapter(act, R.id.listView), 0));
		search.setText("李");
		assertEquals("李四", name(App.adapter(act, R.id.listView), 0));
		// the search result row opens that friend
		App.click(act, R.id.listView, 3); // refresh header, group header, workplace header
		Intent detail = shadowOf(act).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(li, ((Contact) detail.getSerializableExtra("contact")).getId());
		search.setText("");

		// the workplace header opens the colleagues, friends or not
		App.click(act, R.id.listView, 2);
		UnitContactActivity unit = App.follow(act, 3000);
		App.waitFor(() -> App.count(unit, R.id.listView) == 2, 10000);
		assertEquals(work + "(2)", App.text(unit, R.id.title));
		assertEquals("李四", name(App.adapter(unit, R.id.listView), 0));
		assertEquals("赵同事", name(App.adapter(unit, R.id.listView), 1));
	}
}
