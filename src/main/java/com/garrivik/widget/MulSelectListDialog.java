package com.garrivik.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

	public MulSelectListDialog(Context context, int theme) {
		super(context, theme);
	}

	public MulSelectListDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String positiveButtonText;
		private String negativeButtonText;
		private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		DialogInterface.OnClickListener positiveButtonClickListener,
				negativeButtonClickListener;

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
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", name);
			map.put("select", false);
			list.add(map);
			return this;
		}

		public List<Map<String, Object>> getList() {
			return list;
		}

		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getString(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getString(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public MulSelectListDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final MulSelectListDialog dialog = new MulSelectListDialog(context,
					R.style.CustomDialog);
			View layout = inflater.inflate(R.layout.dialog_mul_select_list, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(R.id.title_textView)).setText(title);

			ListView listView = (ListView) layout.findViewById(R.id.listView);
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
					map.put("select", !(Boolean) map.get("select"));
					adapter.notifyDataSetChanged();
				}
			});

			Button positive = (Button) layout.findViewById(R.id.positive_button);
			if (positiveButtonText != null) {
				positive.setText(positiveButtonText);
				positive.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (positiveButtonClickListener != null) {
							positiveButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						}
					}
				});
			} else {
				positive.setVisibility(View.GONE);
			}
			Button negative = (Button) layout.findViewById(R.id.negative_button);
			if (negativeButtonText != null) {
				negative.setText(negativeButtonText);
				negative.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						if (negativeButtonClickListener != null) {
							negativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						}
					}
				});
			} else {
				negative.setVisibility(View.GONE);
			}
			dialog.setContentView(layout);
			return dialog;
		}

		public void show() {
			create().show();
		}
	}
}
