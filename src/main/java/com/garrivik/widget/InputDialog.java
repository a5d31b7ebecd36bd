package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;

import com.garrivik.medicalcircle.ys.R;

/**
 * A dialog with one text field, built through Builder, which inflates dialog_input. The positive
 * button does not close the dialog: its listener gets this dialog, reads getInput() and dismisses
 * it when the input is accepted. getInput() still answers after dismiss().
 */
public class InputDialog extends Dialog {

	private EditText editText;

	InputDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	public String getInput() {
		if (editText == null) {
			return "";
		}
		return editText.getText().toString().trim();
	}

	public static class Builder extends DialogBuilder.WithButtons<Builder, InputDialog> {
		private String message;
		private String hint;
		private String digits;
		private int inputType = -1;

		public Builder(Context context) {
			super(context, R.layout.dialog_input, false);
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

		public Builder setInputType(int inputType) {
			this.inputType = inputType;
			return this;
		}

		/** Only these characters can be typed. */
		public Builder setDigits(String digits) {
			this.digits = digits;
			return this;
		}

		@Override
		InputDialog newDialog() {
			return new InputDialog(context);
		}

		@Override
		void bind(InputDialog dialog, View layout) {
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
		}
	}
}
