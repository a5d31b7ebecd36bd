package com.garrivik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * A horizontal LinearLayout that shows every row of an adapter side by side. setAdapter builds the
 * rows anew each time; the adapter's views handle their own clicks.
 */
public class LinearLayoutForListView extends LinearLayout {

	public LinearLayoutForListView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setAdapter(Adapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, this);
			addView(view);
		}
	}
}
