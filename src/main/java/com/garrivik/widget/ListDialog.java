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

	public ListDialog(Context context, int theme) {
		super(context, theme);
	}

	public ListDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private List<Integer> icons = new ArrayList<Integer>();
		private List<String> names = new ArrayList<String>();
		private DialogInterface.OnClickListener onClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			this.title = context.getString(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder addItem(String name) {
			return addItem(0, name);
		}

		/** icon 0 means no icon. */
		public Builder addItem(int icon, String name) {
			icons.add(icon);
			names.add(name);
			return this;
		}

		public Builder setOnClickListener(DialogInterface.OnClickListener listener) {
			this.onClickListener = listener;
			return this;
		}

		public ListDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ListDialog dialog = new ListDialog(context, R.style.CustomDialog);
			View layout = inflater.inflate(R.layout.dialog_list, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			TextView titleView = (TextView) layout.findViewById(R.id.title_textView);
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}
			ListView listView = (ListView) layout.findViewById(R.id.listView);
			listView.setAdapter(new ItemAdapter(context, icons, names, -1));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (onClickListener != null) {
						onClickListener.onClick(dialog, position);
					}
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}

		public void show() {
			create().show();
		}
	}

	/**
	 * Rows of item_dialog_list: icon and name, and a radio mark on the row selectPosition when it is
	 * not -1.
	 */
	static class ItemAdapter extends BaseAdapter {
		private Context context;
		private List<Integer> icons;
		private List<String> names;
		private int selectPosition;

		ItemAdapter(Context context, List<Integer> icons, List<String> names, int selectPosition) {
			this.context = context;
			this.icons = icons;
			this.names = names;
			this.selectPosition = selectPosition;
		}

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
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_dialog_list,
						parent, false);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon_imageView);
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
				mark.setSelected(position == selectPosition);
			}
			return convertView;
		}
	}
}
