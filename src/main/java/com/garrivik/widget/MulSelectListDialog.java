/*
 * Builds a multi-select list dialog whose ticks live in the Builder's list of maps rather than in
 * the check boxes. Each tap on a row flips that row's "select" value and redraws the list.
 * getList() hands the same maps to the caller, so the positive button's listener can read what was
 * ticked. The buttons come from WithButtons with dismissOnPositive false.
 */
package com.garrivik.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;

/**
 * A list dialog with a check box on each row, built through Builder, which inflates
 * dialog_mul_select_list. Builder.getList() gives one map per row: "name" (String) and "select"
 * (Boolean, what the user ticked). The positive button does not close the dialog by itself.
 */
public class MulSelectListDialog extends Dialog {

	MulSelectListDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	public static class Builder extends DialogBuilder.WithButtons<Builder, MulSelectListDialog> {
		/**
		 * These map objects are shared live state: the adapter, the click handler and getList()
		 * all use them.
		 */
		private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		public Builder(Context context) {
			super(context, R.layout.dialog_mul_select_list, false);
		}

		public Builder addItem(String name) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", name);
			// Every row starts unticked. getView and the click handler cast this value to Boolean,
			// so the key must always hold a Boolean.
			map.put("select", false);
			list.add(map);
			return this;
		}

		public List<Map<String, Object>> getList() {
			// Returns the field itself rather than a copy, so the caller sees the ticks made so
			// far.
			return list;
		}

		@Override
		MulSelectListDialog newDialog() {
			return new MulSelectListDialog(context);
		}

		@Override
		void bind(MulSelectListDialog dialog, View layout) {
			ListView listView = (ListView) layout.findViewById(R.id.listView);
			// The adapter is final so the click listener below can call notifyDataSetChanged on
			// it.
			final BaseAdapter adapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return list.size();
				}

				@Override
				public Object getItem(int position) {
					return list.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// A recycled row is reused, so both its text and its check state are set again
					// from this row's map below.
					if (convertView == null) {
						convertView = LayoutInflater.from(context).inflate(
								R.layout.item_dialog_mul_select, parent, false);
					}
					Map<String, Object> map = list.get(position);
					((TextView) convertView.findViewById(R.id.name_textView))
							.setText((String) map.get("name"));
					((CheckBox) convertView.findViewById(R.id.checkBox))
							.setChecked((Boolean) map.get("select"));
					return convertView;
				}
			};
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Map<String, Object> map = list.get(position);
					// Flips the value: one tap turns false into true, and a second tap turns it
					// back. notifyDataSetChanged then redraws the rows so each CheckBox follows
					// its map.
					map.put("select", !(Boolean) map.get("select"));
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
}
