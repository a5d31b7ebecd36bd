/*
 * Puts a PullToRefreshListview and a SideBar side by side over 50 sorted contacts, then checks
 * that pressing the bar on 'F' shows "F" in the index text and scrolls the list to the first F
 * contact, and that lifting the finger hides the text.
 */
package com.garrivik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.adapter.ContactAdapter;
import com.garrivik.bean.Contact;

/** Touching a letter on the SideBar jumps the contact list to the first contact of that letter. */
@RunWith(RobolectricTestRunner.class)
public class SideBarTest {

	@Test
	public void touchingALetterJumpsToItsFirstRow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Contact> contacts = new ArrayList<Contact>();
		// Letters A to J with five contacts each, already in sort order, so the first contact of
		// the n-th letter is at index 5(n-1): F, the sixth, is at 25.
		for (char c = 'A'; c <= 'J'; c++) {
			for (int i = 0; i < 5; i++) {
				Contact contact = new Contact();
				contact.setName(c + "name" + i);
				contact.setSortKey(c + "name" + i);
				contacts.add(contact);
			}
		}
		PullToRefreshListview listView = new PullToRefreshListview(activity);
		listView.setAdapter(new ContactAdapter(activity, contacts, listView.getHeaderViewsCount()));
		SideBar sideBar = new SideBar(activity);
		TextView indexText = new TextView(activity);
		sideBar.setTextView(indexText);
		sideBar.setListView(listView);
		LinearLayout root = new LinearLayout(activity);
		// Width 0 with weight 1 gives the list whatever width the wrap-content (-2) SideBar
		// leaves; -1 is match parent for the height.
		root.addView(listView, new LinearLayout.LayoutParams(0, -1, 1f));
		root.addView(sideBar, new LinearLayout.LayoutParams(-2, -1));
		activity.setContentView(root);
		layout(root);

		// 'F' is row 6 of the 27 letters "#A..Z"; its first contact is the 26th, after the header
		float y = sideBar.getHeight() * 6.5f / 27;
		// 6.5 of 27 puts the touch in the middle of F's band of the bar's height rather than on
		// its border with E or G.
		sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				sideBar.getWidth() / 2f, y, 0));
		assertEquals("F", indexText.getText().toString());
		assertEquals(View.VISIBLE, indexText.getVisibility());
		// Lays out again so the scroll the touch asked for is applied before the first visible
		// position is read.
		layout(root);
		assertEquals(1 + 25, listView.getFirstVisiblePosition());
		assertSame(contacts.get(25), listView.getItemAtPosition(listView.getFirstVisiblePosition()));

		sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				sideBar.getWidth() / 2f, y, 0));
		assertEquals(View.INVISIBLE, indexText.getVisibility());
	}

	private static void layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}
}
