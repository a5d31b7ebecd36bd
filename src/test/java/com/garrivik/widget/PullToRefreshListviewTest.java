/*
 * Checks that PullToRefreshListview puts one header at position 0, so click positions map to
 * adapter rows minus 1, and that its refresh listener fires for a drag down and release and again
 * for clickRefresh.
 */
package com.garrivik.widget;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

/**
 * The list's own header is row 0, so callers subtract 1 from clicked positions; pulling the top
 * down past the header and letting go refreshes, and so does clickRefresh.
 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListviewTest {

	@Test
	public void headerIsRowZeroAndPullingRefreshes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final PullToRefreshListview listView = new PullToRefreshListview(activity);
		final List<String> rows = Arrays.asList("a", "b", "c");
		listView.setAdapter(new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, rows));
		activity.setContentView(listView);
		// Measures and lays out at a fixed 480 by 800 pixels so the list has a size and children
		// before any click or touch reaches it.
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 800);

		assertEquals(1, listView.getHeaderViewsCount());
		assertEquals(rows.size() + 1, listView.getCount());
		final int[] clicked = { -1 };
		listView.setOnItemClickListener((parent, view, position, id) -> clicked[0] = position);
		// Position 1 is the first row after the header, so 1 - 1 = 0 picks "a".
		listView.performItemClick(null, 1, 1);
		assertEquals("a", rows.get(clicked[0] - 1));

		final int[] refreshes = { 0 };
		listView.setOnRefreshListener(() -> refreshes[0]++);
		// 300 dp turned into pixels with the display density, so the drag covers the same distance
		// in dp at any density; the finger moves half then all of it before letting go there.
		float pull = 300 * activity.getResources().getDisplayMetrics().density;
		listView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		listView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 10 + pull / 2, 0));
		listView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 10 + pull, 0));
		listView.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 10 + pull, 0));
		assertEquals(1, refreshes[0]);

		// Ends the refresh the pull started; the test then expects clickRefresh to call the
		// listener a second time, bringing the count to 2.
		listView.onRefreshComplete("最近更新：now");
		listView.clickRefresh();
		assertEquals(2, refreshes[0]);
	}
}
