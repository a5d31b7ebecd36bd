/*
 * Shows the names of the MenuItems passed in the "list" extra as a pop-up list and returns the
 * tapped one to the caller. Both closing paths go through the overridden finish, so each plays the
 * same exit animation.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.MenuItem;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A pop-up list of the entries in extra "list" (MenuItem). The chosen one is returned with
 * RESULT_OK as extras "item" (the MenuItem) and "position"; a tap outside closes it.
 */
public class ListMenuActivity extends BaseNotifActivity {

	private List<MenuItem> list;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_menu);
		CommonApp.getInstance().addActivity(this);
		// The extra must be an ArrayList of MenuItem. The unchecked cast is accepted because the
		// sender builds it that way.
		list = (ArrayList<MenuItem>) getIntent().getSerializableExtra("list");
		// With no extra the list is empty. The screen then shows no rows and can only be closed by
		// tapping outside.
		if (list == null) {
			list = new ArrayList<MenuItem>();
		}
		// Names are added in list order, so an adapter position is also an index into list.
		List<String> names = new ArrayList<String>();
		for (MenuItem item : list) {
			names.add(item.getName());
		}
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.item_menu, R.id.name, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent();
				it.putExtra("item", list.get(position));
				it.putExtra("position", position);
				// The result goes to whoever started this screen for a result; the caller matches
				// it by its own request code.
				setResult(RESULT_OK, it);
				finish();
			}
		});
		// Closing here sets no result, so the caller receives RESULT_CANCELED and no data.
		findViewById(R.id.menu_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// This must run after super.finish() for the transition to replace the default one. It is
		// set here so both the item tap and the outside tap use it.
		overridePendingTransition(R.anim.anim_loading_menu_activity_in,
				R.anim.anim_loading_menu_activity_out);
	}
}
