package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;

/**
 * A dialog with one text field, built through Builder, which inflates dialog_input. The positive
 * button does not close the dialog: its listener gets this dialog, reads getInput() and dismisses
 * it when the input is accepted. getInput() still answers after dismiss().
 */
public class InputDialog extends Dialog {

	private EditText editText;

	public InputDialog(Context context, int theme) {
		super(context, theme);
	}

	public InputDialog(Context context) {
		super(context);
	}

	public String getInput() {
		if (editText == null) {
			return "";
		}
		return editText.getText().toString().trim();
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String hint;
		private String digits;
		private int inputType = -1;
		private String positiveButtonText;
		private String negativeButtonText;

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

		/** The text the field starts with. */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setHitMessage(int hint) {
			this.hint = context.getString(hint);
			return this;
		}

		public Builder setHitMessage(String hint) {
			this.hint = hint;
			return this;
		}

		public Builder setInputType(int inputType) {
			this.inputType = inputType;
			return this;
		}

		/** Only these characters can be typed. */
		public Builder setDigits(String digits) {
			this.digits = digits;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getString(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getString(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public InputDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final InputDialog dialog = new InputDialog(context, R.style.CustomDialog);
			View layout = inflater.inflate(R.layout.dialog_input, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			((TextView) layout.findViewById(R.id.title_textView)).setText(title);
			EditText edit = (EditText) layout.findViewById(R.id.editText);
			dialog.editText = edit;
			if (inputType != -1) {
				edit.setInputType(inputType);
			}
			if (digits != null) {
				edit.setKeyListener(DigitsKeyListener.getInstance(digits));
			}
			if (hint != null) {
				edit.setHint(hint);
			}
			if (message != null) {
				edit.setText(message);
				edit.setSelection(edit.getText().length());
			}

			Button positive = (Button) layout.findViewById(R.id.positive_button);
			if (positiveButtonText != null) {
				positive.setText(positiveButtonText);
				positive.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The listener decides whether to dismiss.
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
