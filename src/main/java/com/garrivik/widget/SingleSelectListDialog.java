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
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;

/**
 * A list dialog whose rows carry a radio mark, the current choice marked. A tapped row tells the
 * listener its index as "which"; the listener closes the dialog.
 */
public class SingleSelectListDialog extends Dialog {

	public SingleSelectListDialog(Context context, int theme) {
		super(context, theme);
	}

	public SingleSelectListDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private List<Integer> icons = new ArrayList<Integer>();
		private List<String> names = new ArrayList<String>();
		private int selectPosition = 0;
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

		public Builder addItem(int icon, String name) {
			icons.add(icon);
			names.add(name);
			return this;
		}

		public Builder setSelectPosition(int selectPosition) {
			this.selectPosition = selectPosition;
			return this;
		}

		public Builder setOnClickListener(DialogInterface.OnClickListener listener) {
			this.onClickListener = listener;
			return this;
		}

		public SingleSelectListDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final SingleSelectListDialog dialog = new SingleSelectListDialog(context,
					R.style.CustomDialog);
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
			listView.setAdapter(new ListDialog.ItemAdapter(context, icons, names, selectPosition));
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
}
