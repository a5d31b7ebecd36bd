package com.garrivik.consult;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;

import android.app.Activity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.contacts.People;
import com.garrivik.medicalcircle.ys.R;

/** Questions and cases of the consultation tests, put in the stand-in's store as patients leave them. */
class Consults {

	/** An open free question of the patient, asked now (newer than the seed ones, so it is on the first page). */
	static String question(String patient, String content) {
		try {
			return People.store().insert("free_consults", new JSONObject().put("user_id", patient).put("content", content)
					.put("iTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())).put("d_id", "").put("state", 0))
					.getString("id");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static JSONObject row(String table, String id) {
		return People.store().find(table, "id", id);
	}

	/** The count badge of a tab of a FragmentTabHost screen ("" when hidden). */
	static String badge(Activity a, String tag) {
		FragmentTabHost tabs = (FragmentTabHost) a.findViewById(android.R.id.tabhost);
		// Robolectric keeps the indicator views with its tab specs (not in the TabWidget)
		View indicator = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorAsView();
		TextView tv = (TextView) indicator.findViewById(R.id.textView2);
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	/** The row of the list whose item's toString or content matches, -1 if none (positions without headers). */
	static int indexOf(ListAdapter rows, java.util.function.Predicate<Object> p) {
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			if (p.test(rows.getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	/** The view of a row as the list draws it. */
	static View rowView(Activity a, int listId, int index) {
		ListView lv = (ListView) a.findViewById(listId);
		return People.rows(a, listId).getView(index, null, lv);
	}
}
