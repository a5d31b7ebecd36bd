/*
 * Builds a dialog of tappable rows. The Builder gathers icon and name pairs; DialogBuilder's
 * create() inflates dialog_list, and bind puts an adapter over the gathered lists into its
 * listView. A tapped row's position goes to the listener together with the dialog. ListDialog's
 * own Builder passes -1, so its rows never carry a selection mark, while Items holds the row data
 * and mark position that its builders share.
 */
package com.garrivik.widget;

import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;

/**
 * A dialog listing options, built through Builder, which inflates dialog_list. A tapped row tells
 * the listener its index as "which"; the listener closes the dialog.
 */
public class ListDialog extends Dialog {

	/**
	 * The constructor is package-private, so only a builder in this package makes the dialog,
	 * always in the CustomDialog style.
	 */
	ListDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	public static class Builder extends Items<Builder, ListDialog> {
		public Builder(Context context) {
			// A selectPosition of -1 makes getView hide the radio mark on every row.
			super(context, -1);
		}

		@Override
		ListDialog newDialog() {
			return new ListDialog(context);
		}
	}

	/**
	 * The Builder of ListDialog and SingleSelectListDialog: rows of item_dialog_list, icon and name,
	 * and a radio mark on the row selectPosition when it is not -1.
	 */
	abstract static class Items<B extends Items<B, D>, D extends Dialog> extends DialogBuilder<B, D> {
		/**
		 * icons and names are parallel lists: index i of each describes row i. addItem always
		 * appends to both together, so their sizes stay equal.
		 */
		private List<Integer> icons = new ArrayList<Integer>();
		private List<String> names = new ArrayList<String>();
		/**
		 * getView reads this on every call, so rows drawn after it changes show the new mark.
		 */
		int selectPosition;
		private DialogInterface.OnClickListener onClickListener;

		Items(Context context, int selectPosition) {
			super(context, R.layout.dialog_list);
			this.selectPosition = selectPosition;
		}

		public B addItem(String name) {
			// An icon of 0 makes getView hide the row's icon view.
			return addItem(0, name);
		}

		/** icon 0 means no icon. */
		public B addItem(int icon, String name) {
			icons.add(icon);
			names.add(name);
			return self();
		}

		public B setOnClickListener(DialogInterface.OnClickListener listener) {
			this.onClickListener = listener;
			return self();
		}

		@Override
		void bind(final D dialog, View layout) {
			ListView listView = (ListView) layout.findViewById(R.id.listView);
			listView.setAdapter(new ItemAdapter());
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (onClickListener != null) {
						// which is the row position in the order the items were added; for
						// example, the third addItem gives 2. This does not dismiss the dialog,
						// and with no listener a tap does nothing.
						onClickListener.onClick(dialog, position);
					}
				}
			});
		}

		class ItemAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				return names.size();
			}

			@Override
			public Object getItem(int position) {
				return names.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so a convertView may still show another row's icon and mark.
				// That is why each branch below sets visibility explicitly, both ways.
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_dialog_list,
							parent, false);
				}
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon_imageView);
				// A stored 0 means no icon.
				int res = icons.get(position);
				if (res != 0) {
					icon.setImageResource(res);
					icon.setVisibility(View.VISIBLE);
				} else {
					icon.setVisibility(View.GONE);
				}
				((TextView) convertView.findViewById(R.id.name_textView)).setText(names.get(position));
				ImageView mark = (ImageView) convertView.findViewById(R.id.select_imageView);
				if (selectPosition == -1) {
					mark.setVisibility(View.GONE);
				} else {
					mark.setVisibility(View.VISIBLE);
					// Only row selectPosition is selected. Every other row is explicitly
					// unselected, so a recycled row keeps no stale mark.
					mark.setSelected(position == selectPosition);
				}
				return convertView;
			}
		}
	}
}
