package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;

/**
 * A question dialog about saving the prescription; content 01 is the question shown.
 * Built through Builder, which inflates dialog_drugs_message. The positive button does not dismiss the
 * dialog; its listener closes it when done. The negative button closes it before its listener runs.
 */
public class SendDrugsDialogNext extends Dialog {

	public SendDrugsDialogNext(Context context, int theme) {
		super(context, theme);
	}

	public SendDrugsDialogNext(Context context) {
		super(context);
	}

	public String getContent01() {
		// The text shown in the dialog.
		return ((TextView) findViewById(R.id.textView01)).getText().toString().trim();
	}

	public static class Builder {
		private Context context;
		private String title;
		private String positiveButtonText;
		private String negativeButtonText;
		private String content01;

		DialogInterface.OnClickListener positiveButtonClickListener,
				negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public void setContent01(String content01) {
			this.content01 = content01;
		}

		public Builder setTitle(int title) {
			this.title = context.getString(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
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

		public SendDrugsDialogNext create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final SendDrugsDialogNext dialog = new SendDrugsDialogNext(context, R.style.CustomDialog);
			View layout = inflater.inflate(R.layout.dialog_drugs_message, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(R.id.title_textView)).setText(title);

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
			if (content01 != null) {
				((TextView) layout.findViewById(R.id.textView01)).setText(content01);
			}
			dialog.setContentView(layout);
			return dialog;
		}

		public void show() {
			create().show();
		}
	}
}
